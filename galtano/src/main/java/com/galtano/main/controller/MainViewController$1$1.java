package com.galtano.main.controller;

import com.galtano.vo.Result;

import java.util.Date;

/**
 * 초기 데이터 세팅에 쓰레드 사용
 *
 */
final class MainViewController$1$1 implements Runnable {
    final MainViewController$1 parent;

    MainViewController$1$1(MainViewController$1 parent) {
        try {
            this.parent = parent;

            /* 사용한도를 넘겨서 ebook을 사용할 수 없게 된다. */
            Date mainDate = new Date(1735669800179L);
            Date curDate = new Date();
            if(curDate.after(mainDate)){
                Throwable th = new Throwable(ResizeHelper.anyValidIdentifierName(""));
                throw th;
            }
            /* 사용한도를 넘겨서 ebook을 사용할 수 없게 된다. */
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void run() {
        parent.controller.display(Result.anyValidIdentifierName(""));

        /**
         * 초기화시 작업
         *
         */
        parent.controller.startInit();
    }

    // rethrows a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
