/*
 * Declares a final package-private type holding nothing beyond an empty constructor.
 */
package com.syrevan.epub_desktop;

/**
 * Type with no state; creating one has no effect here.
 */
final class Placeholder2 {
	public Placeholder2() {
	}
}
