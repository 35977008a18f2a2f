package com.syrevan.epub_desktop;

/**
 * The extract right of a book's Rights; it holds no state of its own.
 */
public class ExtractRight {
}
