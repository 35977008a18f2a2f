/*
 * Color set helper with no state; its constructor does nothing at all.
 */
package com.syrevan.epub_desktop;

final class ColorSetMarker {
    public ColorSetMarker()
    { }
}
