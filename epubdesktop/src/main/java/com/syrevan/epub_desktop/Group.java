/*
 * Holds an ordered list of KeyValue items, and Section keeps lists of these.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

final class Group {

	ArrayList<KeyValue> items = new ArrayList<KeyValue>();
	public Group() {
		
	}	
}
