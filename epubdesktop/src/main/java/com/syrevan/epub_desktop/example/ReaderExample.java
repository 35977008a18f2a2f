/*
 * Builds a JavaFX window around one book. main launches App, whose start reads the book's metadata
 * and then wires either a FixedControl or a ReflowableControl with listeners from the factory
 * methods below. Those listeners share App's two fields, so the highlight store and the search
 * results outlive any single callback. addCommonTools adds the contents box and search field used
 * by both layouts. Each branch then adds its own buttons, which drive the control directly through
 * its public methods.
 */
package com.syrevan.epub_desktop.example;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.syrevan.epub_desktop.BookInformation;
import com.syrevan.epub_desktop.CacheListener;
import com.syrevan.epub_desktop.ClickListener;
import com.syrevan.epub_desktop.FixedControl;
import com.syrevan.epub_desktop.Highlight;
import com.syrevan.epub_desktop.HighlightListener;
import com.syrevan.epub_desktop.Highlights;
import com.syrevan.epub_desktop.MediaOverlayListener;
import com.syrevan.epub_desktop.NavPoint;
import com.syrevan.epub_desktop.NavPoints;
import com.syrevan.epub_desktop.PageInformation;
import com.syrevan.epub_desktop.Parallel;
import com.syrevan.epub_desktop.PageMovedListener;
import com.syrevan.epub_desktop.PagingInformation;
import com.syrevan.epub_desktop.PagingListener;
import com.syrevan.epub_desktop.ReflowableControl;
import com.syrevan.epub_desktop.SearchListener;
import com.syrevan.epub_desktop.SearchResult;
import com.syrevan.epub_desktop.SelectionListener;
import com.syrevan.epub_desktop.SkyProvider;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * The library's example: opens the .epub named on the command line in a ReflowableControl, or in
 * a FixedControl when the book is fixed layout. Pages turn with the controls' own arrow keys and
 * side buttons. The tool bar holds the table of contents and search; for reflowable books the font,
 * its size, line spacing and night colours; for fixed-layout books reading aloud and page
 * thumbnails. A text selection becomes a highlight. Page moves are printed, with the page in the
 * whole book once a reflowable book is paginated.
 */
public class ReaderExample {

	/**
	 * Application.launch blocks until the JavaFX application exits, so System.exit runs only after
	 * the window closes.
	 */
	public static void main(String[] args) {
		Application.launch(App.class, args);
		// the window is closed: the controls' timers are not daemon threads, so the process is ended here
		System.exit(0);
	}

	/**
	 * Public and static because Application.launch creates it reflectively through a public
	 * no-argument constructor.
	 */
	public static class App extends Application {
		/**
		 * Highlights per chapter index, created on first request by the highlight listener and
		 * edited by its insert and delete callbacks.
		 */
		private final HashMap<Integer, Highlights> highlights = new HashMap<>();
		/**
		 * Hits of the current search: emptied when a new search is entered, filled by
		 * onKeySearched, and read when the search finishes.
		 */
		private final ArrayList<SearchResult> results = new ArrayList<>();

