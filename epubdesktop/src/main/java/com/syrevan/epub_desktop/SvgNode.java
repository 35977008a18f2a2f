/*
 * SvgElement subtype whose only member is a constructor forwarding the parent.
 */
package com.syrevan.epub_desktop;

class SvgNode extends SvgElement {
 
    public SvgNode(SvgElement parent) {
    	super(parent);
    }

}
