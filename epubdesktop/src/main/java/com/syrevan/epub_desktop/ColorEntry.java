/*
 * Wraps a single int index, fixed when the entry is constructed.
 */
package com.syrevan.epub_desktop;

/**
 * One entry of a color set, known by its index in the set.
 */
final class ColorEntry {
	private final int index;

	public ColorEntry(int index) {
		this.index = index;
	}
}
