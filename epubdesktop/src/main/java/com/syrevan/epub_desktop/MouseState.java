/*
 * The three phases of a mouse press, drag and release gesture.
 */
package com.syrevan.epub_desktop;

public enum MouseState
{
    Pressed,
    Dragged,
    Released;
}
