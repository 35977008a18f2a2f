package com.syrevan.epub_desktop;

/**
 * Adds no state of its own; everything comes from the SvgElement constructor given the wrapped
 * element.
 */
final class Wrapper extends SvgElement {

    public Wrapper(SvgElement element) {
        super(element);
    }
}
