/*
 * Plain holder of public uri and type strings, both null until assigned.
 */
package com.syrevan.epub_desktop;

public class RetrievalMethod {
	public String uri;
	public String type;
}
