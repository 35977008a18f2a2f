package com.syrevan.epub_desktop;

/**
 * The print right of a book's Rights; it holds no state of its own.
 */
public class PrintRight {
}
