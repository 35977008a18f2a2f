/*
 * Single-method contract for objects that can be told to refresh.
 */
package com.syrevan.epub_desktop;

interface Refreshable
{
    void refresh();
}
