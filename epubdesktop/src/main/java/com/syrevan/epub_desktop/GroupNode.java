/*
 * A tree node that groups Activatable children and reports itself as active. An inactive child is
 * treated as a Parallel leaf and an active child as a nested GroupNode. getLeaves flattens the
 * tree depth-first, keeping the children in insertion order.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

final class GroupNode extends Activatable {
    private ArrayList<Activatable> children;

    GroupNode(){
        children=new ArrayList<Activatable>();

    }

    @Override
    public final boolean isActive() {
        return true;
    }

    public final void add(Activatable child) {
        children.add(child);
    }

    private Activatable getChild(int index) {
        return children.get(index);
    }

    /**
     * Builds a new list on each call. Every active child must be a GroupNode and every inactive
     * one a Parallel, or the cast throws ClassCastException.
     */
    public final ArrayList<Parallel> getLeaves() {
        ArrayList<Parallel> leaves = new ArrayList<Parallel>();
        for (int i=0;i<children.size();i++) {
            if (!getChild(i).isActive()) {
                leaves.add((Parallel) getChild(i));
            }else{
                ArrayList<Parallel> arr = ((GroupNode)getChild(i)).getLeaves();
                for(int j=0;j<arr.size();j++){
                    leaves.add(arr.get(j));
                }
            }
        }
        return leaves;
    }

}
