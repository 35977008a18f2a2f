/*
 * Drives a FixedControl on a real JavaFX stage with the fixed test book. Listener callbacks push
 * short strings into the static events queue, which the test thread reads with expect or with a
 * strict poll; until polls any condition, and js evaluates script in one frame of the shown
 * spread. open builds a fresh control and stage, and close stops caching, calls destory and closes
 * the stage after every test. The fields are static and shared, so these tests cannot run
 * concurrently.
 */
package com.syrevan.epub_desktop;

import static com.syrevan.epub_desktop.FxThread.WAIT;
import static com.syrevan.epub_desktop.FxThread.fx;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FixedControl on books/fixed: four 600x800 pages, spine item 1 (p2) with a media overlay, item 3 (p4) with an empty one. */
class FixedControlTest {
	/**
	 * Written from control callbacks and read by the test thread; a blocking queue lets expect
	 * wait with a timeout.
	 */
	static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	static FixedControl fc;
	static Stage stage;

	@BeforeAll
	static void toolkit() {
		FxThread.start();
	}

	@AfterEach
	void close() throws Exception {
		run(() -> {
			fc.stopCaching();
			fc.destory();
			stage.close();
		});
	}

	static void run(Runnable r) throws Exception {
		// Wraps r as a lambda returning null so it can go through fx; that result is dropped.
		fx(() -> { r.run(); return null; });
	}

