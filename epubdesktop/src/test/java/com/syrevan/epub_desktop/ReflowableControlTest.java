/*
 * Drives ReflowableControl end to end inside a real Stage. open builds a control with recording
 * listeners, shows it and waits for the first reported page; each test then moves, searches,
 * highlights or paginates and waits for the matching callbacks. The listener collections are
 * synchronized because callbacks arrive on the FX thread while the test thread reads them, and
 * every read of control state goes through fx. close destroys the control and its stage after each
 * test, so every test opens its own.
 */
package com.syrevan.epub_desktop;

import static com.syrevan.epub_desktop.FxThread.WAIT;
import static com.syrevan.epub_desktop.FxThread.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ReflowableControl on the test book "reflow" (chapter 1 and 3 one page each, chapter 2 four pages
 * at the 600x760 portrait size used here), under the JavaFX toolkit.
 */
class ReflowableControlTest {
	private ReflowableControl rc;
	private Stage stage;
	/**
	 * Every onPageMoved report in arrival order; move clears it and waits until the last entry
	 * matches.
	 */
	private final List<PageInformation> moves = Collections.synchronizedList(new ArrayList<>());
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Acts as the highlight store: inserts add, deletes remove and getHighlightsForChapter reads
	 * back from it, so a chapter opened again shows what was marked.
	 */
	private final List<Highlight> highlights = Collections.synchronizedList(new ArrayList<>());
	private final List<SearchResult> found = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Page counts keyed by "chapter/fontSize", filled by onPaged and read back by
	 * getNumberOfPagesForPagingInformation.
	 */
	private final Map<String, Integer> paged = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Set by selectionEnded on the FX thread and polled through fx by await.
	 */
	private Highlight selected;

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	@AfterEach
	void close() throws Exception {
		// Runs on the FX thread because both calls touch live scene objects.
		fx(() -> { rc.destory(); stage.close(); return null; });
	}

