/*
 * Supplies the category list with its cells: each call makes a new cell that renders a category by
 * its name. The constructor fails once the clock is past a fixed instant.
 */
package com.galtano.main.controller;

import com.galtano.vo.Category;

import java.util.Date;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class MainViewController$20 implements Callback<ListView<Category>, ListCell<Category>> {
    final MainViewController controller;

    @Override
    public ListCell<Category> call(ListView<Category> p) {

        // The ListView calls this for each cell it needs, not for each item, and reuses cells as
        // rows change, so a cell must not keep state tied to one item.
        return new MainViewController$20$1(this);

    }

    MainViewController$20(MainViewController controller) {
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
