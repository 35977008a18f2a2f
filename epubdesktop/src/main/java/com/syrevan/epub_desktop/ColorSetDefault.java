/*
 * Color set that runs the base setup, then constructs a ColorSetMarker and a ColorSetPart without
 * keeping either.
 */
package com.syrevan.epub_desktop;

final class ColorSetDefault extends ColorSetBase
{
    public ColorSetDefault()
    {
        new ColorSetMarker();
        new ColorSetPart();
    }
}
