/*
 * Declares an empty public class with no members.
 */
package com.syrevan.epub_desktop;

public class VideoListener {
}
