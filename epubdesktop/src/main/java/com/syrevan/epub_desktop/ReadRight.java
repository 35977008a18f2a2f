package com.syrevan.epub_desktop;

/**
 * The read right of a book's Rights; it holds no state of its own.
 */
public class ReadRight {
}
