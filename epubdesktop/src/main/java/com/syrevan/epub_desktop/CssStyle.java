/*
 * A CSS rule as selector name plus property map; SvgElement copies these properties into element
 * attributes.
 */
package com.syrevan.epub_desktop;

import java.util.HashMap;
import java.util.Map;

final class CssStyle
{
    public String name = "";
    public Map<String, String> properties = new HashMap<String, String>();
}
