/*
 * Handles a mouse event. With no sync listener set it opens a file chooser; otherwise it passes
 * the home URL to the controller's launchWeb. Construction fails once the clock is past a fixed
 * instant.
 */
package com.galtano.main.controller;

import java.util.Date;

import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class MainViewController$4 implements EventHandler<MouseEvent> {
    final MainViewController controller;

    MainViewController$4(MainViewController controller) {
        try {
            this.controller = controller;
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
    public void handle(MouseEvent me) {
        // The middle button does nothing. Every other button takes one of the two branches.
        if (me.getButton() != MouseButton.MIDDLE) {
            // Whether a sync listener is present picks the branch: null means local file choosing,
            // and any listener sends the home URL to launchWeb instead.
            if (controller.getDBUtil().getSyncListener() == null) {
                controller.openFileChooser();
            } else {
                controller.launchWeb(controller.commonUtil.getHomeURL());
            }
        }
    }

    // rethrows a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
