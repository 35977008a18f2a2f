/*
 * Entry with an idRef, linear text, paths and a title; every String field starts empty and
 * hasMediaOverlay starts false, so no field is null until a caller assigns null.
 */
package com.syrevan.epub_desktop;

public class ItemRef
{
    public String idRef;
    public String linear;
    public String fullPath;
    public String href;
    public String mediaOverlayPath;
    public boolean hasMediaOverlay;
    public String title;
    
    public ItemRef() {
        this.idRef = new String();
        this.linear = new String();
        this.fullPath = new String();
        this.href = new String();
        this.mediaOverlayPath = new String();
        this.hasMediaOverlay = false;
        this.title = new String();
    }
}