	/**
	 * Polls condition on the FX thread every 50 ms; once WAIT seconds, that is 60 000 ms, have
	 * passed, the assertion fails and names what was awaited.
	 */
	static void await(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT * 1000;
		while (!fx(condition::getAsBoolean)) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** runs the action and waits until the last reported page matches */
	PageInformation move(Runnable action, Predicate<PageInformation> page) throws Exception {
		// Clearing first keeps a page reported before the action from satisfying the wait.
		moves.clear();
		fx(() -> { action.run(); return null; });
		await("page", () -> !moves.isEmpty() && page.test(moves.get(moves.size() - 1)));
		// The pause lets trailing reports and rendering settle; the page returned is the last one
		// seen after it, which need not be the one that matched.
		Thread.sleep(300);
		return moves.get(moves.size() - 1);
	}

	static Predicate<PageInformation> at(int chapter, int page) {
		// Both indexes are zero-based: at(1, 2) is the third page of the second chapter.
		return p -> p.chapterIndex == chapter && p.pageIndex == page;
	}

	Object js(String script) throws Exception {
		// Runs script in the visible page's WebEngine, which must be called on the FX thread.
		return fx(() -> rc.activeWebView.getEngine().executeScript(script));
	}

	/** opens the test book, with the given settings made before startInit, and waits for its first page */
	void open(java.util.function.Consumer<ReflowableControl> settings) throws Exception {
		// Everything up to startInit runs in one FX task, so the listeners and settings are in
		// place before loading begins.
		fx(() -> {
			rc = new ReflowableControl();
			rc.setPrefSize(600, 760);
			rc.setContentProvider(new SkyProvider());
			rc.setFilePath(TestBooks.epub("reflow"));
			rc.setPageMovedListener(new PageMovedListener() {
				public void onPageMoved(PageInformation p) { moves.add(p); }
				public void onChapterLoaded(int chapter) { events.add("loaded " + chapter); }
				public void onFailedToMove(boolean first) { events.add("failed " + first); }
			});
			rc.setHighlightListener(new HighlightListener() {
				public void onHighlightDeleted(Highlight h) { highlights.remove(h); events.add("deleted"); }
				public void onHighlightInserted(Highlight h) { highlights.add(h); }
				public void onHighlightUpdated(Highlight h) { events.add("updated " + h.color + " " + h.note); }
				public void onHighlightHit(Highlight h, double x, double y, Rectangle2D a, Rectangle2D b) { events.add("hit"); }
				public Highlights getHighlightsForChapter(int chapter) {
					Highlights hs = new Highlights();
					for (Highlight h : highlights) if (h.chapterIndex == chapter) hs.addHighlight(h);
					return hs;
				}
				public void onNoteIconHit(Highlight h, double x, double y) { events.add("note hit"); }
				public Image getNoteIconImageForColor(int color, int style) { return new WritableImage(16, 16); }
				public Rectangle2D getNoteIconRect(int color, int style) { return new Rectangle2D(0, 0, 16, 16); }
				public void onDrawHighlightRect(Pane pane, Highlight h, Rectangle2D r) { }
			});
			rc.setSelectionListener(new SelectionListener() {
				public void selectionStarted(Highlight h, Rectangle2D a, Rectangle2D b) { }
				public void selectionChanged(Highlight h, Rectangle2D a, Rectangle2D b) { }
				public void selectionEnded(Highlight h, Rectangle2D a, Rectangle2D b) { selected = h; }
				public void selectionCancelled() { }
			});
			rc.setSearchListener(new SearchListener() {
				public void onKeySearched(SearchResult sr) { found.add(sr); }
				public void onSearchFinishedForChapter(SearchResult sr) { events.add("searched " + sr.chapterIndex); }
				public void onSearchFinished(SearchResult sr) { events.add("search finished " + sr.numberOfSearched); }
			});
			rc.setClickListener(new ClickListener() {
				public void onClick(double x, double y) { events.add("click " + x + "," + y); }
				public void onImageClicked(double x, double y, String url) { }
				public void onLinkClicked(double x, double y, String url, int type) { events.add("link " + x + "," + y + " " + url); }
				public void onLinkForLinearNoClicked(double x, double y, String url) { }
				public boolean ignoreLink(double x, double y, String url) { return false; }
				public void onIFrameClicked(double x, double y, String url) { }
				public void onVideoClicked(double x, double y, String url) { }
				public void onAudioClicked(double x, double y, String url) { }
			});
			// settings runs after the default listeners, so a test can replace one, even with
			// null, or add a start position.
			settings.accept(rc);
			stage = new Stage();
			stage.setScene(new Scene(new Pane(rc), 600, 760));
			stage.show();
			// startInit comes last, after show, so the control is already in a visible scene.
			rc.startInit();
			return null;
		});
		// The first onPageMoved marks the opening page; the 300 ms sleep lets it settle, as in
		// move.
		await("first page", () -> !moves.isEmpty());
		Thread.sleep(300);
	}

	/** fires a click at a point of the active page, on the FX thread */
	void click(double x, double y) {
		// x and y are in the WebView's coordinates. The event takes scene coordinates, so they are
		// converted, and the event has click count 1 with the primary button down.
		Point2D p = rc.activeWebView.localToScene(x, y);
		Event.fireEvent(rc.activeWebView, new MouseEvent(MouseEvent.MOUSE_CLICKED, p.getX(), p.getY(), p.getX(), p.getY(),
				MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
	}

	/** the darkest pixel of the page area, as brightness */
	double darkest() throws Exception {
		return fx(() -> {
			// Takes a snapshot of the whole control, skips a margin and samples every second pixel
			// in both directions (260 x 320 samples) for the lowest brightness, where 1 is white.
			PixelReader r = rc.snapshot(null, null).getPixelReader();
			double min = 1;
			for (int y = 60; y < 700; y += 2) for (int x = 40; x < 560; x += 2) min = Math.min(min, r.getColor(x, y).getBrightness());
			return min;
		});
	}

	@Test
	void opensAndPagesThrough() throws Exception {
		// A start position of 0.4 opens in chapter 1, because each of the three chapters spans a
		// third of the book and 0.4 lies between 1/3 and 2/3.
		open(c -> c.setStartPosition(0.4));
		PageInformation p = moves.get(moves.size() - 1);
		assertEquals(1, p.chapterIndex);
		assertEquals(4, p.numberOfPagesInChapter);
		assertEquals("A Long Night", p.chapterTitle);
		// A brightness below 0.3 means some dark text pixel was rendered, not just an empty page.
		assertTrue(darkest() < 0.3, "text shows on the page");

		move(() -> rc.gotoRight(), at(1, 2));
		// A RIGHT key press on the control turns the page the same way gotoRight does.
		move(() -> rc.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, false, false, false, false)), at(1, 3));
		// Going right from the last page of chapter 1 crosses into chapter 2; going left comes
		// back to chapter 1's last page, not its first.
		move(() -> rc.gotoRight(), at(2, 0));
		move(() -> rc.gotoLeft(), at(1, 3));
		move(() -> rc.gotoFirstPage(), at(1, 0));
		move(() -> rc.gotoLeft(), at(0, 0));
		events.clear();
		// Chapter moves are checked through onChapterLoaded and getPageInformation rather than
		// through a page report.
		fx(() -> { rc.gotoNextChapter(); return null; });
		await("next chapter", () -> events.contains("loaded 1") && rc.getPageInformation().chapterIndex == 1);
		fx(() -> { rc.gotoPrevChapter(); return null; });
		await("previous chapter", () -> events.contains("loaded 0") && rc.getPageInformation().chapterIndex == 0);
		// Chapter 0 has no previous chapter, so onFailedToMove reports true and the listener
		// records "failed true".
		fx(() -> { rc.gotoPrevChapter(); return null; });
		await("failed to move", () -> events.contains("failed true"));
		// Position 0.5 is (1 + 2/4) / 3, which is chapter 1, page 2 of 4, and the reported
		// position equals that value.
		p = move(() -> rc.gotoPageByPagePositionInBook(0.5), at(1, 2));
		assertEquals(0.5, p.pagePositionInBook, 1e-9);
	}

	@Test
	void turnsPagesInTheLastChapterAfterAWhile() throws Exception {
		// 0.7 opens in chapter 2, the last one, whose single page is page 0.
		open(c -> c.setStartPosition(0.7));
		// Preloading in the last chapter must not add up load until page turns are refused.
		Thread.sleep(6000);
		move(() -> rc.gotoLeft(), at(1, 3));
		move(() -> rc.gotoRight(), at(2, 0));
	}

	@Test
	void followsTableOfContents() throws Exception {
		open(c -> { });
		// navMap is read on the FX thread; the book has three entries, and indexes 0 to 2 lead to
		// chapters 0 to 2.
		NavPoints toc = fx(() -> rc.getBook().navMap);
		assertEquals(3, toc.getSize());
		// Going by index and going by the NavPoint object both land on the first page of the
		// target chapter.
		move(() -> rc.gotoPageByNavPointIndex(2), at(2, 0));
		move(() -> rc.gotoPageByNavPoint(toc.getNavPoint(1)), at(1, 0));
		move(() -> rc.gotoPageByNavPoint(toc.getNavPoint(0)), at(0, 0));
	}

	@Test
	void changesFontSizeSpacingAndColours() throws Exception {
		open(c -> c.setStartPosition(0.4));
		// Larger type reflows chapter 1 past its four pages, and the predicate waits for that
		// repagination report.
		move(() -> rc.changeFontSize(30), p -> p.chapterIndex == 1 && p.numberOfPagesInChapter > 4);
		// The count is kept so that the next step can require line spacing 200 to add still more
		// pages.
		int pages = moves.get(moves.size() - 1).numberOfPagesInChapter;
		move(() -> rc.changeLineSpacing(200), p -> p.numberOfPagesInChapter > pages);
		move(() -> rc.changeFont("DejaVu Sans Mono", 18), p -> p.chapterIndex == 1);
		assertTrue(((String) js("getComputedStyle(document.getElementsByTagName('p')[0]).fontFamily")).contains("DejaVu Sans Mono"));

		// Both colour changes run in one FX task. The page's computed style then reports the
		// foreground, and a snapshot's corner pixel reports the background (blue 200 of 255,
		// within 0.01).
		fx(() -> { rc.changeBackgroundColor(Color.rgb(0, 0, 200)); rc.changeForegroundColor(Color.rgb(200, 0, 0)); return null; });
		assertEquals("rgb(200, 0, 0)", js("getComputedStyle(document.getElementsByTagName('p')[0]).color"));
		Color corner = fx(() -> rc.snapshot(null, null).getPixelReader().getColor(5, 5));
		assertEquals(200 / 255.0, corner.getBlue(), 0.01);
	}

	@Test
	void marksHighlightsAndShowsThemAgain() throws Exception {
		open(c -> c.setStartPosition(0.7));
		// Selects characters 4 to 20 of the second paragraph's first text node directly in the
		// page. A synthetic release at 0,0 then makes the control read the selection and end it
		// through selectionEnded.
		js("var t = document.getElementsByTagName('p')[1].firstChild, r = document.createRange();"
				+ "r.setStart(t, 4); r.setEnd(t, 20); getSelection().removeAllRanges(); getSelection().addRange(r);");
		fx(() -> {
			Event.fireEvent(rc.activeWebView, new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, false, false, false, false, false, false, null));
			return null;
		});
		await("selection", () -> selected != null);
		// The selected text is the 16 characters between offsets 4 and 20.
		assertEquals("fetched a new pa", selected.text);
		fx(() -> { rc.markSelectionHighlight(0xFFFF00, ""); return null; });
		await("inserted", () -> highlights.size() == 1);
		Highlight h = highlights.get(0);
		assertEquals(2, h.chapterIndex);
		assertEquals(3, h.startIndex);
		assertEquals(4, h.startOffset);
		assertEquals(20, h.endOffset);
		// The first rect is kept to check that the chapter, when opened again, draws the highlight
		// in the same place.
		Rectangle2D first = fx(() -> rc.highlightRects.get(0).toRectangle());

		move(() -> rc.gotoPageByNavPointIndex(0), at(0, 0));
		// Leaving chapter 2 clears the drawn rects.
		assertEquals(0, (int) fx(() -> rc.highlightRects.rects.size()));
		Highlight lost = new Highlight();
		lost.chapterIndex = 2;
		lost.startIndex = lost.endIndex = 999;
		highlights.add(0, lost); // a stored highlight without rects hides none of the others
		// Going back to chapter 2 now makes getHighlightsForChapter return lost before h, and the
		// first rect must still be h's.
		move(() -> rc.gotoPageByHighlight(h), at(2, 0));
		assertEquals(first, fx(() -> rc.highlightRects.get(0).toRectangle()));
		assertFalse(fx(() -> rc.highlightRectsDrawer.getChildren().isEmpty()));
		// A click 5 px inside the rect's top-left corner must report a hit on that highlight.
		fx(() -> { click(first.getMinX() + 5, first.getMinY() + 5); return null; });
		await("highlight hit", () -> events.contains("hit"));

		// Both changes run in one task; the awaited event holds the new colour as the decimal int
		// 65280 together with the note.
		fx(() -> { rc.changeHighlightColor(h, 0x00FF00); rc.changeHighlightNote(h, "a note"); return null; });
		await("updated", () -> events.contains("updated " + 0x00FF00 + " a note"));
		// Once the highlight has a note it gets a note icon, and a click at the icon's centre must
		// reach onNoteIconHit.
		PageBounds icon = fx(() -> rc.noteIconRects.get(0));
		fx(() -> { click((icon.left + icon.right) / 2, (icon.top + icon.bottom) / 2); return null; });
		await("note icon hit", () -> events.contains("note hit"));
		fx(() -> { rc.deleteHighlight(h); return null; });
		await("deleted", () -> events.contains("deleted"));
		// After h is deleted no rects remain, because lost never had any.
		assertEquals(0, (int) fx(() -> rc.highlightRects.rects.size()));
	}

