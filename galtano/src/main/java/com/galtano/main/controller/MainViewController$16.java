/*
 * Clears copied text by writing an empty string over the system clipboard. It uses the JavaFX
 * clipboard, so it should run on the FX application thread, and its constructor fails once the
 * clock is past a fixed instant.
 */
package com.galtano.main.controller;

import java.awt.Toolkit;
import java.util.Date;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

final class MainViewController$16 implements Runnable {
    final MainViewController controller;

    MainViewController$16(MainViewController controller) {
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
    public void run() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final java.awt.datatransfer.Clipboard transfer = Toolkit.getDefaultToolkit().getSystemClipboard();

        // When a string is present, setContent replaces all clipboard content, images too, with
        // one empty string; with no string at all the clipboard is left untouched.
        if (clipboard.hasString()) {
            final ClipboardContent content = new ClipboardContent();
            content.putString("");
            clipboard.setContent(content);
        }
    }

    // rethrows a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
