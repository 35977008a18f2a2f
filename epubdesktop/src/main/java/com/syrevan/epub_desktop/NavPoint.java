/*
 * Navigation entry with its label text, source path with and without the hash location, chapter
 * index and depth; String fields start empty, while playOrder, chapterIndex, depth and index start
 * at 0.
 */
package com.syrevan.epub_desktop;

public class NavPoint
{
    public String identifier;
    public int playOrder;
    public String text;
    public String sourcePath;
    public String sourcePathWithHashLocation;
    public String hashLocation;
    public int chapterIndex;
    public int depth;
    public int index;
    
    public NavPoint() {
        this.identifier = new String();
        this.text = new String();
        this.sourcePath = new String();
        this.sourcePathWithHashLocation = new String();
        this.hashLocation = new String();
    }
}
