/*
 * Maps character offsets in this node's text to leaf child elements and to screen rectangles,
 * searches the text for keywords, and finds the characters under a pointer region.
 * getElementAtCharacterOffset lays the child texts end to end to find a leaf and its local index.
 * getElements and getRects build on that lookup. The per-element getRect methods measure text
 * widths in the element's font, and convert then applies the element's matrix and scaleX/scaleY.
 * getSearchResults repeats getTextPosition over the text and wraps each match in a SearchResult.
 */
package com.syrevan.epub_desktop;

import com.sun.javafx.tk.Toolkit;

import java.util.ArrayList;

import javafx.geometry.Rectangle2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class SVG extends SvgNode {

	/**
	 * The canvas exists only to provide a GraphicsContext, whose font getTextSize sets before
	 * measuring.
	 */
	private Canvas canvas;
	private GraphicsContext graphicsContext;
	public int chapterIndex;
	public int numberOfChaptersInBook;
	
	/**
	 * convert multiplies these into every rectangle after the element's matrix, and 1.0 leaves
	 * coordinates unchanged.
	 */
	double scaleX=1.0d;
	double scaleY=1.0d;

	double offsetX;
	double offsetY;
	
	ArrayList<CssStyle> pageElements=new ArrayList<CssStyle>();

	public SVG() {
		super(null);
		canvas = new Canvas(100, 100);
		graphicsContext = canvas.getGraphicsContext2D();
	}

	/**
	 * Lists the leaf elements that cover startOffset through endOffset in text order, or returns
	 * null when either offset maps to no leaf.
	 */
	public ArrayList<SvgElement> getElements(int startOffset, int endOffset) {
		ArrayList<SvgElement> elements = new ArrayList<SvgElement>();
		if (getElementAtCharacterOffset(this, startOffset)==null) return null;
		if (getElementAtCharacterOffset(this, endOffset)==null) return null;

		SvgElement startElement = getElementAtCharacterOffset(this, startOffset).element;
		SvgElement endElement = getElementAtCharacterOffset(this, endOffset).element;
		elements.add(startElement);
		SvgElement currentNode = startElement;
		// Steps from the start of one element to the start of the next.
		int tempStartOffset = startOffset - getElementAtCharacterOffset(this, startOffset).index;
		while (currentNode != endElement) {
			tempStartOffset += currentNode.text.length();
			if (getElementAtCharacterOffset(this, tempStartOffset)!=null){
				currentNode = getElementAtCharacterOffset(this, tempStartOffset).element;
				elements.add(currentNode);
			}
		}

		return elements;
	}

	/**
	 * Width comes from the layout bounds of a JavaFX Text node. Height is the font's line height,
	 * so it is the same for every string in one font.
	 */
	public SizeD getTextSize(Font font, String str) {
		graphicsContext.setFont(font);
		final Toolkit toolkit = Toolkit.getToolkit();
		final Text text = new Text(str);
		text.setFont(graphicsContext.getFont());
		final double width = text.getLayoutBounds().getWidth();
		final double height = toolkit.getFontLoader().getFontMetrics(graphicsContext.getFont()).getLineHeight();
		return new SizeD(width, height);

	}

	/**
	 * Transforms the origin and the size separately through the element's matrix, then scales both
	 * into display coordinates.
	 */
	public Rectangle2D convert(SvgElement element, Rectangle2D rectToConvert) {
		PointD p = new PointD(rectToConvert.getMinX(), rectToConvert.getMinY());
		SizeD s = new SizeD(rectToConvert.getWidth(), rectToConvert.getHeight());
		p = element.applyMatrix(p);
		s = element.applyMatrix(s);
		return new Rectangle2D(p.pointX*scaleX, p.pointY*scaleY, s.width*scaleX, s.height*scaleY);
	}
	
	/**
	 * Prefers the element's own font name and size, then its font-family and font-size attributes,
	 * then "system" at size 10. A size of "12px" becomes 12.0. Any exception, including a null
	 * font-size attribute reaching replace, leaves the size at 10 and keeps whatever name was
	 * already chosen.
	 */
	private static Font createFont( SvgElement element)
	{
		double fontSize = 10;
		String fontName = element.fontName;
		String fontSizeStr = element.fontSize;
		
		try
		{
			
			if (fontName==null||fontName.isEmpty())
			{			
				fontName = element.attributes.get("font-family");
				if (fontName==null||fontName.isEmpty()) fontName = "system";
			}
				
			if (fontSizeStr==null||fontSizeStr.isEmpty())
			{
				fontSizeStr = element.attributes.get("font-size");
				fontSizeStr = fontSizeStr.replace("px", "");
				if (fontSizeStr==null||fontSizeStr.isEmpty()) fontSizeStr = "10.0";
			}
						
			fontSize = Double.parseDouble(fontSizeStr);	
		}
		catch( Exception e)
		{
			
		}
		
		return new Font(fontName, fontSize);
	}

	/**
	 * Measures the element's text from startOffset to its end. The left edge is posX plus the full
	 * width minus the suffix width, so a full width of 100 and a suffix of 40 give posX + 60 with
	 * width 40.
	 */
	public Rectangle2D getRectFromStartOffset(SvgElement element, int startOffset) {
		String fullText = element.text;
		String substring = element.text.substring(startOffset);
		
		Font font = createFont(element);		
		SizeD fullSize = getTextSize(font, fullText);
		SizeD restSize = getTextSize(font, substring);

		double startX = fullSize.width - restSize.width + element.posX;
		Rectangle2D rect = new Rectangle2D(startX, element.posY, restSize.width, restSize.height);
		return convert(element, rect);
	}

	/**
	 * Measures from posX through endOffset inclusive, hence the endOffset + 1. endOffset must be
	 * below the text length or substring throws.
	 */
	public Rectangle2D getRectToEndOffset(SvgElement element, int endOffset) {

		
		String fullText = element.text;
		String substringToSelect = element.text.substring(0, endOffset+1);

		Font font = createFont(element);
		SizeD fullSize = getTextSize(font, fullText);
		SizeD selectedSize = getTextSize(font, substringToSelect);

		double startX = element.posX;
		Rectangle2D rect = new Rectangle2D(startX, element.posY, selectedSize.width, selectedSize.height);
		return convert(element, rect);
	}

	/**
	 * Covers startOffset through endOffset inclusive within one element, placing the left edge as
	 * getRectFromStartOffset does and using the selected substring's width.
	 */
	public Rectangle2D getRect(SvgElement element, int startOffset, int endOffset) {

		
		String fullText = element.text;
		String substringToSelect = element.text.substring(startOffset, endOffset + 1);
		String restText = element.text.substring(startOffset);

		Font font = createFont(element);
		SizeD fullSize = getTextSize(font, fullText);
		SizeD selectedSize = getTextSize(font, substringToSelect);
		SizeD restSize = getTextSize(font, restText);

		double startX = fullSize.width - restSize.width + element.posX;
		Rectangle2D rect = new Rectangle2D(startX, element.posY, selectedSize.width, selectedSize.height);
		return convert(element, rect);
	}

	/**
	 * Rectangle for the element's whole text at its position.
	 */
	public Rectangle2D getRect(SvgElement element) {

		
		String fullText = element.text;

		Font font = createFont(element);
		SizeD fullSize = getTextSize(font, fullText);

		Rectangle2D rect = new Rectangle2D(element.posX, element.posY, fullSize.width, fullSize.height);
		return convert(element, rect);
	}

	/**
	 * One element yields one rectangle. More elements yield the first element's tail, each middle
	 * element whole, and then the last element's head. With children "Hello" and "World", offsets
	 * 2 to 7 give rectangles for "llo" and "Wor".
	 */
	public ArrayList<Rectangle2D> getRects(int startOffset, int endOffset) {

		ArrayList<Rectangle2D> rects = new ArrayList<Rectangle2D>();
		
		ElementPosition startPosObj = getElementAtCharacterOffset(this, startOffset);
		ElementPosition endPosObj      = getElementAtCharacterOffset(this, endOffset);

		ArrayList<SvgElement> elements=getElements(startOffset, endOffset);
		if (elements==null) return null;
		if (elements.size()==0) return null;
		
		if (elements.size()==1) {
			Rectangle2D rect = getRect(startPosObj.element, startPosObj.index, endPosObj.index);
			rects.add(rect);
		} else if (elements.size()==2) {
			Rectangle2D startRect = getRectFromStartOffset(startPosObj.element, startPosObj.index);
			Rectangle2D endRect= getRectToEndOffset(endPosObj.element, endPosObj.index);
			rects.add(startRect);
			rects.add(endRect);
		} else {
			Rectangle2D startRect = getRectFromStartOffset(startPosObj.element, startPosObj.index);
			Rectangle2D endRect= getRectToEndOffset(endPosObj.element, endPosObj.index);
			rects.add(startRect);
			for (int i=1; i<elements.size()-1; i++) {
				Rectangle2D tempRect=getRect(elements.get(i));
				rects.add(tempRect);
			}
			rects.add(endRect);			
		}		
		return rects;
	}


	/**
	 * Each child spans as many offsets as its text is long, with children laid end to end. A
	 * matching child with no children is returned; otherwise the search recurses into it with the
	 * offset made relative to that child. Negative offsets, or offsets past the total length,
	 * return null.
	 */
	public ElementPosition getElementAtCharacterOffset(SvgElement node, int offset) {
		int currentIndex = 0;

		for (int i = 0; i < node.elements.size(); i++) {
			SvgElement childNode = node.elements.get(i);

			if (offset >= currentIndex && offset < currentIndex + childNode.text.length()) {
				if (childNode.elements.size() == 0) {
					return new ElementPosition(childNode, offset - currentIndex);
				} else {
					return getElementAtCharacterOffset(childNode, offset - currentIndex);
				}
			}

			currentIndex += childNode.text.length();
		}
		return null; 
	}
	
	public String extractText(int pos)
	{
		int endPos=pos+30;
		if (endPos>text.length()-1) endPos=text.length();
		return "";
	}

	/**
	 * Start and end are inclusive indices into the text, and -1 marks an unset index.
	 */
	final class TextRange {
		int startIndex = -1;
		int endIndex =-1;
		
		public TextRange(int startIndex, int endIndex) {
			super();
			this.startIndex = startIndex;
			this.endIndex = endIndex;
		}		
		
	}
	
	/**
	 * Returns the first match at or after startOffset as inclusive indices. It returns null for
	 * empty input, an offset past the end, or no match. Skipped characters count toward the end
	 * index, so "ab\ncd" searched for "bc" gives 1 to 3.
	 */
	public TextRange getTextPosition(String text, String keyword, int startOffset) {
        if (text == null || text.isEmpty()) return null;
        if (keyword == null || keyword.isEmpty()) return null;
        if (startOffset>text.length()-1) return null;
        
        int keywordIndex = 0;
        int start = -1;
        int end = -1;
        
        // newlines and tabs in the text are skipped while matching
        for (int i = startOffset; i < text.length(); i++) {
            char currentChar = text.charAt(i); 
            char keywordChar = keyword.charAt(keywordIndex);
            
            
            if (currentChar != '\n' && currentChar != '\t') {
                if (currentChar == keywordChar) { 
                    if (start == -1) { 
                        start = i;
                    }
                    if (keywordIndex == keyword.length() - 1) { 
                        end = i;
                        break;
                    }
                    keywordIndex++;
                } else { 
                    // retry from the character after the failed match start
                    if (start != -1) {
                        i = start;
                    }
                    start = -1; 
                    keywordIndex = 0;
                }
            }
        }
 
        if (start != -1 && end != -1) {
            return new TextRange(start, end);
        } else {
            return null;
        }
    }

	/**
	 * Holds one character's index in the text, the character itself, and the first rectangle that
	 * getRects(i, i) returned for it.
	 */
	final class CharBox {
		Rectangle2D bounds=null;		
		int index=-1;
		char character;

		CharBox(int index, char character, Rectangle2D bounds)
		{
			this.bounds = bounds;
			this.index = index;
			this.character = character;			
		}

		@Override
		public final String toString()
		{						
			return ""+index + " " +character+" " + bounds.toString();
		}	
	}
	
	/**
	 * Collects the characters whose rectangle crosses a full-width band between y1 and y2. It then
	 * picks as start the one whose top-left corner is nearest (x1, y1), and as end the one nearest
	 * (x2, y2). The two are chosen independently, so start may exceed end, and with no candidates
	 * both stay -1.
	 */
	public TextRange getTextPositionOld(int x1, int y1, int x2, int y2) {
	    ArrayList<CharBox> charRects = new ArrayList<CharBox>();

	    // Horizontal band between y1 and y2
	    double startX = 0;
	    double startY = Math.min(y1, y2);
	    double width = 100000;  // Large enough to cover entire line
	    double height = Math.abs(y2 - y1); // Height is the difference between y1 and y2
	    
	    Rectangle2D startRectangle = new Rectangle2D(startX, startY, width, height);
	    
	    // Loop through all characters in the text and find the ones that intersect with the region
	    for (int i = 0; i < text.length(); i++) {
	        char currentChar = text.charAt(i);
	        ArrayList<Rectangle2D> rects = getRects(i, i);
	        
	        // Give up if a character has no rects; skip characters without a usable position
	        if (rects == null) return null;
	        if (rects.get(0) == null) continue;
	        if (rects.get(0).getMinX() == 0 || rects.get(0).getMinY() == 0) continue;

	        // Check if the rectangle intersects with our region
	        CharBox charRect = new CharBox(i, currentChar, rects.get(0));
	        if (charRect.bounds.intersects(startRectangle)) {
	            charRects.add(charRect);
	        }
	    }

	    // Initialize the nearest start and end indices
	    int nearestStartIndex = -1;
	    int nearestEndIndex = -1;
	    double minStartDistance = 10000000000l;
	    double minEndDistance = 10000000000l;
	    
	    // Loop through all the found character rects to get the nearest start and end
	    for (int i = 0; i < charRects.size(); i++) {
	        CharBox box = charRects.get(i);
	        
	        // Calculate distance to the start point (x1, y1)
	        double startDistance = Math.sqrt(Math.pow(x1 - box.bounds.getMinX(), 2) + Math.pow(y1 - box.bounds.getMinY(), 2));
	        
	        // Calculate distance to the end point (x2, y2)
	        double endDistance = Math.sqrt(Math.pow(x2 - box.bounds.getMinX(), 2) + Math.pow(y2 - box.bounds.getMinY(), 2));
	        
	        // Find the closest characters to both start and end point
	        if (startDistance < minStartDistance) {
	            minStartDistance = startDistance;
	            nearestStartIndex = box.index;
	        }
	        if (endDistance < minEndDistance) {
	            minEndDistance = endDistance;
	            nearestEndIndex = box.index;
	        }
	    }

	    // Return the found text range (nearest start and end points)
	    return new TextRange(nearestStartIndex, nearestEndIndex);
	}
	
	/**
	 * Shifts both y values down by 20, then returns, in text order, every character whose
	 * rectangle intersects the box spanned by the two points. Each character is measured
	 * separately through getRects(i, i), and the method returns null as soon as any index maps to
	 * no element.
	 */
	public  ArrayList<CharBox> getTextPosition(int x1, int y1, int x2, int y2) {
	    ArrayList<CharBox> charRects = new ArrayList<CharBox>();

	    y1 =  y1 + 20;
	    y2 =  y2 + 20;
	    // Rectangle spanned by the two points
	    int startX = Math.min(x1, x2);
	    int startY = Math.min(y1, y2);
	    int width = Math.abs(x2 - x1);
	    int height = Math.abs(y2 - y1); // Height is the difference between y1 and y2
	    
	    Rectangle2D startRectangle = new Rectangle2D(startX, startY, width, height);
	    
	    // Loop through all characters in the text and find the ones that intersect with the region
	    for (int i = 0; i < text.length(); i++) {
	        char currentChar = text.charAt(i);
	        ArrayList<Rectangle2D> rects = getRects(i, i);
	        
	        // Give up if a character has no rects; skip characters without a usable position
	        if (rects == null) return null;
	        if (rects.get(0) == null) continue;
	        if (rects.get(0).getMinX() == 0 || rects.get(0).getWidth() == 0) continue;

	        // Check if the rectangle intersects with our region
	        CharBox charRect = new CharBox(i, currentChar, rects.get(0));
	        if (charRect.bounds.intersects(startRectangle)) {
	            charRects.add(charRect);
	        }
	    }
	    return charRects;
	}

	
	
	/**
	 * Scans from offset 0 and resumes one past each match's end, so matches never overlap: "aaa"
	 * searched for "aa" yields one result, at 0 to 1.
	 */
	public ArrayList<SearchResult> getSearchResults(String key)
	{					
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		TextRange textRange;
		int startOffset=0;						
		while ( (textRange = getTextPosition(text,key,startOffset))!=null )
		{									
			SearchResult sr = new SearchResult();
			sr.chapterIndex = this.chapterIndex;
			sr.uniqueIndex = 0;
			// These offsets index the raw text. The text and pageText below have newlines,
			// carriage returns and tabs removed, so the offsets do not line up with pageText.
			sr.startOffset = textRange.startIndex;
			sr.endOffset   = textRange.endIndex;

			sr.numberOfChaptersInBook = numberOfChaptersInBook;
			sr.text      = text.substring(textRange.startIndex,textRange.endIndex+1);
			sr.text = sr.text.replaceAll("[\\n\\r\\t]+","");
			sr.pageText       = text;
			sr.pageText = sr.pageText.replaceAll("[\\n\\r\\t]+","");
			results.add(sr);
			startOffset      = textRange.endIndex+1;
		}
		return results;
	}
}
