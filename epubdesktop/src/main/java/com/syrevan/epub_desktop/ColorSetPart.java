/*
 * A final type whose only member is an empty public constructor.
 */
package com.syrevan.epub_desktop;

/**
 * Part type with no state; creating one has no effect here.
 */
final class ColorSetPart {
    public ColorSetPart()
    { }
}
