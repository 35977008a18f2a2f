/*
 * Base color set whose constructor fills a private list with four ColorEntry objects built from 0
 * through 3, in that order; subclass constructors run this first through the implicit super()
 * call.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

class ColorSetBase
{
    private ArrayList<ColorEntry> colors = new ArrayList<ColorEntry>();

    public ColorSetBase()
    {
        ColorEntry first  = new ColorEntry(0);
        ColorEntry second = new ColorEntry(1);
        ColorEntry third  = new ColorEntry(2);
        ColorEntry fourth = new ColorEntry(3);

        colors.add(first);
        colors.add(second);
        colors.add(third);
        colors.add(fourth);
    }
}
