/*
 * Mutable pair of public strings, both null until assigned.
 */
package com.syrevan.epub_desktop;

final class KeyValue {
	public String key;
	public String value;

	public KeyValue() {

	}
}
