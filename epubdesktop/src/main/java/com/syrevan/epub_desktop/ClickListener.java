/*
 * Callback for clicks on the page, and on images, links, iframes, video and audio, each given its
 * position and, where it has one, the URL; ignoreLink decides whether a link is skipped.
 */
package com.syrevan.epub_desktop;

public interface ClickListener {
    public void onClick(double x, double y);
    public void onImageClicked(double x, double y,String url);
    public void onLinkClicked(double x, double y,String url,int linkType);
    public void onLinkForLinearNoClicked(double x, double y,String url);
    public boolean ignoreLink(double x, double y, String url);
    public void onIFrameClicked(double x, double y,String url);
    public void onVideoClicked(double x, double y,String url);
    public void onAudioClicked(double x, double y,String url);
}
