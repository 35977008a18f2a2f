/*
 * Watches the sort toggle group so that one toggle always stays selected. On a real choice it
 * saves the sort type and reloads the views. Construction fails once the clock is past a fixed
 * instant.
 */
package com.galtano.main.controller;

import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

final class MainViewController$2 implements ChangeListener<Toggle> {
    final MainViewController controller;
    final ToggleGroup tg;

    MainViewController$2(MainViewController controller, ToggleGroup tg) {
        try {
            this.controller = controller;
            this.tg = tg;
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
    public void changed(ObservableValue<? extends Toggle> ov,
                        Toggle old_toggle, Toggle new_toggle) {
        // A null new toggle means the selected one was clicked off. Reselecting the old one fires
        // this listener again with a non-null value, so the save and reload still run once.
        if (new_toggle == null) {
            tg.selectToggle(old_toggle);
        } else {
            // SortType 저장
            controller.getDBUtil().globalSetting.sortType = controller.getSortType();
            // The sort type is set on the global setting first, so that the setting this saves
            // carries it. The views reload only after the save.
            controller.getDBUtil().updateSetting(controller.getDBUtil().globalSetting);
            controller.reloadDataViews();
        }
    }

    // rethrows a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