		@Override
		public void start(Stage stage) {
			// The first command-line argument is required; without one, get(0) throws and the
			// window never opens.
			String path = new File(getParameters().getRaw().get(0)).getAbsolutePath();
			// Reads title, creator and layout before any control exists, so the branch below can
			// be chosen.
			BookInformation info = new BookInformation(path, new SkyProvider());
			System.out.println("Opened " + info.title + " by " + info.creator + (info.isFixedLayout ? " (fixed layout)" : ""));
			File file = new File(path);
			// The file name keeps its extension, as in "Tale.epub"; the parent directory becomes
			// the controls' base directory.
			String bookName = file.getName();
			ToolBar bar = new ToolBar();
			BorderPane root = new BorderPane();
			root.setTop(bar);
			stage.setScene(new Scene(root, 1000, 760));
			stage.setTitle(info.title);
			stage.show();

			if (info.isFixedLayout) {
				FixedControl fc = new FixedControl();
				fc.setBaseDirectory(file.getParent());
				fc.setBookName(bookName);
				// Separate SkyProvider instances for pages and thumbnails, so each keeps its own
				// open zip and its own lock.
				fc.setContentProvider(new SkyProvider());
				fc.setContentProviderForCache(new SkyProvider());
				// The first page, as the program starts a new book.
				fc.setStartPageIndex(0);
				fc.setPageMovedListener(pageMovedListener(fc));
				fc.setClickListener(clickListener());
				fc.setHighlightListener(highlightListener());
				fc.setSelectionListener(selectionListener(() -> fc.makeSelectionHighlight(0x66FFFF00)));
				fc.setSearchListener(searchListener(fc::gotoPageBySearchResult, fc::searchMore));
				fc.setMediaOverlayListener(mediaOverlayListener());
				HBox thumbnails = new HBox(4);
				fc.setCacheListener(cacheListener(thumbnails));
				root.setCenter(fc);
				root.setBottom(new ScrollPane(thumbnails));
				fc.startInit();
				fc.requestFocus();
				// navMap is passed now but may still be empty; the contents box fills itself when
				// it opens.
				addCommonTools(bar, fc.getBook().navMap, fc::gotoPageByNavPoint, fc::searchKey);
				Button play = new Button("Play"), pause = new Button("Pause"), stop = new Button("Stop");
				Button previous = new Button("<<"), next = new Button(">>"), cache = new Button("Thumbnails");
				play.setOnAction(e -> fc.playFirstParallel());
				// One button toggles: while paused it resumes, otherwise it pauses.
				pause.setOnAction(e -> {
					if (fc.isPlayingPaused()) fc.resumePlayingParallel();
					else fc.pausePlayingParallel();
				});
				stop.setOnAction(e -> fc.stopPlayingParallel());
				previous.setOnAction(e -> fc.playPrevParallel());
				next.setOnAction(e -> fc.playNextParallel());
				// Clearing empties the strip only until the next onCached, which rebuilds it from
				// the listener's map, earlier pages included.
				cache.setOnAction(e -> {
					thumbnails.getChildren().clear();
					fc.startCaching();
				});
				bar.getItems().addAll(play, pause, stop, previous, next, cache);
			} else {
				ReflowableControl rc = new ReflowableControl();
				rc.setBaseDirectory(file.getParent());
				rc.setBookName(bookName);
				rc.setContentProvider(new SkyProvider());
				rc.setPageMovedListener(pageMovedListener(rc));
				rc.setClickListener(clickListener());
				rc.setHighlightListener(highlightListener());
				rc.setSelectionListener(selectionListener(() -> rc.markSelectionHighlight(0x66FFFF00, "")));
				rc.setSearchListener(searchListener(rc::gotoPageBySearchResult, () -> { }));
				rc.setGlobalPagination(true);
				rc.setPagingListener(pagingListener(rc));
				rc.setPrefSize(1000, 720);
				root.setCenter(rc);
				rc.startInit();
				rc.requestFocus();
				addCommonTools(bar, rc.getBook().navMap, rc::gotoPageByNavPoint, rc::searchKey);
				// One-element arrays so the button lambdas can change the values; the font box
				// reuses the current size.
				int[] fontSize = { 18 }, lineSpacing = { 100 }; // the control's own defaults
				ChoiceBox<String> fonts = new ChoiceBox<>(FXCollections.observableArrayList(Font.getFamilies()));
				fonts.setOnAction(e -> rc.changeFont(fonts.getValue(), fontSize[0]));
				Button smaller = new Button("A-"), larger = new Button("A+"), spacing = new Button("Spacing"), night = new Button("Night");
				// No bound is checked: each A- press lowers the size by one, through zero if
				// pressed enough.
				smaller.setOnAction(e -> rc.changeFontSize(--fontSize[0]));
				larger.setOnAction(e -> rc.changeFontSize(++fontSize[0]));
				// Toggles between 100 and 150: from 100 it stores and sends 150, and from 150 it
				// sends 100.
				spacing.setOnAction(e -> rc.changeLineSpacing(lineSpacing[0] = lineSpacing[0] == 100 ? 150 : 100));
				// Only sets the dark colours; no button here restores the light ones.
				night.setOnAction(e -> {
					rc.changeBackgroundColor(Color.web("#202020"));
					rc.changeForegroundColor(Color.web("#E0E0E0"));
				});
				bar.getItems().addAll(fonts, smaller, larger, spacing, night);
			}
		}

