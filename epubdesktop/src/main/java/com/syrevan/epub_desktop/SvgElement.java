/*
 * Node of an in-memory SVG tree whose root must be an SVG object. Each element links to its parent
 * and lists its children, and getSVG climbs the parent links to that root. Class names are
 * resolved against the root's pageElements style list and their properties copied into attributes.
 * A matrix(...) transform string becomes an AffineMatrix, and the applyMatrix overloads compose
 * these up the parent chain to map points and sizes into root coordinates.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class SvgElement {
	/**
	 * Null only for the root; getSVG and the applyMatrix walks stop there.
	 */
	public SvgElement parent;

    /**
     * Null when the element has no matrix transform; such elements are skipped when transforms are
     * composed.
     */
    public AffineMatrix matrix = null;
    
    public String tag = "";
    public String id = "";
    public String text = "";
   
    /**
     * key -> value
     */
    public Map<String,String> attributes  =  new HashMap<String,String>();
	
    
    public String fontName="";
    public String fontSize="";

    public ArrayList<SvgElement> elements = new ArrayList<SvgElement>();
    
    
    double posX;
    double posY;

    
    public SvgElement(SvgElement parent) {
    	this.parent = parent;
    }
    
	/**
	 * Expects matrix(a b c d e f) with single spaces, filling the fields in that order; input
	 * without "matrix" leaves any earlier matrix in place, and a failed parse is printed with
	 * unreached fields left at zero.
	 */
	public void setMatrix(String v) {
		
		try {
			
			if(v==null) return;
			if(v.isEmpty()) return;
			
			if(!v.contains("matrix")) return;
			
			matrix = new AffineMatrix();
			
			String vv = v.replace("matrix(", "");
			vv = vv.replace(")", "");
		
			String bits[] = vv.split(" ");
		
			matrix.scaleX = Double.parseDouble(bits[0]);
			matrix.shearY = Double.parseDouble(bits[1]);
			matrix.shearX = Double.parseDouble(bits[2]);
			matrix.scaleY = Double.parseDouble(bits[3]);
			matrix.translateX = Double.parseDouble(bits[4]);
			matrix.translateY = Double.parseDouble(bits[5]);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public SVG getSVG() {
		SvgElement parentElement = this;
		while(parentElement.parent != null) {
			parentElement = parentElement.parent;
		}
		// The root must be an SVG instance; any other root type makes this cast throw
		// ClassCastException.
		SVG svg = (SVG)parentElement;
		return svg;
	}
	
	public CssStyle getStyle(String name) {
		
		SVG svg = getSVG();
		
		
		for(int i=0; i < svg.pageElements.size();i++) {
			CssStyle style = svg.pageElements.get(i);
			// Returns the first style whose selector ends with the class: ".big" or "text.big" for "big".
			if(style.name.endsWith("."+name)) return style;
		}
		
		return null;
	}
	
	public void applyClass(String className) {
		CssStyle style = getStyle(className);
		if(style == null) return;
		
		// Every property of the matched style is copied, overwriting attribute values with the
		// same key; an unknown class changes nothing.
		for(Map.Entry<String,String> entry:style.properties.entrySet()) {
			String k = entry.getKey();
			String v = entry.getValue();
			
			attributes.put(k,v);
			
		}
	}
	
	public void setClasses(String v) {
		if(v==null) return;
		if(v.isEmpty()) return;
		String classNames[] = v.split(" ");
		// Classes apply left to right, so a later class wins on shared properties; e.g. "a b" with
		// both setting fill keeps b's fill.
		for(int i=0;i<classNames.length;i++) {
			applyClass(classNames[i]);
		}
	}

	public PointD applyMatrix(PointD serviceTo, AffineMatrix m)
    {
    	
        // x' = a·x + c·y + e and y' = b·x + d·y + f; e.g. scale 2 with translation (10, 5) maps
        // (3, 4) to (16, 13).
        double pointX = m.scaleX * serviceTo.pointX + m.shearX * serviceTo.pointY + m.translateX;
        double pointY = m.shearY * serviceTo.pointX + m.scaleY * serviceTo.pointY + m.translateY;
        
        return new PointD(pointX, pointY);
    }
	
	
	public SizeD applyMatrix(SizeD serviceTo , AffineMatrix m)
    {
        // Only the scale factors apply; shear and translation are ignored, so 10 by 20 under
        // scales 2 and 3 becomes 20 by 60.
        double width = serviceTo.width * m.scaleX;
        double height = serviceTo.height * m.scaleY;
        
        return new SizeD(width, height);
    }

    
    public PointD applyMatrix(PointD point)
    {
    	PointD p = point;
    	
    	// Applies this element's own matrix first, then each ancestor's, so local coordinates end
    	// up in root coordinates; another order would change the result whenever the matrices do
    	// not commute.
    	SvgElement e = this;
    	while(e!=null) {
    		if(e.matrix != null) {
    			p = applyMatrix(p,e.matrix);
    		}
    		e = e.parent;
    	}
    	
    	return p;
    }
    
    public SizeD applyMatrix(SizeD size)
    {
    	SizeD s = size;
    	
    	// Same walk as for points, multiplying the size by each scale on the way up.
    	SvgElement e = this;
    	while(e!=null) {
    		if(e.matrix != null) {
    			s = applyMatrix(s,e.matrix);
    		}
    		e = e.parent;
    	}

    	return s;
    }
}
