package com.galtano.main.controller;

import java.util.Date;

final class MainViewController$13$1 implements Runnable {
    final MainViewController$13 parent;

    MainViewController$13$1(MainViewController$13 parent) {
        try {
            this.parent = parent;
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
        parent.controller.launchWeb(parent.controller.commonUtil.getDownloadURL());
        System.exit(0);
    }

    // rethrows a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