		/**
		 * Shared by both layouts: the two consumers are the chosen control's own navigation and
		 * search methods.
		 */
		private void addCommonTools(ToolBar bar, NavPoints toc, Consumer<NavPoint> gotoNavPoint, Consumer<String> search) {
			ChoiceBox<String> contents = new ChoiceBox<>();
			// The book reads its table of contents later, on the FX thread: fill the box when it opens.
			contents.setOnShowing(e -> {
				// Starts at the current item count, so reopening only appends points read since
				// then: 0 items and 5 points adds indices 0 to 4, and a second opening adds none.
				for (int i = contents.getItems().size(); i < toc.getSize(); i++) {
					contents.getItems().add(toc.getNavPoint(i).text);
				}
			});
			// Item i is toc point i, because items are appended in toc order from index 0.
			contents.setOnAction(e -> gotoNavPoint.accept(toc.getNavPoint(contents.getSelectionModel().getSelectedIndex())));
			TextField searchField = new TextField();
			searchField.setPromptText("Search");
			// Clearing first keeps hits of an earlier search out of this search's count and first
			// result.
			searchField.setOnAction(e -> {
				results.clear();
				search.accept(searchField.getText());
			});
			bar.getItems().addAll(contents, searchField);
		}

		/** The control keeps the keyboard focus for its arrow keys, also when a chapter's view is replaced. */
		private PageMovedListener pageMovedListener(Node control) {
			return new PageMovedListener() {
				public void onPageMoved(PageInformation pi) {
					// pageIndex is zero-based and shown plus one: pageIndex 0 of 12 in chapter 3
					// prints "Page 1/12 of chapter 3". The book-wide part appears only for the
					// reflowable control, once it reports a positive page total.
					System.out.println("Page " + (pi.pageIndex + 1) + "/" + pi.numberOfPagesInChapter + " of chapter " + pi.chapterIndex
							+ (control instanceof ReflowableControl && pi.numberOfPagesInBook > 0 ? ", " + (pi.pageIndexInBook + 1) + "/" + pi.numberOfPagesInBook + " in the book" : ""));
				}

				public void onChapterLoaded(int chapterIndex) {
					control.requestFocus();
				}

				public void onFailedToMove(boolean isFirstPage) {
					// isFirstPage true means a move back from the first page failed; false means a
					// move forward from the last failed.
					System.out.println(isFirstPage ? "First page" : "Last page");
				}
			};
		}

		private MediaOverlayListener mediaOverlayListener() {
			return new MediaOverlayListener() {
				public void onParallelStarted(Parallel p) {
					// parallelIndex is printed as given; only the page index is shifted to start
					// at one.
					System.out.println("Reading aloud part " + p.parallelIndex + " of page " + (p.pageIndex + 1));
				}

				public void onParallelEnded(Parallel p) {
				}

				public void onParallelsEnded() {
					System.out.println("Reading aloud ended");
				}
			};
		}

		/** Shows each page's thumbnail in the strip below the pages, in page order. */
		private CacheListener cacheListener(HBox thumbnails) {
			HashMap<Integer, ImageView> images = new HashMap<>();
			return new CacheListener() {
				public void onCachingStarted(int pages) {
				}

				public void onCachingFinished(int pagesLeft) {
					// Counts every thumbnail held so far, including any from earlier caching runs.
					System.out.println("Thumbnails: " + images.size());
				}

				public void onCached(int pageIndex, WritableImage image, double progress) {
					ImageView view = new ImageView(image);
					view.setPreserveRatio(true);
					view.setFitHeight(120);
					images.put(pageIndex, view);
					// A fresh TreeMap sorts by page index each time, so out-of-order arrivals
					// still line up: pages 2 then 1 give the strip 1, 2.
					thumbnails.getChildren().setAll(new TreeMap<>(images).values());
				}

				public boolean cacheExist(int pageIndex) {
					// False for every page, so no page is skipped as already cached;
					// FixedControlTest shows that a true answer for page 0 skips that page.
					return false;
				}
			};
		}

		/** Keeps each chapter's page count, so the pages are counted through the whole book. */
		private PagingListener pagingListener(ReflowableControl rc) {
			ArrayList<PagingInformation> paged = new ArrayList<>();
			return new PagingListener() {
				public void onPagingStarted(int bookCode, int chapters) {
				}

				public void onPaged(PagingInformation pi, int done, int all) {
					// Every report is kept, duplicates included; the lookup below returns the
					// first equal entry, or 0 when none matches.
					paged.add(pi);
				}

				public void onPagingFinished(int bookCode, int done, int all) {
					System.out.println("Pages in the book: " + rc.getNumberOfPagesInBook());
				}

				public int getNumberOfPagesForPagingInformation(PagingInformation pi) {
					for (PagingInformation p : paged) {
						if (p.equals(pi)) return p.numberOfPagesInChapter;
					}
					return 0;
				}
			};
		}

