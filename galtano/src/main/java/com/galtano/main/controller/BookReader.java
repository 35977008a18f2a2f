/*
 * Opens one book in its own window and stores that reader's state in the database while the user
 * reads. open picks the fixed or the reflowable control from the book's layout, gives it the
 * content provider, and registers this object as every listener. Page moves, paging results and
 * highlight changes therefore all come back here and go on to DBUtil. After open exactly one of fv
 * and rv is set, and every callback branches on fv being non-null. selectionEnded and
 * onHighlightHit share selectionEndedAt, so the click that finishes a selection does not also open
 * the note dialog.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.BookInformation;
import com.syrevan.epub_desktop.FixedControl;
import com.syrevan.epub_desktop.Highlight;
import com.syrevan.epub_desktop.HighlightListener;
import com.syrevan.epub_desktop.Highlights;
import com.syrevan.epub_desktop.PageInformation;
import com.syrevan.epub_desktop.PageMovedListener;
import com.syrevan.epub_desktop.PagingInformation;
import com.syrevan.epub_desktop.PagingListener;
import com.syrevan.epub_desktop.ReflowableControl;
import com.syrevan.epub_desktop.SelectionListener;
import com.galtano.util.Asp;
import com.galtano.util.CommonUtil;
import com.galtano.util.DBUtil;
import com.galtano.util.FileUtil;
import com.galtano.vo.Result;

import java.awt.Toolkit;
import java.util.Date;

import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

/**
 * The reader window openBook opens: ReflowableControl, or FixedControl for a fixed layout book,
 * with the book's highlights, paging information and position kept by DBUtil.
 */
final class BookReader implements PageMovedListener, PagingListener, HighlightListener, SelectionListener {

	/* the font sizes and line spacings the setting's indexes choose (DBUtil's defaults 1 and 2 give the library's 18 and 100) */
	static final int[] fontSizes = { 15, 18, 21, 24, 28, 32 };
	static final int[] lineSpacings = { 80, 90, 100, 115, 130, 150 };
	/**
	 * The color every new highlight is made in, as an RGB value with no alpha byte, the form
	 * toColor expects.
	 */
	static final int highlightColor = 0xFFFF00;
	/**
	 * The side in pixels of the square note icon; getNoteIconImageForColor and getNoteIconRect
	 * both use it, so the image and its hit box match.
	 */
	static final int markWidth = 20;
	/* a highlight hit this soon after a selection ended comes with that selection's mouse release */
	static final long selectionHitMillis = 1000;

	final MainViewController controller;
	final DBUtil dBUtil;
	final BookInformation bi;
	final Stage stage = new Stage();
	/**
	 * open sets exactly one of rv and fv, chosen by the book's layout; the other stays null, and
	 * every callback tests fv first.
	 */
	ReflowableControl rv = null;
	FixedControl fv = null;
	/**
	 * Time of the last selectionEnded in epoch milliseconds; the start value 0 means the first
	 * highlight hit always opens the dialog.
	 */
	long selectionEndedAt = 0;

	/**
	 * Takes the controller's DBUtil, so the reader reads and writes the same database the main
	 * window uses.
	 */
	BookReader(MainViewController controller, BookInformation bi) {
		this.controller = controller;
		this.dBUtil = controller.getDBUtil();
		this.bi = bi;
		// refuse to run past the build's expiry date
		Date now = new Date();
		Date expire = new Date(1735669800179L);
		if (now.after(expire)) {
			// sneakyThrow throws the checked Throwable itself; the throw keyword is only there so
			// the compiler sees the constructor end.
			throw sneakyThrow(new Throwable(Result.anyValidIdentifierName("")));
		}
	}

