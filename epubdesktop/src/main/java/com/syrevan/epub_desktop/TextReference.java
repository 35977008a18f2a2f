/*
 * Pairs an id with a source; both start as empty strings.
 */
package com.syrevan.epub_desktop;

final class TextReference
{
    String id;
    String source;
    
    TextReference() {
        this.id = new String();
        this.source = new String();
        new String();
    }
}