	/** the live java.util.Timer threads that are not daemons */
	static Set<Thread> timerThreads() {
		// java.util.Timer names its threads Timer-N, and only the non-daemon ones keep the JVM
		// alive.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !t.isDaemon())
				.collect(Collectors.toSet());
	}

	@Test
	void opensWithoutHighlightListenerAndDestroyEndsItsTimers() throws Exception {
		// Timers already alive from earlier tests form a baseline; after destroy, every remaining
		// non-daemon timer must be one of them.
		Set<Thread> before = timerThreads();
		open(c -> c.setHighlightListener(null));
		fx(() -> { rc.destory(); return null; });
		await("timers ended", () -> before.containsAll(timerThreads()));
	}

	@Test
	void searchesPausesAndGoesToResult() throws Exception {
		open(c -> { });
		fx(() -> {
			// This listener replaces the default one and pauses the search from inside the
			// callback as soon as chapter 0 is done.
			rc.setSearchListener(new SearchListener() {
				public void onKeySearched(SearchResult sr) { found.add(sr); }
				public void onSearchFinishedForChapter(SearchResult sr) {
					events.add("searched " + sr.chapterIndex);
					if (sr.chapterIndex == 0) rc.pauseSearch();
				}
				public void onSearchFinished(SearchResult sr) { events.add("search finished " + sr.numberOfSearched); }
			});
			rc.searchKey("Lantern");
			return null;
		});
		await("chapter 0", () -> events.contains("searched 0"));
		// The wait shows that the pause holds: in 1.5 s no result arrives beyond chapter 0's
		// single match.
		Thread.sleep(1500);
		assertEquals(1, found.size());
		fx(() -> { rc.searchMore(); return null; });
		// searchMore resumes the search; at the end found holds four results, the last of them on
		// chapter 1, page 2.
		await("finished", () -> events.contains("search finished 4"));
		SearchResult last = found.get(3);
		assertEquals(1, last.chapterIndex);
		assertEquals(2, last.pageIndex);
		assertEquals(4, last.numberOfPagesInChapter);
		// (1 + 2/4) / 3 = 0.5, which is chapter 1 of three, halfway through its four pages.
		assertEquals((1 + 2 / 4.0) / 3, last.pagePositionInBook, 1e-9);
		assertTrue(last.text.toLowerCase().contains("lantern"));

		move(() -> rc.gotoPageBySearchResult(last, new ArrayList<>(found)), at(1, 2));
		assertEquals(4, (int) fx(() -> rc.highlightRects.rects.size()));
		assertEquals(fx(() -> rc.highlightRects.get(0).toRectangle()), fx(() -> rc.highlightRects.get(3).toRectangle()));

		found.clear();
		// stopSearch right after searchKey ends the search during chapter 0, so a second finished
		// event arrives and every result found comes from chapter 0.
		fx(() -> { rc.searchKey("the"); rc.stopSearch(); return null; });
		await("stopped", () -> events.stream().filter(e -> e.startsWith("search finished")).count() == 2);
		assertTrue(found.stream().allMatch(r -> r.chapterIndex == 0));
	}