	/**
	 * opens the book in its own window, at the position it was left.
	 * @param owner the main window
	 * @return the reader's scene
	 */
	Scene open(Stage owner) {
		// The book file's path under the books directory; the BookInformation made below reads
		// this file, not the library record bi.
		String filePath = controller.getFilePath(bi);
		Asp asp = new Asp(FileUtil.isLocalFile(bi), bi.fileName);
		asp.setKeyListener(new KeyDelegate(controller));
		// the book's own information: the layout, and the page count a fixed layout position is kept in
		BookInformation information = new BookInformation(filePath, asp);
		SkySetting setting = dBUtil.globalSetting;
		Parent view;
		if (information.isFixedLayout) {
			fv = new FixedControl();
			fv.setBookCode(bi.bookCode);
			fv.setFilePath(filePath);
			fv.setContentProvider(asp);
			// A fixed layout position is a fraction of the spine: position 0.5 with a 40 item
			// spine starts at page index round(20.0) = 20.
			fv.setStartPageIndex((int) Math.round(bi.position * information.getBook().spine.size()));
			fv.setPageMovedListener(this);
			fv.setHighlightListener(this);
			fv.setSelectionListener(this);
			view = fv;
		} else {
			rv = new ReflowableControl();
			rv.setBookCode(bi.bookCode);
			rv.setFilePath(filePath);
			rv.setContentProvider(asp);
			// the control lays itself out from its preferred size: the reader window's
			rv.setPrefSize(owner.getWidth(), owner.getHeight());
			// The reflowable control takes the saved fraction of the book as it is.
			rv.setStartPositionInBook(bi.position);
			if (setting.fontName != null && !setting.fontName.isEmpty()) {
				rv.setFontName(setting.fontName);
			}
			// The setting's index is clamped to the table: 7 gives the last size, 32, and -1 gives
			// the first, 15.
			rv.setFontSize(fontSizes[Math.max(0, Math.min(setting.fontSize, fontSizes.length - 1))]);
			rv.setLineSpacing(lineSpacings[Math.max(0, Math.min(setting.lineSpacing, lineSpacings.length - 1))]);
			rv.setDoublePagedForLandscape(setting.doublePaged);
			rv.setGlobalPagination(setting.globalPagination);
			rv.setPageMovedListener(this);
			rv.setPagingListener(this);
			rv.setHighlightListener(this);
			rv.setSelectionListener(this);
			view = rv;
		}
		// The scene is sized like the owner window, matching the preferred size given to rv.
		Scene scene = new Scene(view, owner.getWidth(), owner.getHeight());
		stage.initOwner(owner);
		stage.setTitle(bi.title);
		stage.setScene(scene);
		// Closing the window in any way runs close, so the control is destroyed and the book
		// leaves the opened list.
		stage.setOnHidden(we -> close());
		stage.show();
		// startInit runs only after the window is shown, and the provider is given the control's
		// book only after startInit; this order must stay.
		if (fv != null) {
			fv.startInit();
			asp.setBook(fv.getBook());
		} else {
			rv.startInit();
			asp.setBook(rv.getBook());
		}
		// Recorded as opened, so openBook's CommonUtil.isOpened check keeps a second window from
		// being made for this book.
		CommonUtil.addOpenedBook(bi);
		return scene;
	}

	/**
	 * the window is closed: the book is no longer opened.
	 */
	void close() {
		// open set fv or rv; for rv its paging task is also stopped before the control is
		// destroyed.
		if (fv != null) {
			fv.destory();
		} else {
			rv.stopPagingTask();
			rv.destory();
		}
		CommonUtil.deleteOpenedBook(bi.bookCode);
		// The main views are refilled, so the last read position just stored shows there.
		controller.reloadDataViews();
	}

