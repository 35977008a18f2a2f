/*
 * Width and height pair in doubles; SvgElement scales it by matrix factors.
 */
package com.syrevan.epub_desktop;

final class SizeD {
	
	double width;
    double height;
    
    SizeD(double width, double height)
    {
        this.width = width;
        this.height = height;
    } 
    
}
