package com.galtano.main.controller;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;

final class MainViewController$11 implements EventHandler<DragEvent> {
    @Override
    public void handle(DragEvent event) {
        /* if there is a file */
        String filePath = null;
        Dragboard db = event.getDragboard();
        boolean success = false;
        if (db.hasFiles()) {
            success = true;
            for (Iterator<File> iterator = db.getFiles().iterator(); iterator.hasNext(); controller.installLocalEpub(filePath)) {
                File file = iterator.next();
                filePath = file.getAbsolutePath();
            }
        }
        controller.reload();
        /* let the source know whether the files were successfully
         * transferred and used */
        event.setDropCompleted(success);
        event.consume();
    }

    final MainViewController controller;

    MainViewController$11(MainViewController controller) {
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

    // rethrows a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
