/*
 * Watches a load worker's state; only the SUCCEEDED transition triggers the delayed capture-view
 * follow-up, which FixedControl$1$1 later runs through the shared control reference.
 */
package com.syrevan.epub_desktop;

import java.util.Timer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

final class FixedControl$1 implements ChangeListener<Worker.State>
{
    /**
     * FixedControl$1$1 reaches captureView and onCaptureLoaded through this field.
     */
    final FixedControl control;
    
    FixedControl$1(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void changed(final ObservableValue<? extends Worker.State> observableValue, final Worker.State oldState, final Worker.State newState) {
        if (newState == Worker.State.SUCCEEDED) {
            // A one-shot daemon Timer waits 100 ms before the capture view follow-up is queued.
            new Timer(true).schedule(new FixedControl$1$1(this), 100L);
        }
    }
}
