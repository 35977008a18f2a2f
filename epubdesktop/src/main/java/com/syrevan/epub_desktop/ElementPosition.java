/*
 * Pairs an SvgElement with an integer index, both fixed at construction.
 */
package com.syrevan.epub_desktop;

final class ElementPosition
{
    int index;

    SvgElement element;

    ElementPosition(SvgElement e, int i)
    {
        this.element = e;
        this.index = i;
    }
}
