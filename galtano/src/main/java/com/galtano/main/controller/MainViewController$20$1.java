/*
 * Draws one row of a category list, showing the category's name or nothing. The list reuses these
 * cells, and the constructor fails once the clock is past a fixed instant.
 */
package com.galtano.main.controller;

import com.galtano.vo.Category;

import java.util.Date;

import javafx.scene.control.ListCell;

final class MainViewController$20$1 extends ListCell<Category> {
    final MainViewController$20 parent;

    MainViewController$20$1(MainViewController$20 parent) {
        super();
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
    protected void updateItem(Category item, boolean bln) {
        // The superclass call must come first so that the cell's item and empty state are updated.
        super.updateItem(item, bln);
        if (item != null) {
            setText(item.categoryName);
        } else {
            // Cells are reused, so without this an emptied row would keep the name of the category
            // it showed before.
            setText(null);
        }
    }

    // rethrows a checked Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