		/** Links that leave the book are only printed; FixedControl calls this without a null check. */
		private ClickListener clickListener() {
			return new ClickListener() {
				public void onClick(double x, double y) {
				}

				public void onImageClicked(double x, double y, String url) {
				}

				public void onLinkClicked(double x, double y, String url, int linkType) {
					// Only link clicks print; every other click callback does nothing.
					System.out.println("Link: " + url);
				}

				public void onLinkForLinearNoClicked(double x, double y, String url) {
				}

				public boolean ignoreLink(double x, double y, String url) {
					return false;
				}

				public void onIFrameClicked(double x, double y, String url) {
				}

				public void onVideoClicked(double x, double y, String url) {
				}

				public void onAudioClicked(double x, double y, String url) {
				}
			};
		}

		/** Keeps the highlights in memory, per chapter. */
		private HighlightListener highlightListener() {
			return new HighlightListener() {
				public void onHighlightDeleted(Highlight h) {
					Highlights list = getHighlightsForChapter(h.chapterIndex);
					// Walks backwards so a removal does not shift indices not yet checked, and
					// removes every entry equal to h.
					for (int i = list.getSize() - 1; i >= 0; i--) {
						if (list.getHighlight(i).equals(h)) list.removeHighlight(i);
					}
				}

				public void onHighlightInserted(Highlight h) {
					getHighlightsForChapter(h.chapterIndex).addHighlight(h);
					System.out.println("Highlight: " + h.text);
				}

				public void onHighlightUpdated(Highlight h) {
				}

				public void onHighlightHit(Highlight h, double x, double y, Rectangle2D start, Rectangle2D end) {
					System.out.println("Highlight hit: " + h.text);
				}

				public Highlights getHighlightsForChapter(int chapterIndex) {
					// computeIfAbsent returns the same stored list on every call for a chapter, so
					// the control and the delete callback work on one instance.
					return highlights.computeIfAbsent(chapterIndex, k -> new Highlights());
				}

				public void onNoteIconHit(Highlight h, double x, double y) {
					System.out.println("Note: " + h.note);
				}

				public Image getNoteIconImageForColor(int color, int style) {
					WritableImage icon = new WritableImage(16, 16);
					// Forces full opacity over the given colour and fills all 16x16 pixels,
					// matching getNoteIconRect below.
					for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) icon.getPixelWriter().setArgb(x, y, 0xFF000000 | color);
					return icon;
				}

				public Rectangle2D getNoteIconRect(int color, int style) {
					return new Rectangle2D(0, 0, 16, 16);
				}

				public void onDrawHighlightRect(Pane pane, Highlight h, Rectangle2D rect) {
				}
			};
		}

		private SelectionListener selectionListener(Runnable highlightSelection) {
			return new SelectionListener() {
				public void selectionStarted(Highlight h, Rectangle2D start, Rectangle2D end) {
				}

				public void selectionChanged(Highlight h, Rectangle2D start, Rectangle2D end) {
				}

				public void selectionEnded(Highlight h, Rectangle2D start, Rectangle2D end) {
					// Only the end of a selection acts: it turns the current selection into a
					// highlight through the control-specific action.
					highlightSelection.run();
				}

				public void selectionCancelled() {
				}
			};
		}

		/**
		 * Collects the hits and goes to the first one when the search ends. FixedControl searches one
		 * chapter a call, so its next chapter is asked for at each chapter's end.
		 */
		private SearchListener searchListener(Consumer<SearchResult> gotoResult, Runnable nextChapter) {
			return new SearchListener() {
				public void onKeySearched(SearchResult sr) {
					results.add(sr);
				}

				public void onSearchFinishedForChapter(SearchResult sr) {
					nextChapter.run();
				}

				public void onSearchFinished(SearchResult sr) {
					System.out.println("Found " + results.size());
					// Goes to the first hit only after the whole search, and only if there is one.
					if (!results.isEmpty()) gotoResult.accept(results.get(0));
				}
			};
		}
	}
}