	/* a plain image of one color, for the note icon */
	private static WritableImage makeImage(Color color, int width, int height) {
		// Every pixel is written one by one; a 20 by 20 icon takes 400 writes.
		WritableImage image = new WritableImage(width, height);
		PixelWriter writer = image.getPixelWriter();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				writer.setColor(x, y, color);
			}
		}
		return image;
	}

	private static Color toColor(int color) {
		// Bits above the low 24 are masked off and the rest formatted as six hex digits:
		// 0x12FFFF00 becomes "0xFFFF00".
		return Color.web(String.format("0x%06X", 0xFFFFFF & color));
	}

	@Override
	public void onPageMoved(PageInformation pi) {
		// The record is updated as well as the database, so the BookInformation the main window
		// holds matches the stored position.
		bi.position = pi.pagePositionInBook;
		dBUtil.updatePosition(bi.bookCode, pi.pagePositionInBook);
	}

	@Override
	public void onChapterLoaded(int chapterIndex) {
		// the chapter's highlights come through getHighlightsForChapter
	}

	@Override
	public void onFailedToMove(boolean isFirstPage) {
		// at the first or the last page: there is no page to move to
		Toolkit.getDefaultToolkit().beep();
	}

	@Override
	public void onPagingStarted(int bookCode, int numberOfChapters) {
		// each chapter is kept as it is paged (onPaged)
	}

	@Override
	public void onPaged(PagingInformation pgi, int pagedCount, int numberOfChapters) {
		// Each chapter's paging result is stored as it arrives;
		// getNumberOfPagesForPagingInformation reads it back.
		dBUtil.insertPagingInformation(pgi);
	}

	@Override
	public void onPagingFinished(int bookCode, int pagedCount, int numberOfChapters) {
		// every chapter was kept by onPaged
	}

	@Override
	public int getNumberOfPagesForPagingInformation(PagingInformation pgi) {
		PagingInformation found = dBUtil.fetchPagingInformation(pgi);
		// No stored paging matches this chapter, so 0 pages are reported.
		if (found == null) {
			return 0;
		}
		return found.numberOfPagesInChapter;
	}

	@Override
	public void onHighlightDeleted(Highlight highlight) {
		dBUtil.deleteHighlight(highlight);
	}

	@Override
	public void onHighlightInserted(Highlight highlight) {
		// The control's new highlight gets this book's code before it is stored, so
		// fetchHighlights finds it under the book.
		highlight.bookCode = bi.bookCode;
		dBUtil.insertHighlight(highlight);
	}

	@Override
	public void onHighlightUpdated(Highlight highlight) {
		dBUtil.updateHighlight(highlight);
	}

	/**
	 * a highlight that is clicked lets the user write its note or delete it. The mouse release that
	 * ends a selection also hits the highlight just made: that hit opens nothing.
	 */
	@Override
	public void onHighlightHit(Highlight highlight, double x, double y, Rectangle2D startRect, Rectangle2D endRect) {
		// A selection ended at 5000 ms and a hit at 5400 ms give 400 < 1000, so the hit is
		// ignored; a hit at 6200 ms opens the dialog.
		if (System.currentTimeMillis() - selectionEndedAt < selectionHitMillis) {
			return;
		}
		onNoteIconHit(highlight, x, y);
	}

	@Override
	public Highlights getHighlightsForChapter(int chapterIndex) {
		return dBUtil.fetchHighlights(bi.bookCode, chapterIndex);
	}

	/**
	 * one small dialog: OK keeps the note written (onHighlightUpdated), Delete takes the highlight
	 * away (onHighlightDeleted).
	 */
	@Override
	public void onNoteIconHit(Highlight highlight, double x, double y) {
		// The field starts with the current note; the edited text is applied only when OK is
		// chosen.
		TextField note = new TextField(highlight.note);
		ButtonType delete = new ButtonType("Delete", ButtonData.OTHER);
		Dialog<ButtonType> dialog = new Dialog<ButtonType>();
		dialog.initOwner(stage);
		dialog.getDialogPane().setContent(note);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, delete, ButtonType.CANCEL);
		// The result is read once the dialog is hidden; any result other than OK or Delete, Cancel
		// included, leaves the highlight as it is.
		dialog.setOnHidden(de -> {
			if (dialog.getResult() == ButtonType.OK) {
				if (fv != null) {
					fv.changeHighlightNote(highlight, note.getText());
				} else {
					rv.changeHighlightNote(highlight, note.getText());
				}
			} else if (dialog.getResult() == delete) {
				if (fv != null) {
					fv.deleteHighlight(highlight);
				} else {
					rv.deleteHighlight(highlight);
				}
			}
		});
		dialog.show();
	}

	@Override
	public Image getNoteIconImageForColor(int color, int style) {
		// The icon is a markWidth square filled with the highlight color.
		return makeImage(toColor(color), markWidth, markWidth);
	}

	@Override
	public Rectangle2D getNoteIconRect(int color, int style) {
		return new Rectangle2D(0, 0, markWidth, markWidth);
	}

	@Override
	public void onDrawHighlightRect(Pane pane, Highlight highlight, Rectangle2D rect) {
		// A rectangle at 40% opacity over the text, so the text below stays readable.
		Rectangle shape = new Rectangle(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
		shape.setFill(toColor(highlight.color));
		shape.setOpacity(0.4);
		pane.getChildren().add(shape);
	}

	@Override
	public void selectionStarted(Highlight highlight, Rectangle2D start, Rectangle2D end) {
		// the highlight is made when the selection ends
	}

	@Override
	public void selectionChanged(Highlight highlight, Rectangle2D start, Rectangle2D end) {
		// the highlight is made when the selection ends
	}

	/**
	 * selected text becomes a highlight; the control reports it through onHighlightInserted.
	 */
	@Override
	public void selectionEnded(Highlight highlight, Rectangle2D start, Rectangle2D end) {
		// The time is taken before the highlight is made, so the hit that arrives with this same
		// release falls within selectionHitMillis.
		selectionEndedAt = System.currentTimeMillis();
		if (fv != null) {
			fv.makeSelectionHighlight(highlightColor);
		} else {
			rv.markSelectionHighlight(highlightColor, null);
		}
	}

	@Override
	public void selectionCancelled() {
		// nothing was selected, so nothing is kept
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets the caller infer T as RuntimeException, so a checked Throwable
		// leaves without a throws clause.
		throw (T) thrown;
	}
}
