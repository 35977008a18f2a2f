/*
 * Mutable 2D point of doubles, produced by SvgElement's matrix transforms.
 */
package com.syrevan.epub_desktop;

final class PointD {
	double pointX;
    double pointY;
    
    PointD(double pointX, double pointY)
    {
        this.pointX = pointX;
        this.pointY = pointY;
    }
}
