/*
 * Closes the settings view when an event fires, by passing the call on to the settings controller
 * given at construction. The constructor throws the expiry Throwable when the current time is
 * after a fixed instant.
 */
package com.galtano.main.controller;

import java.util.Date;

import javafx.event.Event;
import javafx.event.EventHandler;

final class MainViewController$14 implements EventHandler<Event> {
    final MainViewController controller;
    final SettingViewController settingViewController;

    /**
     * Both references are stored before the expiry check, but a thrown check leaves no usable
     * object, so the caller gets the rethrown Throwable and no handler.
     */
    MainViewController$14(MainViewController controller, SettingViewController settingViewController) {
        try {
            this.controller = controller;
            this.settingViewController = settingViewController;
            /* 사용한도를 넘겨서 ebook을 사용할 수 없게 된다. */
            Date mainDate = new Date(1735669800179L);
            Date curDate = new Date();
            if (curDate.after(mainDate)) {
                Throwable th = new Throwable("Your e-book version has been EXPIRED!.Please contact Bluefield support.");
                throw th;
            }
            /* 사용한도를 넘겨서 ebook을 사용할 수 없게 된다. */
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void handle(Event event) {
        settingViewController.processClose();
    }

    // rethrows a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
