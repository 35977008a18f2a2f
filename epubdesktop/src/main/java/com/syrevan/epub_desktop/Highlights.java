/*
 * Thin ArrayList wrapper that keeps Highlight objects in insertion order and allows duplicates.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

public class Highlights
{
    private ArrayList<Highlight> list;
    
    public Highlights() {
        this.list = new ArrayList<Highlight>();
    }
    
    public void addHighlight(final Highlight highlight) {
        this.list.add(highlight);
    }
    
    /**
     * There is no bounds check here: an index outside 0..getSize()-1 throws
     * IndexOutOfBoundsException, unlike NavPoints.getNavPoint.
     */
    public Highlight getHighlight(final int n) {
        return this.list.get(n);
    }
    
    public void removeHighlight(final int n) {
        this.list.remove(n);
    }
    
    public void removeAll() {
        this.list.clear();
    }
    
    public int getSize() {
        return this.list.size();
    }
}
