/*
 * Abstract base for types that report whether they are currently active.
 */
package com.syrevan.epub_desktop;

abstract class Activatable
{
	abstract boolean isActive();
}
