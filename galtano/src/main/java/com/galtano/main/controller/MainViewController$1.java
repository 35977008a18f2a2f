package com.galtano.main.controller;

import java.util.Date;
import java.util.TimerTask;

import javafx.application.Platform;

/**
 * 초기 데이터 세팅에 쓰레드 사용
 *
 */
final class MainViewController$1 extends TimerTask {

    final MainViewController controller;

    MainViewController$1(MainViewController controller) {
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
        Platform.runLater(new MainViewController$1$1(this));
    }

    // rethrows a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
