package com.syrevan.epub_desktop;

import java.util.Timer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

final class FixedControl$12 implements ChangeListener<Worker.State>
{
    final FixedControl control;
    
    FixedControl$12(final FixedControl control) {
        this.control = control;
    }
    
    @Override
    public final void changed(final ObservableValue<? extends Worker.State> observableValue, final Worker.State oldState, final Worker.State newState) {
        // Only SUCCEEDED starts the 100 ms delayed task for the thumbnail view. Failed, cancelled or
        // running states are ignored.
        if (newState == Worker.State.SUCCEEDED) {
            new Timer(true).schedule(new FixedControl$12$1(this), 100L);
        }
    }
}
