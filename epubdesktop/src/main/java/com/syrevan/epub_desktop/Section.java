/*
 * Holds an ordered list of Group objects, each a list of KeyValue items.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

final class Section{

	ArrayList<Group> groups = new ArrayList<Group>();
	public Section() {
		
	}
}