	@Test
	void paginatesTheWholeBook() throws Exception {
		// With global pagination, the listener serves the stored counts back by chapter and font
		// size, and paging must finish all 3 chapters.
		List<String> finished = Collections.synchronizedList(new ArrayList<>());
		open(c -> {
			c.setGlobalPagination(true);
			c.setPagingListener(new PagingListener() {
				public void onPagingStarted(int bookCode, int chapters) { }
				public void onPaged(PagingInformation pi, int done, int all) { paged.put(pi.chapterIndex + "/" + pi.fontSize, pi.numberOfPagesInChapter); }
				public void onPagingFinished(int bookCode, int done, int all) { finished.add(done + "/" + all); }
				public int getNumberOfPagesForPagingInformation(PagingInformation pi) {
					return paged.getOrDefault(pi.chapterIndex + "/" + pi.fontSize, 0);
				}
			});
		});
		await("paging finished", () -> !finished.isEmpty());
		assertEquals("3/3", finished.get(0));
		// The book has 6 pages, 1 + 4 + 1, so chapter 2 begins at book page 5.
		assertEquals(6, (int) fx(() -> rc.getNumberOfPagesInBook()));
		PageInformation p = move(() -> rc.gotoPageByNavPointIndex(2), at(2, 0));
		assertEquals(5, p.pageIndexInBook);
		assertEquals(6, p.numberOfPagesInBook);
		assertEquals(5, (int) fx(() -> rc.getPageInformation().pageIndexInBook));
		// Book page 3 is page 2 of chapter 1 (1 + 2), and the reverse lookup gives 3 again.
		assertEquals(1, (int) fx(() -> rc.getChapterIndexByPageIndexInBook(3)));
		assertEquals(2, (int) fx(() -> rc.getPageIndexByPageIndexInBook(3)));
		assertEquals(3, (int) fx(() -> rc.getPageIndexInBookByPageIndexInChapter(1, 2)));
	}

