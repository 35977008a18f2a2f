/*
 * Color set whose constructor runs the base setup, then builds a ColorSetMarker and a ColorSetPart
 * without storing them.
 */
package com.syrevan.epub_desktop;

final class ColorSetAlt extends ColorSetBase
{
    public ColorSetAlt()
    {
        new ColorSetMarker();
        new ColorSetPart();
    }
}
