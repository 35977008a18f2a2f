/*
 * Blocks copy shortcuts and screen capture from the keyboard. Any of the eight given combinations,
 * or a key with Control or Alt involved, makes it empty the text and image clipboards and consume
 * the event. PrintScreen clears both clipboards and then terminates the app. Shift only consumes.
 * Construction throws once the current time is past a fixed instant.
 */
package com.galtano.main.controller;

import com.galtano.util.CommonUtil;

import java.util.Date;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

final class MainViewController$18 implements EventHandler<KeyEvent> {
    final MainViewController controller;
    final KeyCombination keyCombCtrC;
    final KeyCombination keyCombCtrV;
    final KeyCombination keyCombCtrZ;
    final KeyCombination keyCombCtrA;
    final KeyCombination keyCombCtrDC;
    final KeyCombination keyCombCtrDV;
    final KeyCombination keyCombCtrDZ;
    final KeyCombination keyCombCtrDA;

    @Override
    public void handle(KeyEvent ke) {
        // Checking the combinations first means a matched shortcut is handled once here and never
        // reaches the separate modifier checks in the else branch.
        if (keyCombCtrC.match(ke) || keyCombCtrV.match(ke) || keyCombCtrZ.match(ke) || keyCombCtrA.match(ke)
                || keyCombCtrDC.match(ke) || keyCombCtrDV.match(ke) || keyCombCtrDZ.match(ke) || keyCombCtrDA.match(ke)) {
            controller.clearTextClipboard();
            controller.clearImageClipboard();
            ke.consume();
        } else {
            // Each check below is its own if, so an event with both Control and Alt held runs the
            // clearing twice before being consumed.
            if (ke.getCode() == KeyCode.CONTROL || ke.isControlDown()) {
                controller.clearTextClipboard();
                controller.clearImageClipboard();
                ke.consume();
            }
            if (ke.getCode() == KeyCode.ALT || ke.isAltDown()) {
                controller.clearTextClipboard();
                controller.clearImageClipboard();
                ke.consume();
            }
            // Clearing comes before CommonUtil.terminateApp so that an image already placed on the
            // clipboard is removed before shutdown starts.
            if (ke.getCode() == KeyCode.PRINTSCREEN) {
                controller.clearTextClipboard();
                controller.clearImageClipboard();
                CommonUtil.terminateApp();
                ke.consume(); //printsceen 방어코드
            }
            // Shift events are consumed but the clipboards are left as they are.
            if (ke.getCode() == KeyCode.SHIFT || ke.isShiftDown()) {
                ke.consume();
            }
        }
    }

    /**
     * All nine fields are set first. If the current time is past the fixed instant, the Throwable
     * is rethrown and no handler reaches the caller.
     */
    MainViewController$18(MainViewController controller, KeyCombination keyCombCtrC, KeyCombination keyCombCtrV, KeyCombination keyCombCtrZ, KeyCombination keyCombCtrA, KeyCombination keyCombCtrDC, KeyCombination keyCombCtrDV, KeyCombination keyCombCtrDZ, KeyCombination keyCombCtrDA) {
        try {
            this.controller = controller;
            this.keyCombCtrC = keyCombCtrC;
            this.keyCombCtrV = keyCombCtrV;
            this.keyCombCtrZ = keyCombCtrZ;
            this.keyCombCtrA = keyCombCtrA;
            this.keyCombCtrDC = keyCombCtrDC;
            this.keyCombCtrDV = keyCombCtrDV;
            this.keyCombCtrDZ = keyCombCtrDZ;
            this.keyCombCtrDA = keyCombCtrDA;
            /*
             * 사용한도를 넘겨서 ebook을 사용할수 없게 되는 부분에 대한 처리
             */
            Date mainDate = new Date(1735669800179L);
            Date curDate = new Date();
            if (curDate.after(mainDate)) {
                Throwable th = new Throwable("Your e-book version has been EXPIRED!.Please contact Bluefield support.");
                throw th;
            }
            /*
             * 사용한도를 넘겨서 ebook을 사용할수 없게 되는 부분에 대한 처리
             */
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