	/** Waits for the event, passing over others. */
	static void expect(String event) throws InterruptedException {
		// WAIT is in seconds, as the SECONDS poll in open shows, so the deadline lies WAIT * 1000
		// ms ahead.
		long end = System.currentTimeMillis() + WAIT * 1000;
		// Other events taken while waiting are discarded: with "moved 1" then "failed false"
		// queued, expect("failed false") consumes both. Once the deadline passes, the poll stops
		// waiting and returns null on an empty queue.
		for (String e; (e = events.poll(end - System.currentTimeMillis(), MILLISECONDS)) != null;) {
			if (e.equals(event)) return;
		}
		fail("no event " + event);
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the first sleep and then every 100 ms, failing once WAIT
		// seconds have passed.
		for (long end = System.currentTimeMillis() + WAIT * 1000; !condition.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end) fail("condition not met");
		}
	}

	/** Evaluates code in the left or right frame of the spread shown. */
	static String js(boolean left, String code) throws Exception {
		// code is pasted inside single quotes, so it must not contain one; the tests quote strings
		// with escaped double quotes instead. A null result becomes "null".
		return fx(() -> String.valueOf(fc.executeScript("execute('" + code + "'," + left + ")")));
	}

	static void open(Consumer<FixedControl> listeners) throws Exception {
		events.clear();
		String epub = TestBooks.epub("fixed");
		run(() -> {
			fc = new FixedControl();
			fc.setFilePath(epub);
			fc.setContentProvider(new SkyProvider());
			fc.setContentProviderForCache(new SkyProvider());
			fc.setPageMovedListener(new PageMovedListener() {
				public void onPageMoved(PageInformation p) { events.add("moved " + p.pageIndex); }
				public void onChapterLoaded(int chapterIndex) {}
				public void onFailedToMove(boolean first) { events.add("failed " + first); }
			});
			listeners.accept(fc);
			// As an application does: the control starts before its first layout.
			BorderPane root = new BorderPane();
			stage = new Stage();
			stage.setScene(new Scene(root, 1200, 700));
			stage.show();
			root.setCenter(fc);
			fc.startInit();
		});
		// Opening moves to the first spread only (reading the page sizes must not move).
		assertEquals("moved 0", events.poll(WAIT, SECONDS));
	}

	@Test
	void opensAndTurnsSpreads() throws Exception {
		open(c -> {});
		// The first spread is a blank left page and page 1 on the right.
		until(() -> js(false, "document.title").equals("Page 1"));
		assertTrue(fx(fc::isFirstPage));
		assertEquals(4, fx(fc::getNumberOfPages));
		// The spread fits the control's height: a white blank page on the left, page 1 on the right.
		// Page 2 names the XHTML 1.1 DTD, which is not fetched: its size is read as the others'.
		assertEquals(700 / 800.0, fx(fc::getScale), 0.01);
		// x 300 lies in the left half of the 1200 px wide control and x 1000 in the right half, so
		// each check samples one page.
		until(() -> fx(() -> fc.snapshot(null, null)).getPixelReader().getArgb(300, 500) == 0xffffffff
				&& fx(() -> fc.snapshot(null, null)).getPixelReader().getArgb(1000, 500) == 0xfffbe9c6);
		// Going back from the first spread fails with isFirstPage true.
		run(fc::gotoPrev);
		expect("failed true");
		run(fc::gotoNext);
		// Spreads report their left page's index: the next spread holds pages 2 and 3 and is
		// reported as 1, then page 4 alone as 3.
		expect("moved 1");
		until(() -> js(true, "document.title").equals("Page 2") && js(false, "document.title").equals("Page 3"));
		run(fc::gotoNext);
		expect("moved 3");
		assertTrue(fx(fc::isLastPage));
		run(fc::gotoNext);
		expect("failed false");
		// gotoPage(2) asks for page 3, which is the right side of the spread reported as 1.
		run(() -> fc.gotoPage(2));
		expect("moved 1");
		until(() -> js(false, "document.title").equals("Page 3"));
		run(() -> fc.gotoPage(0));
		expect("moved 0");
		// A link inside the book moves to its page.
		until(() -> js(false, "document.title + typeof fxInit").equals("Page 1function"));
		js(false, "document.getElementById(\"toEnd\").click()");
		expect("moved 3");
		run(() -> fc.setScale(0.5));
		assertEquals(0.5, fx(fc::getScale));
	}

	@Test
	void showsOnePageAtATime() throws Exception {
		// As the example opens a book with rendition:spread none.
		open(c -> { c.setSpread(Book.SpreadNone); c.setStartPageIndex(0); });
		until(() -> js(true, "document.title").equals("Page 1"));
		// Single pages report their own index, so each gotoNext moves by one: 1, 2, 3.
		run(fc::gotoNext);
		expect("moved 1");
		run(fc::gotoNext);
		expect("moved 2");
		run(fc::gotoNext);
		expect("moved 3");
		until(() -> js(true, "document.title").equals("Page 4"));
		run(fc::gotoNext);
		expect("failed false");
		// Without a start index it opens at the first page too.
		close();
		open(c -> c.setSpread(Book.SpreadNone));
		until(() -> js(true, "document.title").equals("Page 1"));
	}

	@Test
	void goesToNavPoint() throws Exception {
		open(c -> {});
		// Nav point 2 is titled "The End" and leads to page index 3, shown in the left frame.
		NavPoint end = fx(() -> fc.getBook().navMap.getNavPoint(2));
		assertEquals("The End", end.text);
		run(() -> fc.gotoPageByNavPoint(end));
		expect("moved 3");
		until(() -> js(true, "document.title").equals("Page 4"));
	}

	@Test
	void highlightsAndNotes() throws Exception {
		Highlights stored = new Highlights();
		Highlight[] last = new Highlight[1];
		open(c -> {
			c.setSelectionListener(new SelectionListener() {
				public void selectionStarted(Highlight h, Rectangle2D start, Rectangle2D end) {}
				public void selectionChanged(Highlight h, Rectangle2D start, Rectangle2D end) {}
				public void selectionEnded(Highlight h, Rectangle2D start, Rectangle2D end) { events.add("selected " + h.text); }
				public void selectionCancelled() {}
			});
			c.setHighlightListener(new HighlightListener() {
				public void onHighlightDeleted(Highlight h) { events.add("deleted"); }
				public void onHighlightInserted(Highlight h) { last[0] = h; events.add("inserted " + h.chapterIndex); }
				public void onHighlightUpdated(Highlight h) { events.add("updated " + h.isNote); }
				public void onHighlightHit(Highlight h, double x, double y, Rectangle2D start, Rectangle2D end) { events.add("hit " + h.text); }
				// Only chapter 1, page 2's spine item, gets the stored list; other chapters get a
				// fresh empty one on each call.
				public Highlights getHighlightsForChapter(int chapterIndex) { return chapterIndex == 1 ? stored : new Highlights(); }
				public void onNoteIconHit(Highlight h, double x, double y) {}
				public Image getNoteIconImageForColor(int color, int style) { return null; }
				public Rectangle2D getNoteIconRect(int color, int style) { return null; }
				public void onDrawHighlightRect(Pane pane, Highlight h, Rectangle2D rect) {}
			});
		});
		// A spread loaded into a new slot has its pages started (startPage) 5 s later.
		run(() -> fc.gotoPage(1));
		expect("moved 1");
		// Waits for page 2 in the left frame with fxPageIndex defined as a number.
		until(() -> js(true, "document.title + typeof fxPageIndex").equals("Page 2number"));
		// Select "red fox" on page 2 and release the mouse there.
		js(true, "var t = document.getElementById(\"w1\").firstChild, r = document.createRange(); r.setStart(t, 4); r.setEnd(t, 11);"
				+ " getSelection().addRange(r); document.body.dispatchEvent(new MouseEvent(\"mouseup\", {bubbles: true, clientX: 80, clientY: 180}))");
		expect("selected red fox");
		// The int 0xff0000 comes back as the span's data-color "#ff0000".
		run(() -> fc.makeSelectionHighlight(0xff0000));
		expect("inserted 1");
		String span = "document.querySelector(\".fxHighlight\")";
		assertEquals("red fox #ff0000", js(true, span + ".textContent + \" \" + " + span + ".getAttribute(\"data-color\")"));
		// The inserted highlight is added to chapter 1's stored list before the click, and the hit
		// is then expected for it.
		stored.addHighlight(last[0]);
		js(true, span + ".click()");
		expect("hit red fox");
		// A colour change reports isNote false; adding a note reports true, and both changes show
		// as span attributes.
		run(() -> fc.changeHighlightColor(last[0], 0x00ff00));
		expect("updated false");
		run(() -> fc.changeHighlightNote(last[0], "a note"));
		expect("updated true");
		assertEquals("#00ff00 true", js(true, span + ".getAttribute(\"data-color\") + \" \" + " + span + ".getAttribute(\"data-note\")"));
		// Coming back to the spread applies the stored highlights again, once.
		run(fc::gotoNext);
		expect("moved 3");
		run(fc::gotoPrev);
		expect("moved 1");
		Thread.sleep(1500);
		assertEquals("1", js(true, "document.getElementsByClassName(\"fxHighlight\").length"));
		run(() -> fc.deleteHighlight(last[0]));
		expect("deleted");
		assertEquals("0", js(true, "document.getElementsByClassName(\"fxHighlight\").length"));
	}

	@Test
	void searchesAndShowsResult() throws Exception {
		List<SearchResult> found = Collections.synchronizedList(new ArrayList<>());
		open(c -> c.setSearchListener(new SearchListener() {
			public void onKeySearched(SearchResult sr) { found.add(sr); }
			public void onSearchFinishedForChapter(SearchResult sr) { events.add("chapter " + sr.chapterIndex); }
			public void onSearchFinished(SearchResult sr) { events.add("search finished"); }
		}));
		run(() -> fc.searchKey("FOX"));
		// searchKey covers chapter 0 only; each searchMore covers one more chapter, and the call
		// after chapter 3 ends the search.
		expect("chapter 0");
		for (int i = 1; i <= 3; i++) {
			run(fc::searchMore);
			expect("chapter " + i);
		}
		run(fc::searchMore);
		expect("search finished");
		// Three hits across the four chapters; the second lies in chapter 2, which is page 3.
		assertEquals(3, found.size());
		SearchResult river = found.get(1);
		assertEquals(2, river.chapterIndex);
		assertTrue(river.text.contains("A fox swims"), river.text);
		run(fc::stopSearch);
		// After stopSearch the key reads back empty; this read is made directly, not through fx.
		assertEquals("", fc.getSearchKey());
		run(() -> fc.gotoPageBySearchResult(river));
		expect("moved 1");
		// Page 3 is the right page of the spread; the match is marked there after highlightDelay.
		until(() -> js(false, "document.getElementsByClassName(\"fxSearch\").length > 0 ? document.querySelector(\".fxSearch\").textContent : \"\"").equals("fox"));
	}

	@Test
	void searchesSvgText() throws Exception {
		List<SearchResult> found = Collections.synchronizedList(new ArrayList<>());
		open(c -> {
			c.useSVGForTextContent(true);
			c.setPreloadSVGsEnabled(true);
			c.setSearchListener(new SearchListener() {
				public void onKeySearched(SearchResult sr) { found.add(sr); }
				public void onSearchFinishedForChapter(SearchResult sr) { events.add("chapter " + sr.chapterIndex); }
				public void onSearchFinished(SearchResult sr) { events.add("search finished"); }
			});
		});
		// Page 4 alone has an SVG text; the texts are preloaded on a thread of their own.
		until(() -> { run(() -> fc.searchKey("fox")); return events.contains("chapter 0"); });
		for (int i = 1; i <= 3; i++) {
			run(fc::searchMore);
			expect("chapter " + i);
		}
		expect("search finished");
		assertEquals(2, found.size());
		assertEquals(1, found.get(1).uniqueIndex);
		// Without preloading, each chapter's SVG is read as it is searched.
		run(() -> fc.setPreloadSVGsEnabled(false));
		run(() -> fc.searchKey("fox"));
		expect("chapter 0");
		// "f" and "ox." are two text elements of class t (18px): one marker of that line's height.
		run(() -> fc.gotoPageBySearchResult(found.get(1)));
		expect("moved 3");
		until(() -> js(true, "window.fxMarkers ? fxMarkers.length : 0").equals("1"));
		// The marker for the 18px line must measure 21 px, give or take 5.
		assertEquals(21, Double.parseDouble(js(true, "fxMarkers[0].height")), 5);
	}

	@Test
	void playsMediaOverlay() throws Exception {
		open(c -> c.setMediaOverlayListener(new MediaOverlayListener() {
			public void onParallelStarted(Parallel p) { events.add("start " + p.hash); }
			public void onParallelEnded(Parallel p) { events.add("end " + p.hash); }
			public void onParallelsEnded() { events.add("overlay ended"); }
		}));
		// Page 1's spread has no overlay and page 2's has one, so availability follows the spread
		// shown.
		assertFalse(fx(fc::isMediaOverlayAvailable));
		run(fc::gotoNext);
		expect("moved 1");
		assertTrue(fx(fc::isMediaOverlayAvailable));
		run(fc::playFirstParallel);
		expect("start w1");
		expect("end w1");
		expect("start w2");
		expect("overlay ended");
		run(fc::playFirstParallel);
		expect("start w1");
		run(fc::pausePlayingParallel);
		assertTrue(fx(fc::isPlayingPaused));
		run(fc::resumePlayingParallel);
		assertFalse(fx(fc::isPlayingPaused));
		// playNextParallel ends the current part and starts the next one; playPrevParallel does
		// the reverse, and playing then continues forward.
		run(fc::playNextParallel);
		expect("end w1");
		expect("start w2");
		run(fc::playPrevParallel);
		expect("end w2");
		expect("start w1");
		// Played again, the page is still read once.
		expect("start w2");
		// A strict poll: the event right after "start w2" must be the end notice.
		assertEquals("overlay ended", events.poll(WAIT, SECONDS));
		run(fc::stopPlayingParallel);
		assertFalse(fx(fc::isPlayingStarted));
		assertFalse(fx(fc::isPlayingPaused));
		// Page 4's overlay has nothing to read: playing it plays nothing.
		run(fc::gotoNext);
		expect("moved 3");
		// No event is awaited: the call only has to return without an exception before @AfterEach
		// runs.
		run(fc::playFirstParallel);
	}

	@Test
	void cachesThumbnails() throws Exception {
		List<WritableImage> images = Collections.synchronizedList(new ArrayList<>());
		open(c -> c.setCacheListener(new CacheListener() {
			public void onCachingStarted(int count) { events.add("caching " + count); }
			public void onCachingFinished(int left) { events.add("caching finished"); }
			public void onCached(int index, WritableImage image, double progress) { images.add(image); events.add("cached " + index + " " + progress); }
			// Page 0 reports an existing cache, so only pages 1 to 3 are rendered and the start
			// reports 3.
			public boolean cacheExist(int index) { return index == 0; }
		}));
		run(fc::startCaching);
		expect("caching 3");
		// Progress runs from 0 to 1 over the rendered pages: with three pages it is 0/2, 1/2 and
		// 2/2.
		expect("cached 1 0.0");
		expect("cached 2 0.5");
		expect("cached 3 1.0");
		expect("caching finished");
		WritableImage page2 = images.get(0);
		// 120 by 160 keeps the 600x800 page's 3:4 ratio, a scale of 0.2.
		assertEquals(120, page2.getWidth(), 1);
		assertEquals(160, page2.getHeight(), 1);
		assertEquals(0xffd9ecf7, page2.getPixelReader().getArgb(100, 140));
	}
}
