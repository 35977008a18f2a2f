/*
 * Forwards the given element unchanged to the superclass constructor, which does all the setup.
 */
package com.syrevan.epub_desktop;

/**
 * Adds no state of its own; everything comes from the SvgElement constructor given the wrapped
 * element.
 */
final class SvgText extends SvgElement {

    public SvgText(SvgElement element) {
        super(element);
    }
}
