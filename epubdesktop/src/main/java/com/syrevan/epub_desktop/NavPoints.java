/*
 * ArrayList of NavPoint kept in insertion order; out-of-range indexes are tolerated, so the getter
 * returns null and removal does nothing.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

public class NavPoints
{
    private ArrayList<NavPoint> list;
    
    public NavPoints() {
        this.list = new ArrayList<NavPoint>();
    }
    
    public void addNavPoint(final NavPoint navPoint) {
        this.list.add(navPoint);
    }
    
    public NavPoint getNavPoint(final int n) {
        // With 3 entries, an n of 3 or -1 returns null; on an empty list every n does, since
        // size()-1 is -1.
        if (n > this.list.size() - 1 || n < 0) {
            return null;
        }
        return this.list.get(n);
    }
    
    public void removeNaviPoint(final int n) {
        if (n > this.list.size() - 1 || n < 0) {
            return;
        }
        this.list.remove(n);
    }
    
    public void removeAll() {
        this.list.clear();
    }
    
    public int getSize() {
        return this.list.size();
    }
}
