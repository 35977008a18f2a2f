/*
 * Entry with an href, identifier, media type and media-overlay data; the constructor sets every
 * String to empty rather than null, so callers can call string methods on it at once.
 */
package com.syrevan.epub_desktop;

public class Item
{
    public String href;
    public String identifier;
    public String mediaType;
    public String mediaOverlayIdentifier;
    public String properties;
    public boolean hasMediaOverlay;
    
    public Item() {
        this.href = new String();
        this.identifier = new String();
        this.mediaType = new String();
        this.mediaOverlayIdentifier = new String();
        this.properties = new String();
        this.hasMediaOverlay = false;
    }
}
