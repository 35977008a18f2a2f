/*
 * Turns a string of rectangle records into page-relative PageBounds, kept in order in rects. The
 * string is split on "###"; each record carries left, top, right and bottom values between the
 * markers left=, &top, top=, &right, right=, &bottom, bottom= and &end. Each value is parsed,
 * converted to view units through the owning ReflowableControl, and then mapped to a page index
 * plus offsets within that page. The mapping follows the control's direction: left-to-right pages
 * run along x, vertical right-to-left pages run along y, and horizontal right-to-left pages run
 * along x with left and right swapped.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

/**
 * to manage rects. Always, the field of {@link #control} must be assigned as non-null value.
 */
final class RectList {

    /**
     * Owner queried for direction flags, page size, unit conversion and start offset.
     */
    private ReflowableControl control;

    /**
     * Parsed bounds in input order; add and addAll append here.
     */
    ArrayList<PageBounds> rects;

    /**
     *
     * @param rectString  a string of rect areas to translate.
     * @param control  owner.
     * @param isApplyOffsetXInStart  whether to subtract the control's start offset in left-to-right mode.
     */
    @SuppressWarnings("null")
	public RectList(String rectString, ReflowableControl control, boolean isApplyOffsetXInStart) {

        // Holds the parsed rect for the current segment, or null when the segment is skipped.
        PageBounds rect_a;
        this.control = control;
        rects = new ArrayList<PageBounds>();
        // String.split drops trailing empty strings, and the length check below skips empty ones
        // in between.
        String[] segments = rectString.split("###");

        for (int i = 0; i < segments.length; i++) {

            if (segments[i] != null && !(segments[i].length() == 0)) {

                String segment = segments[i];

                if (segment.isEmpty() || segment == null) {
                    rect_a = null;
                } else {
                    // Segments shorter than 20 characters or containing "undefine" produce no
                    // rect.
                    if (segment.length() < 20) {
                        rect_a = null;
                    } else {
                        if (segment.contains("undefine")) {
                            rect_a = null;
                        } else {

                            PageBounds rect = new PageBounds();
                            String strLeft = extractBetween(segment, "left=", "&top");
                          
                            
                            // In horizontal right-to-left text the value after left= becomes the
                            // right edge, and the value after right= becomes the left edge.
                            if(!control.isRTL()) {
                                rect.left = ReflowableControl.parseIntValue(strLeft);
                                rect.left = control.toViewValueX(rect.left);	
                            }else {
                            	if(control.isVerticalWriting()) {
                                    rect.left = ReflowableControl.parseIntValue(strLeft);
                                    rect.left = control.toViewValueX(rect.left);
                            	}else {
                            		rect.right = ReflowableControl.parseIntValue(strLeft);
                                    rect.right = control.toViewValueX(rect.right);
                            	}
                            }


                            String strTop = extractBetween(segment, "top=", "&right");
                            rect.top = ReflowableControl.parseIntValue(strTop);
                            rect.top = control.toViewValueY(rect.top);

                            String strRight = extractBetween(segment, "right=", "&bottom");
                            
                            if(!control.isRTL()) {
                                rect.right = ReflowableControl.parseIntValue(strRight);
                                rect.right = control.toViewValueX(rect.right);	
                            }else {
                            	if(control.isVerticalWriting()) {
                                    rect.right = ReflowableControl.parseIntValue(strRight);
                                    rect.right = control.toViewValueX(rect.right);
                            	}else {
                            		rect.left = ReflowableControl.parseIntValue(strRight);
                                    rect.left = control.toViewValueX(rect.left);
                            	}
                            }


                            String strBottom = extractBetween(segment, "bottom=", "&end");
                            rect.bottom = ReflowableControl.parseIntValue(strBottom);
                            rect.bottom = control.toViewValueY(rect.bottom);


                            // The page size is read unconverted; each branch below converts it
                            // itself, except the horizontal right-to-left one, which divides by
                            // the raw width.
                            double pageWidth = control.pageWidth;
                            double pageHeight = control.pageHeight;
                            control.toViewValueY(pageHeight);


                            //RTL,Vertical은 제외.
                            if (!control.isRTL()) {

                                // Left-to-right: the page index is the whole number of view page
                                // widths in left, and both edges become offsets inside a page;
                                // e.g. width 600 and left 1350 give page 2 and left 150, while
                                // right 1500 is reduced on its own to 300.
                                rect.pageIndex
                                        = (int) (rect.left / control.toViewValueX(pageWidth));
                                rect.left = rect.left % control.toViewValueX(pageWidth);

                                rect.right = rect.right % control.toViewValueX(pageWidth);
                                


                            } else {
                            	if(control.isVerticalWriting()) {
                            		// Vertical right-to-left: pages stack along y, so the index
                            		// comes from top divided by the view page height, and top and
                            		// bottom are reduced modulo that height before the fixed
                            		// shifts below.
                            		rect.pageIndex = (int) (rect.top / control.toViewValueY(pageHeight));
                            		
                                    rect.top = rect.top % control.toViewValueY(pageHeight);
                                    rect.top = rect.top - 30;
                            
                                    rect.bottom = rect.bottom % control.toViewValueY(pageHeight);
                                    rect.bottom = rect.bottom + 70;
                            		
                            	}else {
                                    // Horizontal right-to-left with width 600: left 300 gives
                                    // |ceil(0.5) - 1| = 0, left -300 gives page 1 and left -900
                                    // gives |ceil(-1.5) - 1| = 2.
                                    rect.pageIndex = (int) Math.abs(Math.ceil(rect.left / pageWidth) - 1);
                                    String cc = "rect.left " + rect.left + " operand " + pageWidth
                                            + " pageIndex " + rect.pageIndex;
                                    System.out.println(cc);
                                    // positiveMod truncates both edges to int and keeps them
                                    // between 0 and width-1, so left -900 becomes 300.
                                    rect.left = positiveMod((int) rect.left, (int) pageWidth);
                                    rect.right = positiveMod((int) rect.right, (int) pageWidth);
                            	}

                            }


                            //매꾸어주기.
                            if (!control.isRTL()) {
                                // Only left-to-right rects are shifted by the control's start
                                // offset, and only when the caller asks; this runs after the page
                                // reduction, so the shift applies to in-page offsets.
                                if (isApplyOffsetXInStart) {
                                    rect.left -= control.offsetXInStart;
                                    rect.right -= control.offsetXInStart;
                                }
                            }


                            	rect_a = rect;
                            

                        }
                    }
                }

                // Skipped segments add nothing, so a list index need not match its segment index.
                if (rect_a != null) {
                    add(rect_a);
                }
            }
        }

    }

