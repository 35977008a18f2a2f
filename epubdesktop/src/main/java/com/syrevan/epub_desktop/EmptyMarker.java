/*
 * Declares an empty final class with no fields or methods.
 */
package com.syrevan.epub_desktop;

final class EmptyMarker {
}
