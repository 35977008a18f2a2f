/*
 * Holder for an href, type and title, each starting as an empty string.
 */
package com.syrevan.epub_desktop;

public class Reference
{
    public String href;
    public String type;
    public String title;
    
    public Reference() {
        this.href = new String();
        this.type = new String();
        this.title = new String();
    }
}