	@Test
	void followsLinksAndReportsClicks() throws Exception {
		open(c -> c.setStartPosition(0.7));
		// The click and link reports add the content pane's layout offset to the page coordinates,
		// so the expected strings add it too.
		double layoutX = fx(() -> rc.contentPane.getLayoutX()), layoutY = fx(() -> rc.contentPane.getLayoutY());
		// Gives a point 4 px inside the first box of the first link, in page coordinates, as
		// "x,y".
		String[] a = ((String) js("var b = document.getElementsByTagName('a')[0].getClientRects()[0]; (b.left + 4) + ',' + (b.top + 4)")).split(",");
		double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]);
		// The link points to chapter1.xhtml#harbour, so clicking it moves to chapter 0, page 0.
		move(() -> click(x, y), at(0, 0));
		assertTrue(events.contains("link " + (x + layoutX) + "," + (y + layoutY) + " chapter1.xhtml#harbour"), events.toString());

		events.clear();
		// A click away from any link is reported as a plain click and stays in chapter 0.
		fx(() -> { click(100, 200); return null; });
		await("click", () -> events.contains("click " + (100 + layoutX) + "," + (200 + layoutY)));
		assertEquals(0, (int) fx(() -> rc.getChapterIndex()));
	}

	@Test
	void givesTheTextOfThePage() throws Exception {
		// Text extraction is on, and 0.34, just past 1/3, opens chapter 1 at its first page.
		open(c -> { c.setExtractText(true); c.setStartPosition(0.34); });
		String body = fx(() -> rc.getTextInBody());
		// The answer is the offset, the length and the text, joined by the separator ASDFASDFASDF;
		// on page 0 the text starts at the chapter title.
		String[] parts = fx(() -> rc.getTextInPage()).split("ASDFASDFASDF");
		assertEquals(body.indexOf("A Long Night"), Integer.parseInt(parts[0]));
		assertTrue(parts[2].startsWith("A Long Night"));
		PageInformation p = move(() -> rc.gotoRight(), at(1, 1));
		parts = fx(() -> rc.getTextInPage()).split("ASDFASDFASDF");
		int offset = Integer.parseInt(parts[0]), length = Integer.parseInt(parts[1]);
		assertTrue(offset > 0 && length > 100);
		// The page text is exactly that slice of the chapter's body text, and it agrees with the
		// page report's offset and description.
		assertEquals(body.substring(offset, offset + length), parts[2]);
		assertEquals(offset, p.firstCharacterOffsetInPage);
		assertEquals(parts[2], p.pageDescription);
		assertNotEquals(body, parts[2]);
	}
}
