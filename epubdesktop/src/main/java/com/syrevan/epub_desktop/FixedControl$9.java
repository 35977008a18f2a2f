/*
 * Runnable that calls drawSVGSelection on the owning FixedControl, on whichever thread runs it.
 */
package com.syrevan.epub_desktop;

final class FixedControl$9 implements Runnable
{
    private FixedControl control;
    
    FixedControl$9(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void run() {
        this.control.drawSVGSelection();
    }
}
