/*
 * SvgElement subtype adding nothing but a constructor that passes the parent up.
 */
package com.syrevan.epub_desktop;

final class SvgLeaf extends SvgElement {
    public SvgLeaf(SvgElement parent) {
    	super(parent);
    }
}
