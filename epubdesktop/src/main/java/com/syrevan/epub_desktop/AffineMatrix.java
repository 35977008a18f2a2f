/*
 * Holds the six coefficients of a 2D affine transform, filled in matrix(a b c d e f) order.
 */
package com.syrevan.epub_desktop;

final class AffineMatrix
{
    public double scaleX;

    public double shearY;

    public double shearX;

    public double scaleY;

    public double translateX;

    public double translateY;
}