    /**
     * Empty list bound to pControl, for filling through add or addAll.
     */
    public RectList(ReflowableControl pControl) {

        rects = new ArrayList<PageBounds>();
        this.control = pControl;
    }

    /**
     * Returns the text between the first fromString and the first toString, or null for null or
     * empty src; both markers are expected, toString after fromString, and a missing toString
     * makes substring throw.
     */
    private static String extractBetween(String src, String fromString, String toString) {

        if (src == null || src.length() == 0 || fromString.length() == 0 || toString.length() == 0) {
            return null;
        }

        int fromIndex = src.indexOf(fromString);
        int toIndex = src.indexOf(toString);
        String result;

        result = src.substring(fromIndex + fromString.length(), toIndex);

        return result;
    }


    /**
     * r = size양수로 맞추어서 나눔
     */
    private static int positiveMod(int x, int size) {
        // Java's % keeps the sign of x, so a negative remainder is lifted by size; e.g. -900 and
        // 600 give -300, then 300. size must not be zero.
        int r;
        r = x % size;
        r = (r < 0 ? r + size : r);
        return r;
    }

    /**
     * to add new rect.
     *
     * @param rect  rect to add.
     */
    public final void add(PageBounds rect) {
        rects.add(rect);
    }

    /**
     * The parameter shadows the field, so rects.rects is the other list; its PageBounds objects
     * are appended by reference in order, and null or empty input adds nothing.
     */
    public final void addAll(RectList rects) {

        if (rects == null) {
            return;
        }
        if (rects.rects.size() == 0) {
            return;
        }
        for (int i = 0; i < rects.rects.size(); i++) {
            add(rects.get(i));
        }
    }

    /**
     * to get the rect, or null when the index is out of range.
     */
    public final PageBounds get(int i) {
        // Only the upper bound is checked; a negative i reaches ArrayList.get, which throws.
        if (rects.size() == 0) {
            return null;
        }
        if (i >= rects.size()) {
            return null;
        }

        PageBounds rect = rects.get(i);

        return rect;
    }

}
