/*
 * A JavaFX pane that shows a paginated book, one spine chapter at a time, through a pool of
 * WebViews whose pages come from a LocalServer. startInit starts the timers and the server, parses
 * the book and navigates to the start position; loadChapter then loads a chapter URL into a pooled
 * view, and the page scripts answer each layout with a "systemevent:pagingEnd" alert that
 * handlePagingEnd turns into page metrics and a loaded flag. ActionTask polls every 100 ms, and
 * once the current chapter's view is loaded, checkChapterLoaded makes it active and
 * onChapterLoadFinished carries out whatever pendingMoveType asked for. Two extra views serve side
 * jobs: mainWebView runs the chapter-by-chapter keyword search and hiddenWebView counts pages per
 * chapter for book-wide pagination. Page turns, loads and searches all add to weightedLoad, a
 * counter that a timer lowers again, and turns are refused while it is too high.
 */
package com.syrevan.epub_desktop;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

@SuppressWarnings("unused")
public class ReflowableControl extends Pane implements ParallelListener {

	///////////////////////////////////////////////////////////////////////////////
	// listeners
	///////////////////////////////////////////////////////////////////////////////
	HighlightListener highlightListener;
	PageMovedListener pageMovedListener;
	private SelectionListener selectionListener;
	PagingListener pagingListener;
	SearchListener searchListener;
	StateListener stateListener;
	ClickListener clickListener;
	ScriptListener scriptListener;
		
	///////////////////////////////////////////////////////////////////////////////
	// book related variables
	///////////////////////////////////////////////////////////////////////////////
	public LocalServer server;
	public String baseDirectory;
	public ContentProvider contentProvider;
	/**
	 * Index into book.spine of the chapter being shown or requested; -1 until a chapter is chosen,
	 * and startInit sets it back to -1.
	 */
	int chapterIndex = -1;
	/**
	 * Unit passed to the page script's setFontUnit; when it contains "em", resizeWebView divides
	 * fontSize by 1000 before sending it.
	 */
	public String fontUnit = "px";	
	public Button toLeftButton = new Button();
	public Button toRightButton = new Button();
	public Button debugButton01 = new Button();
	public Button debugButton02 = new Button();
	public Button debugButton03 = new Button();
	public Book book;
	/**
	 * True from startInit or reload until onChapterLoadFinished; PagingTask skips its tick while
	 * this is set.
	 */
	public boolean isLoading;
	public String bookName;
	public int bookCode;
	public boolean isDirectRead = false;	
	/**
	 * 0 makes startInit open startPositionInBook, 1 makes it open startNavPoint; the
	 * setStartPosition overloads set this together with the value.
	 */
	public int startMode = 0;
	public double startPositionInBook = 0.0;
	public NavPoint startNavPoint = null;
	/**
	 * Draws highlight rectangles; it sits in contentPane below highlightRectsLayer, so the active
	 * web view paints over it.
	 */
	HighlightPane highlightRectsDrawer;
	/**
	 * Holds the active web view: checkChapterLoaded empties it and moves the newly activated view
	 * in here.
	 */
	Pane highlightRectsLayer;
	Pane contentPane;
	private StackPane webViewStack;
	private Pane backgroundPane;
	/**
	 * Kept index-aligned with webViews: createWebViewPool adds a view and its ViewState at the
	 * same position, and the lookup methods return webViews.get(i) for a match found in
	 * webViewInfos.get(i).
	 */
	private ArrayList<ViewState> webViewInfos = new ArrayList<ViewState>();
	ArrayList<WebView> webViews = new ArrayList<WebView>();
	/**
	 * The pooled view that holds the current chapter; executeScript, selection reads and movePage
	 * calls all go to it.
	 */
	WebView activeWebView;
	/**
	 * Used only for keyword search; its alerts go to handleSearchPagingEvent.
	 */
	WebView mainWebView;
	/**
	 * Used only to count pages of chapters for global pagination; its alerts go to
	 * handleLinearPagingEvent.
	 */
	WebView hiddenWebView;
	
	/**
	 * Rectangles of all highlights in the current chapter, each tagged with its page and
	 * Highlight; rebuilt by loadHighlightsForChapter on every chapter activation.
	 */
	public RectList highlightRects = new RectList(this);
	
	///////////////////////////////////////////////////////////////////////////////
	// currents
	///////////////////////////////////////////////////////////////////////////////
	private int uniqueIndexCounter;
	/**
	 * Reset to 0 whenever highlights are reloaded for a chapter.
	 */
	public int offsetXInStart = 0;
	
	private boolean isSearchEnabled = false;
	
	private boolean isDoublePagedForLandscape = true;
	
	///////////////////////////////////////////////////////////////////////////////
	// variables for UI control
	///////////////////////////////////////////////////////////////////////////////
	int lineSpacing = 100;
	/**
	 * Both gap ratios are forwarded unchanged to the page script's resizeLayout.
	 */
	double horizontalGapRatio = 0.10;
	double verticalGapRatio = 0.10f;
	
	String fontName = "TimesRoman";
	int fontSize = 18;

	private boolean useUniqueIndexes = true;

	Color defaultForegroundColor = Color.BLACK;
	private Color transparentColor = Color.TRANSPARENT;
	Color foregroundColor = defaultForegroundColor;
	
	/**
	 * Set by loadChapter and reload, cleared on the FX thread just before onChapterLoadFinished;
	 * while set, preloading and background loads are held back.
	 */
	boolean isChapterLoading;
	/**
	 * Runs ActionTask every 100 ms; created in startInit and cancelled in destory.
	 */
	public Timer actionTimer;
	/**
	 * Zero-based page within the current chapter; the page scripts receive it through movePage.
	 */
	int pageIndex;
	/**
	 * Copied from the active view's ViewState.lastIndex, which handlePagingEnd fills from the
	 * script's numberOfPages.
	 */
	private int numberOfPagesInChapter;
	
	/**
	 * -1 means not yet computed; both caches are reset whenever checkChapterLoaded activates a
	 * chapter.
	 */
	private int cachedNumberOfPagesInBook = -1;
	/**
	 * Sum of the page counts of the chapters before the current one, not the current page itself;
	 * getPageIndexInBook adds pageIndex to it.
	 */
	int cachedPageIndexInBook = -1;
	////////////////////////////////////////////////////////////////////////////////
	// mediaOverlay
	////////////////////////////////////////////////////////////////////////////////
	private GroupNode mediaOverlayParallels = null;
	private boolean hasMediaOverlay = false;
	private MediaOverlayPlayer mediaOverlayBook = null;
	public MediaOverlayListener mediaOverlayListener;
	
	/**
	 * Last state passed to setState; reload only relayouts when this is NORMAL or ROTATING.
	 */
	private State state;
    /**
     * Fragment id that onChapterLoadFinished resolves to a page for GOTO_PAGE_FROM_URL.
     */
    private String pendingHashLocation;
    /**
     * Highlight whose page onChapterLoadFinished looks up for the search-result and highlight move
     * types.
     */
    private Highlight pendingHighlight;

	////////////////////////////////////////////////////////////////////////////////
    // for control
    ////////////////////////////////////////////////////////////////////////////////
    int pageWidth = 0;	
	/**
	 * Also used by toWebValueX and toViewValueX to shift x coordinates for right-to-left books.
	 */
	private double pageFactor = 0.0f;
	double pageHeight = 0; 	
	long lastLoadTime;
	private long lastPagingTime;
	/**
	 * Cleared after the first finished chapter load; until then layoutControls does not schedule a
	 * reload on resize.
	 */
	private boolean isInitialLoad = true;
	/**
	 * True while the book-wide page count job runs; getPagingPageCount then ignores its local
	 * cache.
	 */
	boolean isPaging;
	private String selectedText = null;

	/**
	 * Page counts already answered by the paging listener, looked up with
	 * PagingInformation.equals.
	 */
	public ArrayList<PagingInformation> pagingInformations = new ArrayList<PagingInformation>();
	
	////////////////////////////////////////////////////////////////////////////////
	// for search
	////////////////////////////////////////////////////////////////////////////////
	private boolean isSearchPendingFinish;
	int numberOfSearchedInChapter;
	int numberOfSearched;
	String searchKeyword;
	/**
	 * Next spine index to search; it is post-incremented before the load, so results of the loaded
	 * chapter use searchChapterIndex - 1.
	 */
	private int searchChapterIndex;
	private boolean isSearchPaused;
	private boolean isSearchStopped;
	/**
	 * Page count of the chapter just laid out in mainWebView, used to turn a result's page into a
	 * position.
	 */
	int searchChapterCount;
	
	private boolean isLoaded = false;
	
	/**
	 * Port given to LocalServer and to Book.parseXML; -1 before startInit and after destory.
	 */
	private int serverPort0 = -1;
	
	////////////////////////////////////////////////////////////////////////////////
	// watermark
	////////////////////////////////////////////////////////////////////////////////
	private String licenseKey;
	/**
	 * Set by the first isLicensed call; later calls return licenseValid without checking again.
	 */
	private boolean isLicenseChecked;
	private boolean licenseValid;
	/**
	 * Added in the constructor with a transparent fill; startInit either removes it or makes it
	 * visible.
	 */
	private Text watermarkText;

	///////////////////////////////////////////////////////////////////////////////
	// weightedLoad
	///////////////////////////////////////////////////////////////////////////////
	double weightedLoad = .0;	
	/**
	 * Every action adds its weight and WeightDecayTask subtracts weightDecayRate per tick of
	 * weightTimerPeriod ms; turns are refused above weightLimit, about 80% of weightMax, so
	 * roughly 40. Example: a chapter load adds 2 and each page turn adds 1, while the load drops
	 * by 1 every 100 ms.
	 */
	private int weightTimerPeriod = 100;
	private double weightMax = 50;
	private double chapterLoadWeight = 2.0;
	private double searchWeight = 1.0;
	private double pagingWeight = 1.0;
	private double gotoWeight = 1.0;
	double weightDecayRate = 1;
	/**
	 * Computed once from weightMax when the object is created; changing weightMax later does not
	 * move it.
	 */
	private double weightLimit = weightMax*0.8f;
	private Timer weightTimer;
	
	///////////////////////////////////////////////////////////////////////////////
	// control
	///////////////////////////////////////////////////////////////////////////////
	private boolean allowIframe = true;
	/**
	 * These three flags are only read inside handleMouseClicked's video branch.
	 */
	private boolean allowVideo = true;
	private boolean allowAudio = true;

	double mouseX;
	double mouseY;
	private double webMouseX;
	private double webMouseY;
	/**
	 * Web coordinates of the last click, used to place every listener callback that click
	 * triggers.
	 */
	double pressedWebX;
	double pressedWebY;
	private boolean isSelecting = false;

	/**
	 * Path of the last followed link to a non-linear spine item, passed to
	 * onLinkForLinearNoClicked.
	 */
	String linearLinkPath;
	/**
	 * Size of the WebView pool, and the number of entries the lookup loops scan.
	 */
	private int webViewCount = 20;
	/**
	 * Width of the two transparent page-turn buttons at the left and right edges.
	 */
	private double buttonWidth = 50;
	
	/**
	 * Public flag stored by setCustomDrawHighlight; nothing else in this class reads it.
	 */
	public boolean isCustomDrawHighlight = false;
	/**
	 * Delays reload by one second after a resize; each resize replaces the timer, so a burst of
	 * size changes ends in a single reload.
	 */
	private Timer reloadTimer = new Timer();
	/**
	 * When true, notifyPageMoved adds page text details to the page information and
	 * handlePagingEnd calls extractPageText.
	 */
	private boolean extractText = false;
	/**
	 * Page position seen on the previous ActionTask tick; preloadAdjacentChapters compares with it
	 * to tell the reading direction.
	 */
	private double lastPagePosition;
	/**
	 * Keeps checkChapterLoaded from activating the same chapter twice while its FX-thread setup is
	 * pending; onChapterLoadFinished clears it.
	 */
	private boolean isChapterSetup = false;
	private Timer pagingTimer;
	/**
	 * Next position in chaptersToPage for PagingTask to load.
	 */
	int pagingIndex = 0;
	int pagingChapterIndex = 0;
	/**
	 * True from the moment a chapter goes to hiddenWebView until its pagingEnd arrives; PagingTask
	 * waits while it is set.
	 */
	boolean isWaitingForPaging;
	
	/**
	 * Chapters whose page count is still unknown, built by startPagingTask.
	 */
	ArrayList<Integer> chaptersToPage = new ArrayList<Integer>();
	/**
	 * Run on a new thread by stopPagingTask so that a pending wait is released.
	 */
	private Runnable pagingThreadTask = new Runnable() {
		
		@Override
		public void run() {
			ReflowableControl.this.isWaitingForPaging = false;
		}
	};
	/**
	 * Chapters counted so far in the current paging run, reported to the paging listener.
	 */
	int pagedCount;
	
	/**
	 * Page position in the chapter as a 0..1 fraction; gotoPagePosition turns it back into a page
	 * index after a load or reload.
	 */
	private double pagePositionInChapter;
	/**
	 * One of the GOTO_ constants, consumed by onChapterLoadFinished's switch and set back to
	 * GOTO_NONE by every page move.
	 */
	private int pendingMoveType;
	/**
	 * Chapter currently in hiddenWebView, read when its pagingEnd alert arrives.
	 */
	private int loadingChapterIndex;
	/**
	 * Last page information built by getPageInformation or notifyPageMoved; the onPageMoved
	 * callback reads this field when it runs.
	 */
	PageInformation currentPageInformation;
	private boolean isGlobalPaginationEnabled;
	/**
	 * Highlight built from the current text selection; markSelectionHighlight needs it to be set.
	 */
	public Highlight currentHighlight;
	public RectList currentHighlightRects;
	/**
	 * Used by loadHighlightsForChapter to put pagePositionInChapter and pendingMoveType back after
	 * asking the listener for highlights.
	 */
	private double savedPagePosition;
	private int savedMoveType;
	/**
	 * Hit areas of note icons; findNoteIconAt tests clicks against the entries for the current
	 * page.
	 */
	public ArrayList<PageBounds> noteIconRects = new ArrayList<PageBounds>();
	/**
	 * Highlights for the other search hits in the target chapter, drawn along with
	 * pendingHighlight after a search-result jump.
	 */
	public ArrayList<Highlight> highlighsForSearchResults = new ArrayList<Highlight>();
	
	// values of pendingMoveType, handled once a chapter finished loading
	private static final int GOTO_FIRST_PAGE = 0;
	/**
	 * Compared with == and matched by the switch, never combined as bit flags.
	 */
	private static final int GOTO_POSITION_IN_PAGE = 1;
	private static final int GOTO_LAST_PAGE = 2;
	private static final int GOTO_NONE = 4;
	private static final int GOTO_PAGE_FROM_URL = 8;
	private static final int GOTO_PAGE_FROM_SEARCH_RESULT = 16;
	private static final int GOTO_PAGE_FROM_HIGHLIGHT = 32;
	private static final int GOTO_PAGE_FROM_UNIQUE_INDEX = 64;
	
	/**
	 * Scheduled on actionTimer every 100 ms, so it runs on the timer thread and passes UI work to
	 * the FX thread itself.
	 */
	final class ActionTask extends TimerTask
	{
		private ReflowableControl owner;
		
		ActionTask()
		{
			owner = ReflowableControl.this;
		}
		
		@Override
		public void run() {
			owner.checkChapterLoaded();
			owner.preloadAdjacentChapters();
		}
	}
	
	/**
	 * Completes a chapter switch once the view holding chapterIndex reports loaded. It resets the
	 * per-chapter caches, parses the media overlay if the spine item has one, takes the page count
	 * from the view's ViewState, and posts the layer swap and onChapterLoadFinished to the FX
	 * thread.
	 */
	private void checkChapterLoaded()
	{
		final ReflowableControl control = this;
		if(control.isChapterLoading && control.isChapterSetup == false)
		{
			// The loaded flag is set only by handlePagingEnd, so the view must have been laid out
			// before it is used.
			final ViewState ret = control.findWebViewInfoByChapter(control.chapterIndex);
			if(ret != null && ret.loaded)
			{
				// Set before the FX-thread work is posted, so the next 100 ms tick cannot run the
				// setup again while it waits.
				control.isChapterSetup = true;
				control.lastPagePosition = 0;
				control.activeWebView = ret.view;							
				// Chapter boundaries moved, so the cached book-wide numbers have to be computed
				// again.
				control.cachedNumberOfPagesInBook = -1;
				control.cachedPageIndexInBook = -1;							
				control.pageIndex = 0;
				control.mediaOverlayParallels = null;
				control.hasMediaOverlay = false;
				final ItemRef item = control.getItemRef(control.chapterIndex);
				// A parse failure is swallowed and leaves hasMediaOverlay false, so the chapter
				// opens without overlay support.
				if(item.hasMediaOverlay)
				{	
					try {
						control.mediaOverlayParallels = control.book.parseMediaOverlay(item);
						control.hasMediaOverlay = true;
					} catch (Exception e1) {
						
					}
				}
				else
				{
					control.mediaOverlayParallels = null;
					control.hasMediaOverlay = false;
				}							
				
				// lastIndex holds the chapter's page count from the last pagingEnd of this view.
				ViewState ret2 = control.findWebViewInfo(control.activeWebView);
				control.numberOfPagesInChapter = ret2.lastIndex;
				
				// Scene graph changes and the move to the requested page must run on the FX
				// thread, not on the timer thread.
				Platform.runLater(new Runnable() {						
					@Override
					public void run() {
						// The active view goes into the layer above the opaque backgroundPane.
						control.highlightRectsLayer.getChildren().clear();
						control.highlightRectsLayer.getChildren().add(control.activeWebView);
						control.isChapterLoading = false;
						control.onChapterLoadFinished();							
					}
				});
			}
		}
	}
	
	/**
	 * Loads a neighbouring chapter into a free or distant pooled view while the reader moves
	 * through the current one. With 10 pages, pageIndex 2 gives a position of 0.3: if the reader
	 * is moving backwards, the previous chapter is loaded. From pageIndex 3 (0.4) onward the next
	 * chapter is loaded if no view holds it yet.
	 */
	private void preloadAdjacentChapters()
	{
		final ReflowableControl control = this;
		if(!control.isChapterLoading && control.book != null)
		{
			boolean isLoading = false;
			// Nothing is preloaded while the current chapter's own view is still loading.
			for(int i=0;i<control.webViews.size();i++)
			{
				final ViewState vs = control.webViewInfos.get(i);
				if(vs.index == control.chapterIndex && !vs.loaded)
				{
					isLoading = true;
					break;
				}
			}
			
			if(isLoading == false)
			{
				// Uses pageIndex + 1, so the first page of a 10-page chapter already counts as
				// 0.1.
				double currentPagePosition = (double)(control.pageIndex + 1) / (double)control.numberOfPagesInChapter;
				boolean isGoingPrev = false;
				// A lower position than on the last tick means the reader is paging backwards.
				if(currentPagePosition - control.lastPagePosition < 0)
				{
					isGoingPrev = true;
				}
				
				// The previous chapter is only fetched when moving backwards within the first
				// third, while the next chapter is fetched at any position from one third onward.
				if(currentPagePosition <= 1.0f / 3.0f && isGoingPrev && control.chapterIndex > 0 && control.findWebViewByChapter(control.chapterIndex - 1) == null)
				{
					Platform.runLater(new Runnable() {						
						@Override
						public void run() {
							control.addWeight(control.chapterLoadWeight);
							control.loadChapterBackground(control.chapterIndex - 1);
						}
					});
				}
				
				if( currentPagePosition >= 1.0f / 3.0f && control.chapterIndex < control.book.spine.size() - 1 )  
				{
					final int targetChapterIndex = control.chapterIndex + 1;
					if(control.findWebViewByChapter(targetChapterIndex) == null) 
					{
						Platform.runLater(new Runnable() {						
							@Override
							public void run() {
								control.addWeight(control.chapterLoadWeight);
								control.loadChapterBackground(targetChapterIndex);						
							}
						});
					}							
				}
				
				// Stored on every tick, so the direction compares two ticks 100 ms apart.
				control.lastPagePosition = currentPagePosition;
			}
		}
	}
	
	/**
	 * Adds load for the throttle used by turnPageBack and turnPageForward; it does nothing until
	 * startInit creates weightTimer, and it caps the total at weightMax.
	 */
	private void addWeight(double d)
	{		
		ReflowableControl control = this;		
		if(control.weightTimer == null) return;
		control.weightedLoad = control.weightedLoad + d;
		if(control.weightedLoad > control.weightMax) control.weightedLoad = control.weightMax;		
	}
	
	public void setLicenseKey(String licenseKey2) {
		licenseKey = licenseKey2;
	}
	
	/**
	 * Decides once whether the stored key passes a format check and a set of arithmetic checks;
	 * the answer decides in startInit whether the watermark is shown. The key must be 19
	 * characters with dashes at indexes 4, 9 and 14, and each of the four groups between them must
	 * parse as hexadecimal.
	 */
	public boolean isLicensed()
	{
		if(isLicenseChecked)
		{
			return licenseValid;
		}
		// The flag is set before any check, so even a rejected key is cached and a later
		// setLicenseKey does not change the answer.
		isLicenseChecked = true;
		licenseValid = false;
		ReflowableControl control = this;
		if(control.licenseKey == null) return false;
		if(control.licenseKey.length() != 19)
		{
			return false;
		}
		if(control.licenseKey.charAt(4) != '-') return false;		
		if(control.licenseKey.charAt(9) != '-') return false;
		if(control.licenseKey.charAt(14) != '-') return false;

		String s1 = control.licenseKey.substring(0,4);
		String s2 = control.licenseKey.substring(5,9);
		String s3 = control.licenseKey.substring(10,14);
		String s4 = control.licenseKey.substring(15,19);
		
		int i1 = convertToInt(s1);
		int i2 = convertToInt(s2);
		int i3 = convertToInt(s3);
		int i4 = convertToInt(s4);
		
		// convertToInt returns -1 for a group that is not hexadecimal.
		if(i1 == -1 || i2 == -1   || i3 == -1 || i4 == -1)
		{
			return false;
		}
		
		// Each group is reduced by its own modulus and compared with a fixed condition; the second
		// group is compared against Setting.getVersion().
		int mod = 1277;
		i1 = i1 % mod;
		if(i1 != 2)
		{
			return false;
		}
		
		mod = 2087;
		i2 = i2 % mod;
		if(i2 == 3)
		{
			i2 = 700;
		}
		int version = Setting.getVersion();
		int diff = version - i2;
		if(diff > 100)
		{
			return false;
		}
		
		mod = 2837;
		i3 = i3 % mod;
		if(i3 != 0)
		{
			return false;
		}

		mod = 3323;
		i4 = i4 % mod;
		if(i4 > 5)
		{
			return false;							
		}
		
		licenseValid=true;
		return licenseValid;
	}
	
	/**
	 * Parses a hexadecimal string and returns -1 when it is not one.
	 */
	public int convertToInt(String hexString)
	{
		int g = -1;
		try {
			g = Integer.parseInt(hexString, 16);
		}catch(NumberFormatException e1)
		{
			
		}
		return g;
	}
	

	///////////////////////////////////////////////////////////////////////////////
	// editing functions
	///////////////////////////////////////////////////////////////////////////////
	public boolean isVerticalWriting()
	{
		return book.isVerticalWriting;
	}
	
	/**
	 * Turns a view x coordinate into the web content's x; for right-to-left books in horizontal
	 * writing it adds three times pageFactor, so with pageFactor 400 a click at x 100 becomes
	 * 1300. toViewValueX undoes this shift.
	 */
	public double toWebValueX(double viewx)
	{
		double x= viewx;
		if(isRTL() && !isVerticalWriting())
		{		
			x = x + pageFactor*3;
		}
		return x;
	}
	
	/**
	 * The y axis needs no change, so both y conversions return the value as given.
	 */
	public double toWebValueY(double viewy)
	{
		double y = viewy;
		return y;
	}
	
	public double toViewValueX(double webx)
	{
		double x=webx;
		if(isRTL()&& !isVerticalWriting())
		{	
			x = x - pageFactor*3;
		}
		return x;
	}
	
	public double toViewValueY(double weby)
	{
		double y= weby;
		return y;
	}

	/**
	 * Unlike the change methods further down, these setters only store the value and never trigger
	 * a reload.
	 */
	public void setHorizontalGapRatio(double hgr)
	{
		horizontalGapRatio = hgr;
	}
	public void setVerticalGapRatio(double vgr)
	{
		verticalGapRatio = vgr;
	}
	
	public void setFontName(String fontName)
	{
		this.fontName = fontName;
	}
	public void setFontSize(int fs)
	{
		fontSize = fs;
	}
	
	public void setLineSpacing(int ls)
	{
		lineSpacing = ls;
	}
	
	public void setFont(String fontName,int fs)
	{
		this.fontName = fontName;
		fontSize = fs;
	}
	
	public void setBackgroundImage(Image bg,Rectangle2D backgroundRectForImage,Rectangle2D contentRectForImage)
	{
		
	}
	
	public void setContentRect(Rectangle2D backgroundRectForImage,Rectangle2D contentRectForImage)
	{
		
	}
	
	public boolean isRTL()
	{
		boolean v = book.isRTL;
		return v;
	}
	
	/**
	 * Two pages side by side only in landscape, where width is greater than height, and only when
	 * double paging for landscape is enabled.
	 */
	public boolean isDoublePaged()
	{
		if(isPortrait()) return false;
		if(!isDoublePagedForLandscape) return false;
		
		return true;
	}
	
	public void setDoublePagedForLandscape(boolean b)
	{
		isDoublePagedForLandscape = b;
	}

	
	public void setBackgroundColor(Color c)
	{
		changeBackgroundColor(c);
	}
	
	/**
	 * The change methods store the value and relayout through reload, but only after a chapter has
	 * finished loading once (isLoaded).
	 */
	public void changeFontName(String fontName)
	{
		this.fontName = fontName;
		if(isLoaded)
		{
			reload();			
		}
	}
	public void changeFontSize(int fontSize)
	{
		this.fontSize = fontSize;
		if(isLoaded)
		{
			reload();
		}
	}
	
	public void changeFont(String fontName,int fontSize)
	{
		this.fontName = fontName;
		this.fontSize = fontSize;
		if(isLoaded)
		{
			reload();			
		}
	}
	
	public void changeFont(String fontName, int fontSize,int lineSpacing) {
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.lineSpacing = lineSpacing;
		if(isLoaded)
		{
			reload();			
		}
	}
	
	public void changeLineSpacing(int ls)
	{
		lineSpacing = ls;
		if(isLoaded)
		{
			reload();
		}
	}

	/**
	 * Adds the content pane's offset, turning content coordinates into coordinates of this control
	 * for listener callbacks.
	 */
	double toViewLayoutX(double x) {
		return contentPane.getLayoutX() + x;
	}
	
	double toViewLayoutY(double y) {
		return contentPane.getLayoutY() + y;
	}
	
	/**
	 * Returns the first highlight on the current page whose rectangle contains the point, wrapped
	 * in a one-item Highlights, or null when nothing is hit.
	 */
	private Highlights findHighlightAtPoint(Point2D pt)
	{
		Highlights hs = new Highlights();
		for(int i=0;i<highlightRects.rects.size();i++)
		{
			PageBounds b = highlightRects.get(i);
			if(b.pageIndex == pageIndex)
			{
				if(b.highlight != null)
				{
					if(b.toRectangle().contains(pt.getX(),pt.getY()))
					{
						hs.addHighlight(b.highlight);
						return hs;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects the rectangles of the given highlight that lie on the current page, in the order
	 * stored in highlightRects.
	 */
	private RectList findRectsForHighlight(Highlight h)
	{
		RectList rs = new RectList(this);
		for(int i=0;i<highlightRects.rects.size();i++)
		{
			PageBounds b = highlightRects.get(i);
			if(b.highlight.equals(h) && b.pageIndex == pageIndex)
			{
				rs.add(b);
			}
		}
		return rs;
	}
	
	private static boolean isNonEmpty(String s)
	{
		if(s == null || s.isEmpty()) return false;
		return true;
	}
	private static boolean isEmptyString(String s)
	{
		if(s == null || s.isEmpty())
			return true;
		return false;
	}
	
	// escapes a value that is placed inside a single-quoted JavaScript string
	private static String escapeJsString(String s)
	{
		if(s == null) return null;
		// Backslashes are doubled first so that the backslashes added for quotes are not doubled
		// again; it's → it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Asks the page script for the rectangles covering a node and offset range and parses its
	 * string into a RectList. The end offset is sent reduced by one, so a range ending at offset
	 * 12 asks for 11. Returns null when the script gives back nothing.
	 */
	private RectList getRectsForRange(int startIndex,int startEnd,int endIndex,int endOffset,boolean iQuad) {
		
		String returnValue = executeScript(String.format("getRects(%d,%d,%d,%d)", 
				startIndex,
				startEnd,
				endIndex,
				endOffset - 1
				));
		if(returnValue == null || returnValue.isEmpty())
		{
			return null;
		}
		
		RectList rs = new RectList(returnValue,this,iQuad);
		
		return rs;		
	}
	
	// rects are always requested without quads, whatever iQuad says
	private RectList getRectsForHighlight(Highlight h,boolean iQuad)
	{
		// The iQuad argument is not used; rectangles are always requested without quads.
		if(h == null) return null;

		return getRectsForRange(h.startIndex, h.startOffset, h.endIndex, h.endOffset,false);
	}
	
	/**
	 * Clears the web selection and also forgets the stored selection text so that the next drag
	 * starts a new selection.
	 */
	public void clearSelection() {
		
		deselect();
		selectedText = null;
		isSelecting = false;
	}

	/**
	 * Follows a link reported by the page. The URL is read between "href=" and "&time". Links
	 * starting with "http" only go to onLinkClicked, and others are reported as well before being
	 * followed. A "#" link moves within the chapter, a link to a spine chapter goes to that
	 * chapter and fragment, and a link to a non-linear spine item goes to
	 * onLinkForLinearNoClicked.
	 */
	private void handleLinkUrl(String hReference) {
		String value = substringBetween(hReference, "href=", "&time");
		String hash = null;
		
		// Everything after the first '#' is the fragment id used to find the target page.
		int i3 = value.indexOf('#');
		
		if(i3 != -1)
		{
			hash = value.substring(i3 + 1, value.length());
		}
		
		final String link = value;
		
		// The click listener can veto the link before anything is reported or followed.
		if((clickListener != null) && clickListener.ignoreLink(toViewLayoutX(pressedWebX),toViewLayoutY(pressedWebY),link))				
		{
			return;
		}
		
		if(value.startsWith("http"))
		{
			if(clickListener != null)
			{
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						int page = -1;
						clickListener.onLinkClicked(toViewLayoutX(pressedWebX), toViewLayoutY(pressedWebY), link, page);
					}
				});
			}
			return;
		}
		
		// The click is reported even though the link is followed here; the page passed is always
		// -1.
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				int page = -1;
				if(clickListener != null)
				{
					clickListener.onLinkClicked(toViewLayoutX(pressedWebX), toViewLayoutY(pressedWebY), link, page);
				}
			}
		});
		if(value.startsWith("#"))
		{
			gotoPageByPageIndex(getPageIndexById(hash));
			return;
		}
		
		int targetChapterIndex = -1;

		{							
			// Matches on the last path segment. Example: link "Text/ch02.xhtml#s1" and spine href
			// "Text/ch02.xhtml" give lastLinearName "ch02.xhtml", which the link contains and
			// which "ch02.xhtml#s1" starts with, so that spine index is chosen.
			ReflowableControl c = ReflowableControl.this;
			String final_path = urlDecode(value);
			String[] subs1 = final_path.split("/");
			String lastName = subs1[subs1.length-1];
			for(int i=0;i<c.book.spine.size();i++)
			{
				ItemRef ref1 = c.book.spine.get(i);
				String ref1Path =	urlDecode(ref1.href);
				String[] subs2 = ref1Path.split("/");
				String lastLinearName = subs2[subs2.length-1];
				
				if(final_path.contains(lastLinearName))							
				{		
					if(lastName.startsWith(lastLinearName))
					{ 
						targetChapterIndex = i;						
						break;
					}
				}
			}
		}	
		
		if(targetChapterIndex != -1)
		{
			// In the current chapter the page is resolved at once; for another chapter the
			// fragment becomes pendingHashLocation and is resolved after the load.
			if( (targetChapterIndex == chapterIndex)  )
			{
				int pageIndex = getPageIndexById(hash);
				gotoPageByPageIndex(pageIndex);
			}
			else
			{
				final NavPoint navPoint = new NavPoint();
				navPoint.chapterIndex = targetChapterIndex;
				navPoint.hashLocation = hash;
				gotoPageByNavPoint(navPoint);
			}
			return;
		}
		
		
		ItemRef itemRef = null;
		
		{							
			ReflowableControl c = this;
			
			String pathOfLink = urlDecode(value);

			// Non-linear items match loosely: the link may contain the item's path or the item's
			// path may contain the link.
			for(int i=0;i<c.book.spineForLinearNo.size();i++)
			{
				ItemRef ref1 = c.book.spineForLinearNo.get(i);
				String href1 = ref1.href;
				href1 = urlDecode(href1);
				
				if( pathOfLink.contains(href1) ||  href1.contains(pathOfLink))
				{
					itemRef = ref1;
					break;
				}
			}
		}	
		
		if(itemRef != null)
		{
			boolean usePage = false;
			
			// The fragment is appended only when the item path has none of its own and the link
			// had one.
			if(itemRef.fullPath.contains("#")  || hash == null || hash.isEmpty() )
			{
				usePage = true;
			}
			
			if(usePage)
			{
				linearLinkPath = itemRef.fullPath;
			}
			else
			{
				linearLinkPath = itemRef.fullPath + "#" + hash;
			}						
			
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					if(clickListener != null)
					{
						clickListener.onLinkForLinearNoClicked(toViewLayoutX(pressedWebX), 
								toViewLayoutY(pressedWebY), linearLinkPath);
					}
				}
			});
		}
	}
	
	/**
	 * Builds one page view: a transparent background so backgroundPane's colour shows through, no
	 * context menu, grey font smoothing, and a DocListener on its document property.
	 */
	@SuppressWarnings("restriction")
	private static WebView createWebView() {
		WebView m = new WebView();
		m.setStyle("-fx-background-color: "  + "transparent"  +";");
		m.setZoom(1);
		m.setCache(false);
		m.setFontSmoothingType(FontSmoothingType.GRAY);
		m.setContextMenuEnabled(false);
		m.getEngine().documentProperty().addListener(new DocListener(m));
		return m;
	}
	
	/**
	 * Given to LocalServer in startInit; it answers requests for built-in content.
	 */
	final class ConnectionHandler implements ConnectionListener{

		private ReflowableControl owner;
		ConnectionHandler()
		{
			owner = ReflowableControl.this;
		}
		@Override
		public void connectionRequested(String cmd) {
			
		}

		@Override
		public String getBuiltInContent(String path) {
			String ret = "";

			// For a path naming the built-in stylesheet it returns the script listener's style for
			// the control's chapterIndex at the time of the request; all other paths get an empty
			// string.
			if(path.contains("skyepub.css"))
				if(owner.scriptListener != null)
				{
					String c = owner.scriptListener.getStyleForChapter(owner.chapterIndex);
					if(c != null && !c.isEmpty())
					{
						ret = c;
					}
				}
				
			return ret;
		}
	}
	
	/**
	 * Fills the pool of webViewCount views. Each view drops scroll events, runs postProcessWebView
	 * when a load succeeds, passes its alerts to handleWebViewEvent, and passes mouse events to
	 * the selection and click handlers. Views are sized to contentPane and start as free, unloaded
	 * ViewStates.
	 */
	private void createWebViewPool() {
		
		for(int i=0;i<webViewCount;i++)
		{
			final WebView w = createWebView();		
			w.setOnScroll(new EventHandler<ScrollEvent>() {				
				@Override
				public void handle(ScrollEvent event) {
					// Consuming the scroll keeps the web content from scrolling; pages change only
					// through movePage.
					event.consume();
				}
			});
			w.getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
		        @Override 
		        public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
		            // Scripts can only be injected once the document has loaded, so
		            // postProcessWebView waits for SUCCEEDED.
		            if (newState == Worker.State.SUCCEEDED) {
		            	postProcessWebView(w);
		            }
		        }
		    });
			// The page scripts report back through alert strings beginning with "systemevent:".
			w.getEngine().setOnAlert(new EventHandler<WebEvent<String>>()
    		{
    			@Override
    			public void handle(final WebEvent<String> we) {
    				ReflowableControl.this.handleWebViewEvent(w, we);
    			}
    		});
			// Location changes are only logged, marking those that contain "systemevent".
			w.getEngine().locationProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
				{
					final String url = newValue;
					if(!url.contains("systemevent"))
					{
						System.out.println("normal url " + url);
						return;
					}					
					
					System.out.println("system url " + url);
				}
		    });

			w.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					handleMouseClicked(event);
				}
			});
			w.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					handleMouseState(MouseState.Pressed);
				}
			});
			w.setOnMouseReleased(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					handleMouseState(MouseState.Released);
				}
			});
			w.setOnMouseDragged(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					handleMouseState(MouseState.Dragged);
				}
			});			
			// Every view has contentPane's size, which resizeWebView also sends to the script as
			// the layout size.
			w.prefWidthProperty().bind( contentPane.widthProperty() );
			w.prefHeightProperty().bind( contentPane.heightProperty() );
			webViewStack.getChildren().add(w);
			
			// The view and its ViewState must be added at the same index, because the lookups pair
			// the two lists by position.
			ViewState info = new ViewState(w);
			webViews.add(w);
			webViewInfos.add(info);
		}
	}
	
	/**
	 * Handles a click in a page. The click is tested first against highlight rectangles, then
	 * against note icons, and only then does the element information from getNodeInformation
	 * dispatch video, audio, iframe, image, link and plain click callbacks, all on the FX thread.
	 * The info string is read key by key: name, source, mediaSource, hReference, hasVideo and
	 * hasFrame.
	 */
	private void handleMouseClicked(MouseEvent event)
	{
		final ReflowableControl control = this;
		control.mouseX = event.getX();
		control.mouseY = event.getY();
		
		// Stored in web coordinates, because highlight rectangles come from the page script in its
		// own coordinates.
		control.webMouseX = toWebValueX(control.mouseX);
		control.webMouseY = toWebValueY(control.mouseY);
		
		pressedWebX = control.webMouseX;
		pressedWebY = control.webMouseY;
		
		// The element under the point is queried before the highlight tests, even when a highlight
		// hit later ends the method.
		final String script = String.format("getNodeInformation(%f,%f)", control.webMouseX,control.webMouseY);				
		final String result = executeScript(script);

		final Highlights hs = findHighlightAtPoint(new Point2D(pressedWebX,pressedWebY));
		// A highlight hit ends the handling even when no rectangles are found on this page.
		if(hs != null && hs.getSize() != 0)
		{
			final Highlight h = hs.getHighlight(0);								
			final RectList rs = findRectsForHighlight(h);
			if(rs.rects.size() != 0)
			{										
				// The first and last rectangles give the top-left and bottom-right bounds passed
				// to onHighlightHit.
				final PageBounds topLeftBound = rs.get(0);							
				final PageBounds bottomRightBound = rs.get(rs.rects.size() - 1);
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						if(highlightListener != null)
						{
							highlightListener.onHighlightHit(h, toViewLayoutX(pressedWebX), toViewLayoutY(pressedWebY), topLeftBound.toRectangle(), bottomRightBound.toRectangle());
						}
					}
				});									
			}
			return;
		}
		
		// Note icons are tested with view coordinates, not the web coordinates used for
		// highlights.
		final Highlight noteHighlight = findNoteIconAt(control.mouseX, control.mouseY);
		if(noteHighlight != null)
		{
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					if(highlightListener != null)
					{
						highlightListener.onNoteIconHit(noteHighlight, pressedWebX, pressedWebY);
					}
				}
			});
			
			return;
		}

		try 
		{
			// Without element information, or without a click listener, no callback is made.
			if(result == null || result.isEmpty())
				return;

			String name = substringBetween(result, "name=", "&source");
			final String source = substringBetween(result, "source=", "&mediaSource");
			final String mediaSource = substringBetween(result,"mediaSource=","&hReference");
			String hReference = substringBetween(result,"hReference=", "&hasVideo" );
			String hasVideo = substringBetween(result, "hasVideo=", "&hasFrame");
			String hasFrame = substringBetween(result, "hasFrame=", "&end");												
			
			// Only the literal "true" sets either flag.
			boolean b1 = false;
			if(hasVideo != null && !hasVideo.isEmpty())
				b1 = hasVideo.equalsIgnoreCase("true");					
			
			boolean b2 = false;
			if(hasFrame != null && !hasFrame.isEmpty())
				b2 = hasFrame.equalsIgnoreCase("true");

			if(name == null || name.isEmpty())
				return;
			
			if(name != null)
				name = name.toLowerCase();
			
			if( control.clickListener == null)
				return;
			
			boolean receivedMediaContentItem = false;
			boolean video = false;
			boolean audio = false;
				
			if(name.toLowerCase().contains("video"))
				video = true;
			
			if(name.toLowerCase().contains("audio"))
				audio=true;

			if(name.toLowerCase().contains("video") || name.toLowerCase().contains("audio") || name.toLowerCase().contains("iframe"))
			{
				// A video element is reported only when the script says the node has a video.
				if(name.toLowerCase().contains("video") && b1)
				{
					Platform.runLater(new Runnable() {
						
						@Override
						public void run() 
						{
							control.clickListener.onVideoClicked(toViewLayoutX(pressedWebX), toViewLayoutY(pressedWebY), mediaSource);
						}
					});
					
					boolean blocked = false;
					String target = "video";
					if(target.isEmpty())
					{
						blocked = false;
					}
					else if(target.toLowerCase().contains("iframe"))
					{
						if(!control.allowIframe)
						{
							blocked = true;
						}
					}
					else if(target.toLowerCase().contains("video"))
					{
						if(!control.allowVideo)
						{
							blocked = true;
						}
					}
					else if(target.toLowerCase().contains("audio"))
					{
						if(!control.allowAudio)
						{
							blocked = true;
						}
					}
				}
					
				// Audio and iframe elements are reported without any extra check.
				if(name.toLowerCase().contains("audio"))
				{
					Platform.runLater(new Runnable() {
						
						@Override
						public void run() {
							control.clickListener.onAudioClicked(toViewLayoutX(pressedWebX), toViewLayoutY(pressedWebY), mediaSource);											
						}
					});									
				}

				if(name.toLowerCase().contains("iframe"))
				{
					Platform.runLater(new Runnable() {
						
						@Override
						public void run() {
							control.clickListener.onIFrameClicked(toViewLayoutX(pressedWebX), toViewLayoutY(pressedWebY), source);											
						}
					});									
				}
			}
			
			// An img element with a non-empty source counts as a media item, which suppresses the
			// plain onClick.
			if(source != null && !source.isEmpty() && name.contains("img"))
			{
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						control.clickListener.onImageClicked(toViewLayoutX(pressedWebX), toViewLayoutY(pressedWebY), source);
					}
				});
				receivedMediaContentItem = true;
			}
			
			String href = hReference;
					
			// The script reports "undefined" when the node has no link.
			if(href != null && !href.isEmpty() && !href.equalsIgnoreCase("undefined"))
			{
				control.handleLinkUrl(href);
			}
			
			// Any href that is not a footnote call ends here, with a plain onClick when no media
			// was hit.
			if(href == null || !href.contains("showFootnote"))
			{
				if(!receivedMediaContentItem && !audio && !video)
				{
					Platform.runLater(new Runnable()
					{
						@Override
						public void run() {
							control.clickListener.onClick(toViewLayoutX(pressedWebX), toViewLayoutY(pressedWebY));
						}
					});
				}
				return;
			}
			
			// For footnote links the word "javascript" is removed and the remaining href text runs
			// as a script in the active view.
			String v = href.replace("javascript","");
			ReflowableControl.runScript(control.activeWebView, v);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Tracks a mouse text selection from press, drag and release events and the browser's current
	 * selection. A press over an existing selection cancels it. The first drag that yields text
	 * starts a selection, later drags report changes, and a release with text ends it and rebuilds
	 * currentHighlight and its rectangles.
	 */
	private void handleMouseState(MouseState state)
	{
		final ReflowableControl control = this;
		final String selection = getSelectedText();
		// Pressing while text is selected clears the stored state and reports selectionCancelled.
		if(state == MouseState.Pressed && isNonEmpty(selection))				
		{
			if(control.selectionListener != null)
				control.selectionListener.selectionCancelled();
			control.selectedText = null;
			control.isSelecting = false;
			return;
		}
		
		if(state == MouseState.Dragged)
		{
			// Empty stored text plus a live selection means the selection has just begun.
			if(isEmptyString(control.selectedText) && isNonEmpty(selection))
			{
				control.selectedText = selection;
				if(!control.isSelecting)
				{
					System.out.println("selection Started");
					if(selectionListener != null)
					{
						// Highlight and bounds are built only when a selection listener exists, so
						// currentHighlight may stay from an earlier selection otherwise.
						control.currentHighlight = createSelectionHighlight();							
						control.currentHighlightRects = getRectsForHighlight(control.currentHighlight,false);
						PageBounds leftTopBounds,rightBottomBounds;							
						leftTopBounds = control.currentHighlightRects.get(0);
						rightBottomBounds = control.currentHighlightRects.get(control.currentHighlightRects.rects.size()-1);
						
						control.selectionListener.selectionStarted(control.currentHighlight,leftTopBounds.toRectangle(),rightBottomBounds.toRectangle());
					}
				}
				control.isSelecting = true;
				return;
			}
			else if(isNonEmpty(control.selectedText) && isNonEmpty(selection))
			{
				// The comparison ignores case, so a change that only alters letter case is not
				// reported.
				if(!control.selectedText.equalsIgnoreCase(selection))
				{
					if(selectionListener!=null)
						selectionListener.selectionChanged(null,Rectangle2D.EMPTY,Rectangle2D.EMPTY);
				}
				control.selectedText = selection;
				control.isSelecting = true;
				return;
			}
		}
		
		// A release builds the highlight whether or not a listener exists, so
		// markSelectionHighlight can use it afterwards.
		if(state == MouseState.Released && isNonEmpty(selection))
		{
			control.selectedText = selection;
			control.isSelecting = false;
			control.currentHighlight = createSelectionHighlight();
			control.currentHighlightRects = getRectsForHighlight(control.currentHighlight,false);

			PageBounds leftTopBounds,rightBottomBounds;							
			leftTopBounds = control.currentHighlightRects.get(0);
			rightBottomBounds = control.currentHighlightRects.get(control.currentHighlightRects.rects.size()-1);
			if(selectionListener != null)
			{
				control.selectionListener.selectionEnded(control.currentHighlight,leftTopBounds.toRectangle(),rightBottomBounds.toRectangle());							
			}
		}
	}
	
	/**
	 * Returns the view holding the chapter, or null. loadChapter and loadChapterBackground both
	 * look before assigning a chapter, so a chapter is held by at most one view.
	 */
	private WebView findWebViewByChapter(int chapterIndex)
	{
		for(int i=0;i<webViewCount;i++)
		{
			ViewState v = webViewInfos.get(i);
			if(v.index == chapterIndex)
			{
				return webViews.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Linear search of the webViewCount pool entries; returns null when the view is not part of
	 * the pool, as for mainWebView and hiddenWebView.
	 */
	private ViewState findWebViewInfo(WebView targetView)
	{
		for(int i=0;i<webViewCount;i++)
		{
			ViewState info = webViewInfos.get(i);
			if(info.view == targetView)
			{
				return info;
			}
		}
		return null;
	}
	
	/**
	 * Unlike findWebViewByChapter this returns the ViewState itself, whose loaded flag
	 * checkChapterLoaded needs.
	 */
	private ViewState findWebViewInfoByChapter(int chapterIndex) 
	{
		for(int i=0;i<webViewCount;i++)
		{
			ViewState info = webViewInfos.get(i);
			if(info.index == chapterIndex)
			{
				return info;
			}			
		}
		return null;
	}
	
	public void setCustomDrawHighlight(boolean b)
	{
		isCustomDrawHighlight = b;
	}
	
	/**
	 * Builds the layers in paint order: webViewStack with all views, then an opaque backgroundPane
	 * that hides them, then contentPane holding the highlight drawer, the watermark and
	 * highlightRectsLayer, and finally the two page-turn buttons. Only the view moved into
	 * highlightRectsLayer is visible, which is why the pooled views can load unseen.
	 */
	@SuppressWarnings("restriction")
	public ReflowableControl()
	{
		final ReflowableControl c = this;
		
		// Any size change lays the controls out again, which also schedules a delayed reload after
		// the first chapter has loaded.
		c.widthProperty().addListener(new ChangeListener<Number>() {
	        @Override 
	        public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
	        	c.layoutControls();
	        }
		});
		
		c.heightProperty().addListener(new ChangeListener<Number>() {
	        @Override 
	        public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
	        	c.layoutControls();
	        }
		});
		
		c.contentPane = new Pane();
		c.contentPane.setStyle("-fx-background-color: "  + "transparent"  +";");
		
		c.webViewStack = new StackPane();		
		c.webViewStack.setStyle("-fx-background-color: "  + "transparent"  +";");
		c.webViewStack.prefWidthProperty().bind( c.contentPane.widthProperty()  );
		c.webViewStack.prefHeightProperty().bind( c.contentPane.heightProperty()  );
		// Added first, so every view in the stack is painted below backgroundPane.
		c.getChildren().add(c.webViewStack);
		
		c.backgroundPane = new Pane();
		c.backgroundPane.prefWidthProperty().bind( c.widthProperty()  );
		c.backgroundPane.prefHeightProperty().bind( c.heightProperty()  );
		c.backgroundPane.setStyle("-fx-background-color: "  + "white"  +";");
		// White until changeBackgroundColor replaces its style.
		c.getChildren().add(c.backgroundPane);
		
		c.getChildren().add(c.contentPane);
		
		// Added before highlightRectsLayer, so highlights are drawn below the transparent active
		// web view.
		c.highlightRectsDrawer = new HighlightPane(c,false);
		c.highlightRectsDrawer.setStyle("-fx-background-color: "  + "transparent"  +";");
		c.highlightRectsDrawer.prefWidthProperty().bind( c.contentPane.widthProperty()  );
		c.highlightRectsDrawer.prefHeightProperty().bind( c.contentPane.heightProperty()  );
		c.contentPane.getChildren().add(c.highlightRectsDrawer);
		
		// Starts off-screen and transparent; startInit removes it or fills it light grey depending
		// on isLicensed.
		c.watermarkText = new Text(-100,-100,"SkyEpub SDK");
		Font f1 = Font.font("Arial", 70);
		c.watermarkText.setFont(f1);
		c.watermarkText.setFill(Color.TRANSPARENT);				
		c.contentPane.getChildren().add(c.watermarkText);
		
		c.highlightRectsLayer = new Pane();
		c.highlightRectsLayer.setLayoutX(0);			
		c.highlightRectsLayer.setLayoutY(0);
		c.highlightRectsLayer.setStyle("-fx-background-color: "  + "transparent"  +";");
		c.highlightRectsLayer.prefWidthProperty().bind( c.contentPane.widthProperty()  );
		c.highlightRectsLayer.prefHeightProperty().bind( c.contentPane.heightProperty()  );
		c.contentPane.getChildren().add(c.highlightRectsLayer);
		
		// Debug actions: D1 marks the current selection with colour 10 and no note, D2 does
		// nothing and D3 reloads.
		debugButton01.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				c.markSelectionHighlight(10,"");
			}
		});
		
		debugButton02.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				
			}
		});
		
		debugButton03.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {				
				c.reload();
			}
		});
		
		c.toLeftButton.setStyle("-fx-background-color: "  + "transparent"  +";");
		c.toRightButton.setStyle("-fx-background-color: "  + "transparent"  +";");
		
		// Added last, so the edge buttons lie on top of the content and receive clicks there.
		c.getChildren().add(c.toLeftButton);
		c.getChildren().add(c.toRightButton);
		
		c.toLeftButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				c.gotoLeft();	
			}		
		});
		
		c.toRightButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				c.gotoRight();
			}
		});
		
		// The faint tint only appears on hover while the button is not focused.
		c.toLeftButton.setOnMouseEntered(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				if(!c.toLeftButton.isFocused())
				{
					c.toLeftButton.setStyle("-fx-background-color: "  + "#20000000"  +";");
				}
				else
				{
					c.toLeftButton.setStyle("-fx-background-color: "  + "transparent"  +";");
				}
			}
		});
		c.toLeftButton.setOnMouseExited(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				c.toLeftButton.setStyle("-fx-background-color: "  + "transparent"  +";");
			}
		});
		
		c.toRightButton.setOnMouseEntered(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				if(!c.toRightButton.isFocused())
				{
					c.toRightButton.setStyle("-fx-background-color: "  + "#20000000"  +";");
				}
				else
				{
					c.toRightButton.setStyle("-fx-background-color: "  + "transparent"  +";");
				}						
			}
		});
		c.toRightButton.setOnMouseExited(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				c.toRightButton.setStyle("-fx-background-color: "  + "transparent"  +";");						
			}
		});
		
		// Arrow keys turn pages; gotoLeft and gotoRight follow screen direction, and the turn
		// methods handle right-to-left books.
		c.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if( event.getCode() ==  KeyCode.LEFT)
				{
					c.gotoLeft();
				}

				if( event.getCode() ==  KeyCode.RIGHT)
				{
					c.gotoRight();
				}
			}
		});
		
		// The search view is laid out by setupMainWebView after each load; its pagingEnd alert
		// drives the search chain.
		c.mainWebView = createWebView();
		
		c.mainWebView.getEngine().getLoadWorker().stateProperty().addListener(
		        new ChangeListener<Worker.State>() {
		            @Override
		            public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
		                if (newState == Worker.State.SUCCEEDED) {
		                    c.setupMainWebView();
		                }
		            }
		        });
		
		c.mainWebView.getEngine().setOnAlert(new EventHandler<WebEvent<String>>()
		{
			@Override
			public void handle(final WebEvent<String> we) {			
				c.handleSearchPagingEvent(we);
			}
		});

		c.mainWebView.prefWidthProperty().bind(contentPane.widthProperty());
		c.mainWebView.prefHeightProperty().bind(contentPane.heightProperty());
		
		c.webViewStack.getChildren().add(c.mainWebView);
		
		// The paging view is laid out by setupHiddenWebView; its pagingEnd alert reports one
		// chapter's page count.
		c.hiddenWebView = createWebView();

		c.hiddenWebView.getEngine().getLoadWorker().stateProperty().addListener(
		        new ChangeListener<Worker.State>() {
		            @Override
		            public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
		                if (newState == Worker.State.SUCCEEDED) {
		                    c.setupHiddenWebView();
		                }
		            }
		        });
		
		c.hiddenWebView.getEngine().setOnAlert(new EventHandler<WebEvent<String>>()
		{
			@Override
			public void handle(final WebEvent<String> we) {			
				c.handleLinearPagingEvent(we);		
			}
		});
		
		c.hiddenWebView.prefWidthProperty().bind(contentPane.widthProperty());
		c.hiddenWebView.prefHeightProperty().bind(contentPane.heightProperty());		
		c.webViewStack.getChildren().add(c.hiddenWebView);	
		
		// Created last because each pooled view binds to contentPane and is added to webViewStack,
		// which must exist by then.
		c.createWebViewPool();
	}

	public void changeBackgroundColor(Color color)
	{
		// colorToHexString keeps only the RGB channels, so any transparency in the colour is
		// dropped.
		String s = colorToHexString(color);
		backgroundPane.setStyle("-fx-background-color:#" + s);
	}
	
	/**
	 * Places contentPane over the middle 90% of the control and the page-turn buttons at the
	 * edges. Example: a preferred size of 1000 x 800 gives a content pane at (50, 40) of size 900
	 * x 720. A running paging job is stopped, because counts made at the old size no longer apply.
	 */
	private void layoutControls()
	{
		final ReflowableControl control = this;
		double width = control.getPrefWidth();
		double height = control.getPrefHeight();
		
		// the content area always takes 90% of the control, centered
		double contentRatio = 0.9;
		
		double gw = width*(1 - contentRatio);
		double gh = height*(1 - contentRatio);
		
		double contentWidth = width*contentRatio;
		double contentHeight = height*contentRatio;
		
		// The margin is split evenly, half on each side.
		Rectangle2D rect = new Rectangle2D(gw*0.5,gh*0.5,contentWidth,contentHeight);
		
		contentPane.setLayoutX((int) rect.getMinX());
		contentPane.setLayoutY((int) rect.getMinY());	
		contentPane.setPrefWidth((int) rect.getWidth());
		contentPane.setPrefHeight((int) rect.getHeight());	
		
		System.out.println("minX " + rect.getMinX()  + " minY " + rect.getMinY() + " width " + rect.getWidth()  + " height " + rect.getHeight());
		
		// The buttons and the watermark use the actual size, while contentPane used the preferred
		// size.
		width = control.getWidth();
		height = control.getHeight();
		
		double bw1 = buttonWidth;
		
		toLeftButton.setPrefWidth(bw1);
		toLeftButton.setPrefHeight(height);
		toLeftButton.setLayoutX(0);
		toLeftButton.setLayoutY(0);
		
		toRightButton.setPrefWidth(bw1);
		toRightButton.setPrefHeight(height);
		// The right button sits 3 px in from the right edge.
		toRightButton.setLayoutX(width - bw1 - 3);
		toRightButton.setLayoutY(0);
		
		debugButton01.setPrefSize(45, 20);
		debugButton01.setLayoutX(400);
		debugButton01.setText("D1");

		debugButton02.setPrefSize(45, 20);
		debugButton02.setLayoutX(400+50);
		debugButton02.setText("D2");
		
		debugButton03.setPrefSize(45, 20);
		debugButton03.setLayoutX(400+50+50);
		debugButton03.setText("D3");

		watermarkText.setLayoutX(width/2 - 150);
		watermarkText.setLayoutY(height/2+65);
		
		if(isPaging)
		{
			stopPagingTask();
		}
		
		// After the first load, a resize is followed by one reload a second later; each new resize
		// cancels the pending one.
		if(!isInitialLoad)
		{
			if(reloadTimer != null)
			{
				reloadTimer.cancel();
			}
			reloadTimer=null;
			reloadTimer = new Timer();
			ReloadTask reloadTask = new ReloadTask();
			reloadTimer.schedule(reloadTask, 1000);
		}
	}

	final class ReloadTask extends TimerTask
	{
		@Override
		public void run() {
			// reload touches web views and the scene, so it is posted to the FX thread.
			Platform.runLater(new Runnable() 
			{		
				@Override
				public void run() {
					reload();
					cancelReloadTimer();
				}
			});			
		}		
	}
	
	/**
	 * Cancels and drops the reload timer; layoutControls creates a new one on the next resize.
	 */
	private void cancelReloadTimer()
	{
		if(reloadTimer != null)
		{
			reloadTimer.cancel();
		}
		reloadTimer = null;

		Platform.runLater(new Runnable() {						
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * Shuts the control down: stops all timers and the local server. The pooled views are left as
	 * they are.
	 */
	public void destory() {
		
		serverPort0 = -1;		
		
		if(actionTimer != null) actionTimer.cancel();
		if(weightTimer != null) weightTimer.cancel();
		if(pagingTimer != null) pagingTimer.cancel();
		cancelReloadTimer();
		
		if(server != null)
		{
			server.stop();
			server = null;
		}
	}

	/**
	 * The start position must be set before startInit, which reads startMode and the matching
	 * value once.
	 */
	public void setStartPositionInBook(double pagePositionInBook) {
		this.startPositionInBook  = pagePositionInBook;
		this.startMode = 0;
	}
	
	public void setStartPosition(double value)
	{
		this.startPositionInBook  = value;
		this.startMode = 0;
	}
	
	public void setStartPosition(NavPoint navPoint)
	{
		this.startNavPoint = navPoint;
		this.startMode  = 1;
	}
	
	public void setStartPosition(int chapterIndex, String hashLocation)
	{
		final NavPoint navPoint = new NavPoint(); 
		navPoint.chapterIndex = chapterIndex;
		navPoint.hashLocation = hashLocation;
		this.startNavPoint = navPoint;
		this.startMode  = 1;		
	}

	public void setPageMovedListener(PageMovedListener pageMovedListener)
	{
		this.pageMovedListener = pageMovedListener;
	}
	
	public void setSelectionListener(SelectionListener listener)
	{
		selectionListener = listener;
	}
	
	public void setHighlightListener(HighlightListener highlightListener)
	{
		this.highlightListener = highlightListener;
	}
	
	public void setSearchListener(SearchListener searchListener) 
	{
		this.searchListener = searchListener;
	}

	public void setStateListener(StateListener stateListener) 
	{
		this.stateListener = stateListener;
	}

	public void setClickListener(ClickListener clickListener) 
	{
		this.clickListener = clickListener;
	}

	public void setScriptListener(ScriptListener scriptListener) 
	{
		this.scriptListener = scriptListener;
	}
	
	public void setBookmarkListener(BookmarkListener bookmarkListener) 
	{
	}

	public void setMediaOverlayListener(MediaOverlayListener mediaOverlayListener) 
	{
		this.mediaOverlayListener = mediaOverlayListener;
	}

	/**
	 * Maps a 0..1 position in the whole book to a chapter and a position inside it, treating all
	 * chapters as equal in size. Example: 10 chapters and 0.37 give 3.70..., that is chapter 3 at
	 * position about 0.7. Values of 1 or more go to the last chapter at position 1, and negative
	 * values count as 0.
	 */
	public void gotoPageByPagePositionInBook(double pagePositionInBook) {
		int spineIndex = 0;
		double pagePositionInChapter = 0;		
		ReflowableControl control = this;
		int chapterCount = control.book.spine.size();

		if(pagePositionInBook >= 1)
		{
			spineIndex = chapterCount - 1;
			pagePositionInChapter = 1;
		}
		else
		{
			if(pagePositionInBook <= 0)
			{
				pagePositionInBook = 0;
			}
			
			// A tiny amount is added before truncating, so a product just below a whole number
			// lands in the next chapter.
			double value = chapterCount * (pagePositionInBook+0.0000005f);
			spineIndex = (int) value;
			
			if(spineIndex >= chapterCount) spineIndex = chapterCount - 1;
			if(spineIndex < 0) spineIndex = 0;

			pagePositionInChapter = value - spineIndex;
		}
		
		// Position 1 in the chapter becomes its last page, because gotoPagePosition clamps the
		// index.
		gotoPageByPagePosition(pagePositionInChapter, spineIndex);
	}

	public void gotoPageByNavPointIndex(int index) 
	{
		// Sets the move type before the call, although gotoPageByNavPoint sets it again.
		pendingMoveType = GOTO_PAGE_FROM_URL;		
		gotoPageByNavPoint(book.navMap.getNavPoint(index));
	}

	/**
	 * Goes to a chapter and a fragment: another chapter is loaded and the fragment resolved by
	 * onChapterLoadFinished; in the current chapter the page is looked up and shown at once.
	 */
	public void gotoPageByNavPoint(NavPoint navPoint)
	{
		pendingMoveType = GOTO_PAGE_FROM_URL;
		int targetChapterIndex = navPoint.chapterIndex;
		this.pendingHashLocation = navPoint.hashLocation;		
		if(this.chapterIndex != targetChapterIndex)
		{
			loadChapter(targetChapterIndex);
		}
		else
		{
			int pageIndex = getPageIndexById(pendingHashLocation);
			gotoPageByPageIndex(pageIndex);			
		}
	}

	/**
	 * Uses a fixed default colour for the search highlight.
	 */
	public void gotoPageBySearchResult(SearchResult searchResult) {
		
		gotoPageBySearchResult(searchResult,0xdadada);		
	}

	public void gotoPageBySearchResult(SearchResult result,ArrayList<SearchResult> results)
	{
		gotoPageBySearchResult(result, results, 0x50606060);
	}

	/**
	 * Shows a search hit by loading its chapter with a one-node highlight. Example: startOffset 5
	 * and the keyword "whale" give endOffset 10. searchKeyword must already be set by searchKey.
	 * loadChapter is called even for the current chapter; it returns early there, but with
	 * isChapterLoading set, so checkChapterLoaded runs the chapter setup again and the pending
	 * move is applied.
	 */
	public void gotoPageBySearchResult(SearchResult result,int color) 
	{
		Highlight h = new Highlight();
		this.highlighsForSearchResults.clear();		
		int length = searchKeyword.length();				
		h.bookCode = bookCode; 
		h.chapterIndex = result.chapterIndex; 
		h.startIndex = result.uniqueIndex;
		h.startOffset = result.startOffset; 
		h.endIndex = result.uniqueIndex;
		h.endOffset = h.startOffset + length;
		h.color = color;
		h.forSearch = true;
		
		
		this.pendingHighlight = h;
		pendingMoveType = GOTO_PAGE_FROM_SEARCH_RESULT; 
		loadChapter(h.chapterIndex);				
	}
	
	/**
	 * Like the single-result form, but also collects the other results in the same chapter so that
	 * loadHighlightsForChapter draws them all.
	 */
	public void gotoPageBySearchResult(SearchResult result,ArrayList<SearchResult> results,int color)
	{
		this.highlighsForSearchResults.clear();		
		Highlight h = new Highlight();
		
		int length = searchKeyword.length();
		h.bookCode = bookCode; 
		h.chapterIndex = result.chapterIndex; 
		h.startIndex = result.uniqueIndex;
		h.startOffset = result.startOffset; 
		h.endIndex = result.uniqueIndex;
		h.endOffset = h.startOffset + length;
		h.color = color;
		h.forSearch = true;
		
		this.pendingHighlight = h;
		pendingMoveType = GOTO_PAGE_FROM_SEARCH_RESULT;
		
		if(results != null)
		{
			for(SearchResult r: results)
			{
				if(r.chapterIndex == h.chapterIndex)
				{
					Highlight sh2 = new Highlight();					
					sh2.bookCode = bookCode;
					sh2.chapterIndex = r.chapterIndex;
					sh2.startIndex = r.uniqueIndex;
					sh2.startOffset = r.startOffset;
					sh2.endIndex = r.uniqueIndex;
					sh2.endOffset = sh2.startOffset + length;
					sh2.color = color;
					sh2.forSearch = true;
					highlighsForSearchResults.add(sh2);
				}
			}
		}
		loadChapter(h.chapterIndex);
	}
	
	/**
	 * Runs a script and discards its result.
	 */
	static void runScript(WebView webView, String script) 
	{
		webView.getEngine().executeScript(script);				
	}
	/**
	 * Encodes to UTF-8 bytes and decodes them back; returns null if that throws.
	 */
	private static String toUtf8(String s)
	{
		String s1 = null;
		try {
			s1 =  new String(s.getBytes("UTF-8"),"UTF-8");
		}catch(Exception e1)
		{
			
		}
		return s1;
	}
	
	/**
	 * Sends the current layout settings to a page through resizeLayout. The settings are the
	 * content size, font name and size, line spacing, the gap ratios and the flags for double
	 * paging, loading, right-to-left, unique indexes and vertical writing. Locale.US keeps the
	 * decimal separator a point. The script's pagingEnd alert then reaches handlePagingEnd.
	 */
	private void resizeWebView(WebView targetWebView, boolean isLoading)
	{
		System.out.println("---------------> resizeWebView");
		runScript(targetWebView, String.format("setFontUnit('%s')", fontUnit));		
		String sb = "false";
		String sa = "false";
		
		if(isRTL())
		{
			sa = "true";
		}

		if(isDoublePaged())
		{			
			sb = "true";
		}
				
		String si = "false";
		if(isLoading) si = "true";
		double widthv = contentPane.getWidth();
		double heightv = contentPane.getHeight();		
		System.out.println("ResizeWebView widht " + widthv + " height " + heightv);
		System.out.println("TargetWebView widht " + targetWebView.getPrefWidth() + " height " + targetWebView.getPrefHeight());
		System.out.println("TargetWebView widht " + targetWebView.getWidth() + " height " + targetWebView.getHeight());
		System.out.println("contentView   widht " + contentPane.getPrefWidth() + " height " + contentPane.getPrefHeight());
		System.out.println("contentView   widht " + contentPane.getWidth() + " height " + contentPane.getHeight());
		
		// An empty name or one containing "book fonts" is sent as empty, and the field itself
		// stays empty afterwards.
		if(this.fontName == null || this.fontName.isEmpty() || this.fontName.toLowerCase().contains("book fonts"))
		{
			this.fontName = "";
		}
		
		double fontSize2 = this.fontSize;
		// With an em unit the integer size is divided by 1000, so fontSize 1200 is sent as 1.2.
		if(this.fontUnit.contains("em"))
		{
			fontSize2 = this.fontSize;
			fontSize2 = fontSize2 / 1000;
		}
		
		String us = "false";
		if(this.useUniqueIndexes)
		{
			us = "true";
		}
		
		String fr = "false";
		String ed = "false";
		String re = "false";
		
		String vertical = "false";
		if(book.isVerticalWriting)
		{
			vertical = "true";
		}
		
		// Fifteen arguments; the last three flags are always false.
		String script = String.format(Locale.US,"resizeLayout(%f,%f,'%s',%f,%d,%f,%f,%s,%s,%s,%s,%s,%s,%s,%s)",
				widthv,
				heightv,
				this.fontName, 
				fontSize2,
				this.lineSpacing,				
				this.horizontalGapRatio,
				this.verticalGapRatio,
				sb,
				si,
				sa,
				us,
				vertical,
				fr,
				ed,
				re
				);
		
		String newScript = toUtf8(script);
		
		System.out.println(script);
		runScript(targetWebView, newScript);						
	}

	/**
	 * Lays the current chapter out again after a font, size or layout change. Every view except
	 * the one holding the active chapter is freed, and all are marked unloaded. The active view is
	 * then resized, and ActionTask activates it again once its pagingEnd alert arrives.
	 */
	public void reload() {
		if(this.isPaging)
		{
			stopPagingTask();
		}
		System.out.println("reload");
		final ReflowableControl control = this; 
		{			
			control.isChapterLoading = true;			
			
			WebView old = control.activeWebView;
			ViewState oldInfo = control.findWebViewInfo(old);

			for(int i=0;i<control.webViewCount;i++)
			{
				WebView w = control.webViews.get(i);
				ViewState vi2 = control.findWebViewInfo(w);			
				
				// The active chapter's view keeps its chapter index, so checkChapterLoaded finds
				// it again once the new layout is done.
				if(vi2.index != oldInfo.index)
				{				
					vi2.index = -1;
					vi2.lastIndex = -1;
				}
				vi2.loaded = false;
			}						
		}		
			
		// In any other state the views are reset but no new layout is requested.
		if( state == State.NORMAL || state == State.ROTATING  )
		{								
			{				
				control.isLoading = true;
				
				if(state == State.NORMAL || state == State.ROTATING)
				{
					state = State.BUSY;
					setState(state);	
				}
				
				// Only GOTO_LAST_PAGE and GOTO_PAGE_FROM_URL survive a reload; every other pending
				// move becomes GOTO_POSITION_IN_PAGE, which keeps the reader at
				// pagePositionInChapter.
				if(control.pendingMoveType == GOTO_LAST_PAGE)
				{
					control.pendingMoveType = GOTO_LAST_PAGE;
				}
				else
				{
					if(control.pendingMoveType == GOTO_PAGE_FROM_URL)
					{
						control.pendingMoveType = GOTO_PAGE_FROM_URL;					
					}
					else
					{		
						control.pendingMoveType = GOTO_POSITION_IN_PAGE;
					}
				}					
				control.pagePositionInChapter = 0 +  control.pagePositionInChapter;
				// The true flag tells the script that this layout is part of a load.
				resizeWebView(control.activeWebView, true);
			}
		}
	}
	
	private void executeOnHiddenView(String script)
	{
		final WebView webView = hiddenWebView;
		webView.getEngine().executeScript(script);
	}
	
	final void executeOnMainView(String script) 
	{		
		final WebView webView = mainWebView;
		webView.getEngine().executeScript(script);
	}
	
	/**
	 * Parses one search hit from the script. Fields are split on "#####": unique index, start
	 * offset, end offset, page index, node name and text. Positions are derived as in this
	 * example: page 2 of 8 in chapter 3 of 10 gives 0.25 in the chapter and (3 + 0.25) / 10 =
	 * 0.325 in the book. Returns null for "end", "not_found", fewer than six fields or any parse
	 * error.
	 */
	final SearchResult parseSearchResult(String s)
	{
		try
		{
			if(s == null || s.isEmpty() || s.equalsIgnoreCase("end") || s.equalsIgnoreCase("not_found") ) return null;			
			if(s.length() == 0) return null;
			String substrs[] = s.split("#####");
			if(substrs.length < 6) return null;
			
			SearchResult sr = new SearchResult();
			sr.text = unescapeJsString(substrs[5]);
			sr.nodeName = substrs[4];
			sr.uniqueIndex = (int)Double.parseDouble(substrs[0]);
			sr.startOffset = (int)Double.parseDouble(substrs[1]);
			sr.endOffset = (int)Double.parseDouble(substrs[2]);
			// searchNextChapter post-increments searchChapterIndex before loading, so the searched
			// chapter is one less.
			sr.chapterIndex = searchChapterIndex - 1;			
			sr.chapterTitle = book.getChapterTitle(sr.chapterIndex);
			sr.numberOfSearched = numberOfSearched;			
			sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
						
			// A NaN page index from the script counts as page 0.
			if(substrs[3].equals("NaN"))
			{
				sr.pageIndex = 0;
			}
			else
			{
				sr.pageIndex = (int)Double.parseDouble(substrs[3]);
			}
			
			// Without a known page count for the chapter the position is 0, which avoids a
			// division by zero.
			if(searchChapterCount != 0)
			{				
				sr.pagePositionInChapter = (double)sr.pageIndex / (double)searchChapterCount;
			}
			else
			{
				sr.pagePositionInChapter = 0;
			}
			
			sr.pagePositionInBook = (sr.chapterIndex + sr.pagePositionInChapter) / book.spine.size();
			
			sr.numberOfPagesInChapter = searchChapterCount;
			sr.numberOfChaptersInBook = book.spine.size();
			
			return sr;
		}
		catch(Exception e)
		{			
			return null;
		}
	} 
	
	/**
	 * Starts a new search from the first chapter. Each step loads a chapter into mainWebView; its
	 * pagingEnd alert leads, one second later, to searchInChapter and then to the next chapter,
	 * until the spine ends or the search is stopped.
	 */
	public void searchKey(String key) {
		isSearchPendingFinish = false;
		
		isSearchStopped = false;
		isSearchPaused = false;
		
		searchKeyword = key;
		searchChapterIndex = 0;
		numberOfSearched = 0;
		numberOfSearchedInChapter = 0;
		searchNextChapter();
	}
	
	/**
	 * When the chain already ended on a pause, the finish is reported here; otherwise the next
	 * searchNextChapter reports it.
	 */
	public void stopSearch() {
		final ReflowableControl control = this;
		control.setState(State.NORMAL);
		control.isSearchStopped = true;   
		if(control.isSearchPendingFinish)
		{
			finishSearch();
		}
	}

	/**
	 * Takes effect at the next searchNextChapter, which ends the chain and marks the finish as
	 * pending; searchMore resumes at searchChapterIndex.
	 */
	public void pauseSearch()
	{
		ReflowableControl control = this;
		control.setState(State.NORMAL);
		control.isSearchPaused = true;
	}
	
	public void searchMore()
	{
		final ReflowableControl control = this;
		control.isSearchStopped = false;   
		control.isSearchPaused = false;   		
		control.searchNextChapter();
	}
	
    /**
     * The finish report carries the last searched chapter and the running counts.
     */
    final SearchResult makeFinishedSearchResult()
    {
    	SearchResult sr = new SearchResult();
		sr.text = "Search Finished";
		sr.chapterIndex = searchChapterIndex - 1;
		sr.chapterTitle = book.getChapterTitle(sr.chapterIndex);
		sr.numberOfSearched = numberOfSearched;
		sr.numberOfSearchedInChapter = numberOfSearchedInChapter;
    	return sr;
    }
	
	/**
	 * Resets the pause and stop flags and reports the end through the search listener on the FX
	 * thread; the control's state is not changed here.
	 */
	private void finishSearch()
	{
		isSearchStopped = false;
		isSearchPaused = false;
		
		numberOfSearchedInChapter = 0;
		final SearchResult sr = makeFinishedSearchResult();
		Platform.runLater(new Runnable() 
		{
			@Override
			public void run() {
				if(searchListener != null)
				{
					searchListener.onSearchFinished(sr);
				}
			}
		});		
	}
	
	/**
	 * Advances the search by one chapter: it reports the finish at the end of the spine or after a
	 * stop, parks the chain on a pause, and otherwise loads the next chapter into mainWebView and
	 * marks the control BUSY.
	 */
	void searchNextChapter() 
	{
		if (searchChapterIndex == book.spine.size() || isSearchStopped)
		{
			finishSearch();
			return;
		}
		
		if(isSearchPaused)
		{
			isSearchStopped = false;
			isSearchPaused = false;
			isSearchPendingFinish = true;
			return;
		}
		
		// Post-increment: the stored index already points past the chapter being loaded.
		final int chapterIndex = searchChapterIndex++;
		ReflowableControl control = this;
		control.addWeight(control.searchWeight);
		control.setState(State.BUSY);
		final ItemRef spineItem = control.getItemRef(chapterIndex);
		String url = spineItem.fullPath;
		
		control.loadLinearUrl(url);
	}
	
	/**
	 * Runs findAll for the keyword in mainWebView and reports each usable hit, then reports the
	 * chapter's finish. Hits are separated by "=====". "END" is appended before splitting, so when
	 * the output ends with a separator the last part is "END", which parseSearchResult rejects.
	 */
	void searchInChapter()
	{
		final ReflowableControl control = this;
		control.numberOfSearchedInChapter = 0;
		String result = control.executeOnMainViewScript(String.format("findAll('%s')", escapeJsString(control.searchKeyword)));
		
		ArrayList<SearchResult> results = null;
		if(result != null && !result.isEmpty() && result.length() != 0)
		{
			String[] parts = (result + "END").split("=====");
			if(parts.length != 0)
			{
				results = new ArrayList<SearchResult>();
				for(int i=0;i<parts.length;i++)
				{
					SearchResult sr = control.parseSearchResult(parts[i]);
					if(sr != null)
					{
						results.add(sr);
					}
				}
			}
		}
		
		if(results != null)
		{
			for(int i=0;i<results.size();i++)
			{
				SearchResult sr = results.get(i);
				// Hits whose node is html or body are neither counted nor reported; the counters
				// are assigned here, replacing the values set while parsing.
				if(control.searchListener != null && sr != null && !sr.nodeName.toLowerCase().equals("html")
						&& !sr.nodeName.toLowerCase().equals("body"))
				{
					control.numberOfSearched++;
					control.numberOfSearchedInChapter++;
					sr.numberOfSearched = control.numberOfSearched;
					sr.numberOfSearchedInChapter = control.numberOfSearchedInChapter;
					control.searchListener.onKeySearched(sr);
				}
			}
		}
		
		SearchResult finished = control.makeFinishedSearchResult();
		if(control.searchListener != null)
		{
			control.searchListener.onSearchFinishedForChapter(finished);
		}
	}
	
	/**
	 * Decodes percent escapes as UTF-8 and returns null if decoding throws.
	 */
	private static String urlDecode(String value) 
	{
		try {
			return URLDecoder.decode(value, "UTF-8");
		}catch(Exception e1)
		{
			return null;
		}
	}
	private ItemRef getItemRef(int chapterIndex) 
	{	
		final ItemRef v = book.spine.get(chapterIndex);
		return v;
	}
	
	public void setExtractText(boolean b)
	{
		extractText = b;
	}
	
	/**
	 * A String result, or null, is returned as is; any other result makes the cast throw, the
	 * script runs a second time and its result is read as an Integer.
	 */
	private static String executeScriptReturningString(WebView webView,final String script)
	{
		String s = null;
		try
		{
			s=(String) webView.getEngine().executeScript(script);
		}catch(Exception e1)
		{
			Integer value = (Integer)webView.getEngine().executeScript(script);
			s = value.toString();
		}
		return s;
	}
	
	final String executeOnMainViewScript(final String script) 
	{
		return executeScriptReturningString(mainWebView,script);
	}
	
	public String executeScript(final String script) 
	{
		return executeScriptReturningString(activeWebView,script);
	}
	/**
	 * Reads the browser selection of the active view directly; an empty selection gives an empty
	 * string.
	 */
	public String getSelectedText() {
		String s=(String) activeWebView.getEngine().executeScript("window.getSelection().toString()");		
		return s;
	}
	
	public String getTextInBody() 
	{	
		String s = this.executeScript("getTextInBody()");
		if(s == null || s.isEmpty()) return "";
		return s;		
	}
	
	/**
	 * Removes one pair of surrounding double quotes and turns escape sequences back into
	 * characters. Example: "\"a\\nb\"" becomes a, a line break, then b. Returns null for null or
	 * empty input.
	 */
	private static String unescapeJsString(String v)
	{
		if(v == null || v.isEmpty()) return null;
		
		if(v.startsWith("\""))
		{
			v = v.substring(1);
		}
		if(v.endsWith("\""))
		{
			v = v.substring(0,v.length() - 1);
		}
		v = v.replace("\\b", "\b");
		v = v.replace("\\f", "\f");
		v = v.replace("\\n","\n");
		v = v.replace("\\r","\r");
		v = v.replace("\\t","\t");		
		v = v.replace("\\\"", "\"");
		v = v.replace("\\'","'");
		return v;
	}
	
	private void extractPageText(WebView webView) 
	{
		final ViewState info =  findWebViewInfo(webView);	
		final String text = executeScriptReturningString(webView, "getTextInBody()");
		String v  =unescapeJsString(text);
	}
	
	/**
	 * Turns a fragment id into a page of the current chapter through the page script. An empty id,
	 * a missing answer or an index outside 0..numberOfPagesInChapter-1 all give page 0; with 12
	 * pages an answer of "12" becomes 0.
	 */
	private int getPageIndexById(String hashLocation)
	{		
		if(hashLocation == null || hashLocation.length() == 0 || hashLocation.isEmpty()) return 0;
		int index = -1;
		String result = executeScript(String.format("getPageIndexById2('%s')",escapeJsString(hashLocation)));
		
		if(result != null && !result.isEmpty() && result.length() != 0)
		{
			index = (int)Double.parseDouble(result);
		}
		
		if(index < 0 || index >= numberOfPagesInChapter)
		{
			index = 0;
		}
		
		return index;
	}
	
	/**
	 * Prepares the chapter's media overlay entries. Each leaf gets the fragment id of its text
	 * source, for example "p3" from "ch1.xhtml#p3", and an audio path under the OPF folder with
	 * "../" removed, so "../audio/a.mp3" becomes opfDir + "/audio/a.mp3". Each leaf also gets the
	 * page holding its fragment.
	 */
	private void applyParallelHashes()
	{
		ArrayList<Parallel> parallels = mediaOverlayParallels.getLeaves();
		for(int i=0;i<parallels.size();i++)
		{
			Parallel parallel = parallels.get(i);
			String textSrc = parallel.text.source;
			int index = textSrc.indexOf('#');
			String hash = new String();
			if(index != -1)
			{
				hash = textSrc.substring(index+1, textSrc.length());				
			}
			parallel.hash = hash;

			if(parallel.audio.clipSource.indexOf("../")!=-1)
			{
				parallel.audio.clipSource = parallel.audio.clipSource.replace("../", "");
			}			

			String a = parallel.audio.clipSource;
			String b  = book.opfDir + "/" + a;
			parallel.audio.clipPath = b;
			
			getPageIndexById(hash);
			int pageIndexForHash = getPageIndexById(hash);
			parallel.pageIndex = pageIndexForHash;
		}
	}

	/**
	 * Finds the page of a highlight by matching chapter, both node indexes and both offsets
	 * against the stored rectangles; the first match wins and 0 is returned when there is none.
	 */
	private int getHighlightRectIndex(Highlight h)
	{
		if(highlightRects == null || highlightRects.rects.size() == 0) return 0;
		int pageIndex = 0;
		for(int i=0;i<highlightRects.rects.size();i++)
		{
			PageBounds b = highlightRects.get(i);			
			if(b.highlight.chapterIndex == h.chapterIndex)
			{
				if(b.highlight.startIndex == h.startIndex)
				{
					if(b.highlight.endIndex == h.endIndex)
					{
						if(b.highlight.startOffset == h.startOffset)
						{
							if(b.highlight.endOffset == h.endOffset)
							{								
								pageIndex = b.pageIndex;
								break;
							}
						}
					}
				}
			}			
		}
		
		return pageIndex;
	}
	/**
	 * In the current chapter the page is taken from the rectangles at once; otherwise the chapter
	 * is loaded and onChapterLoadFinished looks the page up.
	 */
	public void gotoPageByHighlight(Highlight h) {	
		final int chapterIndex = h.chapterIndex;
	
		if(this.chapterIndex == chapterIndex)
		{
			final int pageIndex = getHighlightRectIndex(h);
			gotoPageByPageIndex(pageIndex);
		}
		else
		{
			pendingHighlight = h;
			pendingMoveType = GOTO_PAGE_FROM_HIGHLIGHT;
			loadChapter(h.chapterIndex);								
		}
	}
	
	/**
	 * Describes a book position without moving there. Chapters count as equal shares, so 4
	 * chapters and 0.6 give chapter 2 at about 0.4. Page index and page count are only filled in
	 * for the current chapter and stay -1 otherwise. Returns null on any exception.
	 */
	public PageInformation getPageInformation(double pagePositionInBook)
	{		 
		try
		{
			PageInformation pageInformation = new PageInformation();
			ReflowableControl control = this;	 						
			 
			int spineIndex;
			
			int chapterCount = control.book.spine.size();
			
			double value = chapterCount * pagePositionInBook;
			spineIndex = (int)value;
			if(spineIndex >= chapterCount) spineIndex = chapterCount - 1;
			if(spineIndex < 0) spineIndex = 0;
			value = value - spineIndex;
			
			double pagePositionInChapter = value;
			
			int pageIndex = -1;
			int totalPageCount = -1;
			
			if(spineIndex == chapterIndex)
			{			
				pageIndex = (int)(getTotalPageCount() * pagePositionInChapter);
				totalPageCount = getTotalPageCount();
			}
			
			String chapterTitle = book.getChapterTitle(spineIndex);			
			
			pageInformation.bookCode = bookCode;
			pageInformation.chapterIndex = spineIndex; 			
			pageInformation.numberOfChaptersInBook = chapterCount; 			
			pageInformation.pageIndex = pageIndex; 			
			pageInformation.numberOfPagesInChapter = totalPageCount; 
			 
			pageInformation.chapterTitle = chapterTitle; 
			pageInformation.pagePositionInBook = pagePositionInBook; 			
			pageInformation.pagePositionInChapter = pagePositionInChapter; 
			
			return pageInformation;
		}
		catch(Exception e)
		{			
			return null;
		}
	}
	
	/**
	 * Builds page information for a page of the current chapter, using the current chapter's page
	 * count.
	 */
	public PageInformation getPageInformationByPageIndex(int pageIndex) {
		
		if(book == null) return null;
		
		PageInformation info = new PageInformation();		
		
		info.bookCode = bookCode;
		info.chapterIndex = chapterIndex;
		info.pageIndex = pageIndex;
		info.numberOfChaptersInBook = book.spine.size();		
		info.numberOfPagesInChapter = numberOfPagesInChapter;
		info.pagePositionInBook = (chapterIndex + (double)pageIndex / (double)numberOfPagesInChapter) / info.numberOfChaptersInBook;
		info.pagePositionInChapter = pageIndex / (double)numberOfPagesInChapter; 
		
		return info;	
	}
	
	/**
	 * Also stores the result in currentPageInformation. Book-wide page numbers are only added
	 * while no paging job runs, since counts are incomplete during one.
	 */
	public PageInformation getPageInformation() {
		
		PageInformation info = new PageInformation();		
					
		info.bookCode = bookCode;
		info.chapterIndex = chapterIndex;
		info.pageIndex = pageIndex;
		info.chapterTitle = book.getChapterTitle(chapterIndex);
		info.numberOfChaptersInBook = book.spine.size();		
		info.numberOfPagesInChapter = numberOfPagesInChapter;
		info.pagePositionInBook = (chapterIndex + (double)pageIndex/(double)numberOfPagesInChapter) / info.numberOfChaptersInBook;
		info.pagePositionInChapter = pageIndex / (double)numberOfPagesInChapter; 
		
		currentPageInformation = info;
		
		if(this.isGlobalPagination())
		{
			if(!isPaging)
			{
				info.pageIndexInBook = getPageIndexInBook();			
				info.numberOfPagesInBook = getNumberOfPagesInBook();
			}
		}
		
		return info;
	}
	
	/**
	 * Finishes a chapter switch on the FX thread: it shows the stored page, rebuilds the highlight
	 * rectangles, prepares the media overlay and then carries out pendingMoveType. It then sets
	 * the state back to NORMAL, clears the loading flags, reports onChapterLoaded and, when global
	 * pagination is on, starts counting pages. Any exception ends it quietly.
	 */
	final void onChapterLoadFinished() {
		try
		{
			ReflowableControl control = this;			
						
			control.highlightRects.rects.clear();
									
			// pageIndex was set to 0 by checkChapterLoaded, so this first shows the chapter's
			// first page.
			String script = "movePage(" + control.pageIndex + ");";
			
			runScript(control.activeWebView,script);
			// Must run before the switch, because the search-result and highlight cases read the
			// rectangles built here.
			control.loadHighlightsForChapter();
			
			if(control.hasMediaOverlay)
			{
				control.applyParallelHashes();
			}
			
			switch(control.pendingMoveType)
			{
			case GOTO_FIRST_PAGE:
				control.gotoFirstPage();
				break;
			case GOTO_POSITION_IN_PAGE:
				control.gotoPagePosition();
				break;
			case GOTO_LAST_PAGE:
				// The last page is found from the count of the newly loaded chapter.
				control.gotoPageIndexInChapter(control.getTotalPageCount() - 1);
				break;
			case GOTO_PAGE_FROM_URL:
				int pageIndex = control.getPageIndexById(control.pendingHashLocation);
				control.gotoPageIndexInChapter(pageIndex);					
				break;
	        case GOTO_PAGE_FROM_SEARCH_RESULT:
	        	final int pageIndex2 = control.getHighlightRectIndex(pendingHighlight); 
	        	control.gotoPageByPageIndex(pageIndex2);
				break;
	        case GOTO_PAGE_FROM_HIGHLIGHT:
	        	int pageIndex1 = control.getHighlightRectIndex(pendingHighlight);
	        	control.gotoPageByPageIndex(pageIndex1);	       
				break;
	        case GOTO_PAGE_FROM_UNIQUE_INDEX:
	        	control.gotoPageFromUniqueIndex();
	        	break;
	        default:		
	        	break;
			}
			
			// NORMAL also allows a later reload to relayout.
			control.setState(State.NORMAL);
			
			ViewState info = control.findWebViewInfo(control.activeWebView);
	
			long currentTime = System.currentTimeMillis();	
			// After the first finished load, resizes trigger a delayed reload.
			control.isInitialLoad = false;
			
			control.isLoading = false;
			control.isChapterSetup = false;
			
			if(control.pageMovedListener != null) 
			{
				Platform.runLater(new Runnable() {						
					@Override
					public void run() {
						control.pageMovedListener.onChapterLoaded(chapterIndex);				
					}
				});
			}
			
			// Counting starts only when it is not already running and a paging listener exists.
			if(!control.isPaging)
			{
				if(control.isGlobalPagination())
				{
					if(control.pagingListener != null)
					{
						control.startPagingTask();
					}
				}
			}
			
			// From now on the change methods reload when they are called.
			control.isLoaded = true;
		}
		catch(Exception e)
		{			
			return;
		}
	}
	
	/**
	 * Stores the state and posts it to the state listener on the FX thread.
	 */
	private void setState(State state) 
	{		
		this.state = state;		
		
		if(stateListener != null)
		{			
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					stateListener.onStateChanged(state);
				}
			});			
		}
	}
	
	/**
	 * Current time formatted with milliseconds, used to stamp display messages.
	 */
	public String getTime() {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");
		return dateFormatter.format(System.currentTimeMillis());
	}
	public void display(String message) {		
		System.out.println(getTime()  + " " + message);
	}
	
	/**
	 * Switches the current chapter. An out-of-range index is ignored. If a pooled view already
	 * holds the chapter, nothing is loaded and ActionTask activates that view once it is loaded.
	 * Otherwise the free or most distant view is reused for the chapter's URL.
	 */
	private void loadChapter(int chapterIndex)
	{
		if(chapterIndex < 0 || chapterIndex > book.spine.size() - 1) return;
				
		this.addWeight(this.chapterLoadWeight);
		System.out.println("loadChapter(" + chapterIndex + ")" );
		
		this.isChapterLoading = true;
		// chapterIndex changes before the load, so other code already sees the new chapter while
		// it is loading.
		this.chapterIndex = chapterIndex;
		WebView activeView = this.findWebViewByChapter(chapterIndex);			
		ReflowableControl control = this;
		ViewState ret2 = control.findWebViewInfo(activeView);
		
		control.setState(State.LOADING);
		
		// The view may still be loading; checkChapterLoaded waits for its loaded flag in either
		// case.
		if(activeView != null)
		{					
			return;
		}
		
		ViewState ret = control.findLeastUsedWebViewInfo(chapterIndex);
		activeView = ret.view;
		ret.index = chapterIndex;				
		ret.loaded = false;

		final ItemRef spineItem = control.getItemRef(control.chapterIndex);
		String url = spineItem.fullPath;
		
		ret.firstTime = System.currentTimeMillis();					
		loadUrl(activeView, url);
	}

	/**
	 * Loads a URL into the given view; a null view is skipped and exceptions are printed.
	 */
	static void loadUrl(WebView webView, String url)
	{
		try {			
			if(webView != null)
			{
				webView.getEngine().load(url);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads into the search view only.
	 */
	private void loadLinearUrl(String url)
	{
		final ReflowableControl control = this;
		final WebView targetView = control.mainWebView;

		try
		{
			if(targetView != null)
			{
				targetView.getEngine().load(url);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void setPagingListener(PagingListener pagingListener)
	{
		this.pagingListener = pagingListener;
	}
	
	// returns a free web view, or else the one holding the chapter farthest from chapterIndex
	private ViewState findLeastUsedWebViewInfo(int chapterIndex)
	{
		// Starts below any possible distance, so the first occupied view is always a candidate.
		// With the current chapter at 5 and views holding 4, 5, 6 and 9, the view holding 9 is
		// chosen; on a tie the earlier view stays.
		int maxDistance = -100;
		ViewState found = null;
		for(int i=0;i<webViewInfos.size();i++)
		{
			ViewState info = webViewInfos.get(i);
			if(info.index == -1)
			{
				return info;
			}
			int distance = Math.abs(info.index - chapterIndex);
			if(distance > maxDistance)
			{
				maxDistance = distance;
				found = info;
			}
		}
		return found;
	}
	
	/**
	 * Returns the text between the first occurrence of begin and the first occurrence of end, both
	 * searched from the start of s. Example: "name=img&source=a.png" with "name=" and "&source"
	 * gives "img". Returns null for an empty string or empty markers.
	 */
	private static String substringBetween(String s, String begin, String end)
	{
		if(s == null || s.length() == 0 || begin.length() == 0 || end.length() == 0) return null;
		int beginIndex = s.indexOf(begin);
		int endIndex = s.indexOf(end);
		return s.substring(beginIndex + begin.length(), endIndex);
	}
	
	/**
	 * Loads a chapter into a pooled view without showing it. Requests more than two chapters away
	 * from the current one, requests during a chapter load and chapters that are already held are
	 * ignored.
	 */
	private void loadChapterBackground(int chapterIndex)
	{
		ReflowableControl control = this;
		if(control.webViews.size() == 0) return;
		if(chapterIndex < 0 || chapterIndex > control.book.spine.size() - 1) return;
		if(Math.abs(control.chapterIndex - chapterIndex) > 2)
		{
			System.out.println("wrong index setting for loadChapterBackground");
			return;
		}
		
		if(!control.isChapterLoading && control.findWebViewInfoByChapter(chapterIndex) == null)
		{
			ViewState ret = control.findLeastUsedWebViewInfo(chapterIndex);
			ret.index = chapterIndex;	
			ret.loaded = false;
			
			final ItemRef spineItem = control.getItemRef(chapterIndex);		
			String url = spineItem.fullPath;
			
			control.lastLoadTime = System.currentTimeMillis();
			ret.firstTime = control.lastLoadTime;
			
			loadUrl(ret.view, url);
		}
	}
	
	/**
	 * Loads a chapter into the paging view; loadingChapterIndex tells handlePagingEndForLinear
	 * which chapter the next count belongs to.
	 */
	private void loadChapterForPaging(int chapterIndex)
	{
		final ReflowableControl control = this;
		control.addWeight(control.pagingWeight);
		control.loadingChapterIndex = chapterIndex;
		final ItemRef spineItem = control.getItemRef(control.loadingChapterIndex);
		String url = spineItem.fullPath;
		final WebView webView = control.hiddenWebView;
		try
		{
			if(webView != null)
			{
				webView.getEngine().load(url);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Media overlay playback asks for the current page of the chapter.
	 */
	@Override
	public int getPageIndexForMediaOverlay() {
		System.out.println("getPageIndexForMediaOverlay called");
		
		return getPageIndexInChapter();
	}

	/**
	 * The three parallel callbacks forward to the media overlay listener when one is set.
	 */
	@Override
	public void onParallelStart(Parallel p1) {
		if(mediaOverlayListener != null)
		{
			mediaOverlayListener.onParallelStarted(p1);
		}
	}

	@Override
	public void onParallelCompleted(Parallel p1) {
		if(mediaOverlayListener != null)
		{
			mediaOverlayListener.onParallelEnded(p1);
		}
	}

	@Override
	public void onParallelsCompleted() {
		if(mediaOverlayListener != null)
		{
			mediaOverlayListener.onParallelsEnded();
		}
	}

	/**
	 * Appends every leaf of the chapter's overlay to paras with indexes counting from 0, after
	 * fixing its audio path as applyParallelHashes does. mediaOverlayParallels must not be null
	 * when this is called.
	 */
	@Override
	public void makeParallels(ArrayList<Parallel> paras) 
	{
		String opfDir = book.opfDir;
		int parallelIndex = 0;
		ArrayList<Parallel> parallels = mediaOverlayParallels.getLeaves();
		ArrayList<Parallel> result  = paras;
		
		for(int i=0;i<parallels.size();i++)
		{
			Parallel parallel = parallels.get(i);
			
			if(parallel.audio.clipSource.indexOf("../")!=-1)
			{
				parallel.audio.clipSource = parallel.audio.clipSource.replace("../", "");
			}			
			
			String a = parallel.audio.clipSource;
			String b  = opfDir + "/" + a;
			parallel.audio.clipPath = b;		
			
			parallel.parallelIndex = parallelIndex;
			result.add(parallel);
			parallelIndex++;
		}
	}	
	
	public int pageIndexInChapter() 
	{
		return pageIndex;
	}
	
	/**
	 * The script receives the hash first and the colour second, the reverse of this method's
	 * parameters.
	 */
	public void changeElementColor(String colorString,String hash)
	{
		String script1 = String.format(Locale.US,"changeElementColorById('%s','%s');", hash,colorString);
		runScript(activeWebView, script1);
	}
	
	public void restoreElementColor()
	{
		final String script1 = "restoreElementColor();";
		runScript(activeWebView, script1);		
	}
	
	public boolean isMediaOverlayAvailable() 
	{
		return false;
	}
	
	public void playFirstParallelInPage()
	{
	}
	
	public void pausePlayingParallel()
	{
	}
	
	/**
	 * Stops media in the active view's page; stopPlayingParallel does the same.
	 */
	public void stopPlayingMedia()
	{
		final String script = "stopMedia();";
		runScript(activeWebView, script);
	}
	public void stopPlayingParallel()
	{
		stopPlayingMedia();
	}
	
	public void playParallel(Parallel p1)
	{
	}
	
	public void playParallelByIndex(int index)
	{
	}
	
	public Parallel  getParallelByIndex(int index)
	{
		return null;
	}
	
	public int parallelCountInChapter()
	{	
		return 0;
	}
	
	public void playNextParallel()
	{
	}
	
	public void playPrevParallel()
	{
	}
	
	public void resumePlayingParallel()
	{
	}
	
	public boolean isPlayingPaused()
	{
		return false;
	}

	public boolean isPlayingStarted()
	{
		return false;
	}
	
	/**
	 * The four selection getters ask the active page for a number, truncate it to an int and
	 * return -1 when the page gives nothing. createSelectionHighlight runs
	 * saveSelectionByUniqueIndexes before reading them.
	 */
	private int getAnchorNodeIndex()
	{
		String repr = executeScript("getAnchorNodeIndex();");
		if(repr == null || repr.isEmpty() || repr.length() == 0)
		{
			return -1;
		}
		double v = Double.parseDouble(repr);
		int iv = (int)v;
		return iv;
	}
	
	private int getFocusNodeIndex() 
	{
		String repr = executeScript("getFocusNodeIndex();");
		
		if(repr == null || repr.isEmpty() || repr.length() == 0)
		{
			return -1;
		}
		double v = Double.parseDouble(repr);
		int iv = (int)v;
		return iv;
	}
	
	private int getAnchorOffset() 
	{
		String repr = executeScript("getAnchorOffset();") ;
		if(repr == null || repr.isEmpty() || repr.length() == 0)
		{
			return -1;
		}
		double v = Double.parseDouble(repr);
		int iv = (int)v;
		return iv;
	}
	
	private int getFocusOffset() 
	{
		String repr = executeScript("getFocusOffset();") ;
		if(repr == null || repr.isEmpty() || repr.length() == 0)
		{
			return -1;
		}
		double v = Double.parseDouble(repr);
		int iv = (int)v;
		return iv;
	}
	
	/**
	 * Turns the current selection into a highlight with the given colour and optional note. It
	 * reads the selection's node indexes and offsets again, records where the highlight sits,
	 * notifies the listener and draws the rectangles. Example: page 3 of 12 in chapter 2 of 10
	 * gives 0.25 in the chapter and 0.225 in the book. The selection is cleared in every case
	 * where there is text.
	 */
	public void markSelectionHighlight(int color,String note) 
	{
		if(currentHighlight == null ) return;
		String sh1 = currentHighlight.text;
		if(sh1 == null || sh1.isEmpty() || sh1.length() == 0)
		{
			return ;
		}
		
		final ReflowableControl control = this;
		String text = control.currentHighlight.text;
		
		if(!(text == null || text.isEmpty() || text.length() == 0))
		{
			int ai = control.getAnchorNodeIndex();			
			int aioff = control.getAnchorOffset();
			int fi = control.getFocusNodeIndex();
			int foff = control.getFocusOffset();
			
			int si = aioff;
			int ei=  foff;			
			Highlight h = control.currentHighlight;
			h.color = color;
			
			double ppic = (double)control.pageIndex / (double)control.getTotalPageCount();
			h.pagePositionInChapter = ppic;
			h.pagePositionInBook = (control.chapterIndex + (double)control.pageIndex / (double)control.getTotalPageCount()) / control.book.spine.size();

			if(!(note == null || note.length() == 0))
			{
				h.isNote = true;
				h.note = note;
			}
			
			// The indexes and offsets are only replaced when unique indexes are in use; otherwise
			// those read at selection time stay.
			if(control.useUniqueIndexes)
			{
				h.startIndex = ai;
				h.endIndex = fi;
				h.startOffset = si;
				h.endOffset = ei;				
			}			

			// Without a highlight listener the highlight is neither reported nor drawn.
			if(control.highlightListener != null)
			{
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						control.highlightListener.onHighlightInserted(h);						
					}					
				});

				 // The selection's rectangles are assigned to the current page and to the
				 // highlight before they join highlightRects.
				 RectList rects = control.currentHighlightRects;
				 for(int i2=0;i2<rects.rects.size();i2++)
				 {
					PageBounds b = rects.get(i2);
					b.pageIndex = control.pageIndex;		
					b.highlight = h; 
				 }
				
				 control.highlightRects.addAll(rects);		
				 control.highlightRectsDrawer.drawHighlights();
			}
		}
		control.deselect();
	}
	
	public void changeHighlightColor(final Highlight h, int color) 
	{
		// Updates the colour on the stored rectangles' highlight objects found equal to h. With a
		// listener it stops after the first match and reports and redraws on the FX thread;
		// without one it changes every match and nothing is redrawn.
		if(h.note == null) h.note = "";		
		ReflowableControl control = this;
		
		for(int i=0;i<control.highlightRects.rects.size();i++)
		{
			PageBounds b = control.highlightRects.get(i);
			Highlight hh = b.highlight;
			if(hh.equals(h))
			{
				hh.color = color;
				if(control.highlightListener != null)
				{
					Platform.runLater(new Runnable() {
						
						@Override
						public void run() {
							highlightListener.onHighlightUpdated(h);
							highlightRectsDrawer.drawHighlights();
						}
					});					
					return;																	
				}
			}						
		}						
	}
	
	/**
	 * An empty or null note clears the note flag; the update is only reported and redrawn when a
	 * highlight listener exists.
	 */
	public void changeHighlightNote(Highlight h,String note) 
	{		
		if(h == null) return;	
		if(note == null || note.isEmpty())
		{
			h.isNote = false;
			h.note = "";			
		}		
		else
		{
			h.isNote = true;
			h.note = note;
		}								
		
		if(highlightListener != null)
		{
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					highlightListener.onHighlightUpdated(h);
					highlightRectsDrawer.drawHighlights();
				}
			});			
		}
	}	
	
	public void deleteHighlight(Highlight h) 
	{
		// Without a highlight listener nothing is removed.
		if(highlightListener == null) return;
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				highlightListener.onHighlightDeleted(h);						
			}
		});
		
		RectList rects = this.highlightRects;				
		
		// Removing through the iterator allows deleting while iterating; every rectangle of the
		// highlight goes.
		for (Iterator<PageBounds> it = rects.rects.iterator(); it.hasNext();) 
		{
			PageBounds b = it.next();
			Highlight h1 = b.highlight;
			if(h1.equals(h)) 
			{
				it.remove();
			}
		}		
		
		highlightRectsDrawer.drawHighlights();
	}
	
	/**
	 * Builds a highlight from the live selection: the page stores the selection as node indexes
	 * and offsets, which are then read back. Returns null when nothing is selected.
	 */
	private Highlight createSelectionHighlight() 
	{
		String selectedText = getSelectedText();			
		if(isEmptyString(selectedText))
		{
			return null;
		}
		
		String script = "saveSelectionByUniqueIndexes();";
		runScript(activeWebView, script);
		int ai = getAnchorNodeIndex();			
		int ao = getAnchorOffset();
		int fi = getFocusNodeIndex();
		int fo = getFocusOffset();						
		
		int startIndex = ai;			
		int startOffset = ao;
		int endIndex = fi;
		int endOffset = fo;
		
		Highlight h = new Highlight();
		h.bookCode = bookCode;
		h.chapterIndex = chapterIndex;
		h.startIndex = startIndex;
		h.endIndex = endIndex;
		h.startOffset = startOffset;
		h.endOffset = endOffset;
		h.text = getSelectedText();				
		return h;
	}
	
	/**
	 * Rebuilds the current chapter's highlight rectangles. The listener's highlights are used,
	 * plus the search highlights when the pending move comes from a search. Highlights the page
	 * cannot place are skipped.
	 */
	private void loadHighlightsForChapter()
	{
		final ReflowableControl control = this;
		
		control.highlightRectsDrawer.clearHighlights();
		
		{									
			// Saved and restored around the listener call, so whatever getHighlightsForChapter
			// does to these two fields is undone before the pending move runs.
			control.savedPagePosition = control.pagePositionInChapter;
			control.savedMoveType = control.pendingMoveType;
			
			control.offsetXInStart = 0;
			control.highlightRects = new RectList(control);
			control.noteIconRects = new ArrayList<PageBounds>();
			
			final Highlights hs = control.highlightListener != null ? control.highlightListener.getHighlightsForChapter(control.chapterIndex) : new Highlights();
			// Search highlights are kept only for the load that a search result started; any other
			// load discards them.
			if(control.pendingMoveType == ReflowableControl.GOTO_PAGE_FROM_SEARCH_RESULT)
			{
				hs.addHighlight(control.pendingHighlight);
				for(Highlight h : control.highlighsForSearchResults)
				{
					hs.addHighlight(h);
				}
			}
			else
			{
				control.highlighsForSearchResults.clear();
			}
			
			control.pagePositionInChapter = control.savedPagePosition;
			control.pendingMoveType = control.savedMoveType;	
			
			for(int i1=0;i1<hs.getSize();i1++)
			{
				Highlight h = hs.getHighlight(i1);				
				// Requested with iQuad true, while getRectsForHighlight always passes false.
				RectList rs = control.getRectsForRange(h.startIndex, h.startOffset, h.endIndex, h.endOffset,true);

				if(rs == null)
				{
					continue;	
				}
				
				for(int i=0;i<rs.rects.size();i++)
				{
					PageBounds b = rs.get(i);
					b.highlight = h;							
				}
				
				control.highlightRects.addAll(rs);
			}	
		}
	}
	
	/**
	 * Returns the highlight whose note icon on the current page contains the point. The hit area
	 * reaches 5 px above the icon, so an icon from top 100 to bottom 120 answers for y from 95 to
	 * 120.
	 */
	private Highlight findNoteIconAt(double x,double y)
	{
		ReflowableControl control = this;
		
		for(int i=0;i<noteIconRects.size();i++)
		{
			PageBounds b = noteIconRects.get(i);
			if(b.pageIndex == control.pageIndex)
			{
				Rectangle2D rect = new Rectangle2D(b.left, b.top - 5, b.right - b.left, b.bottom - b.top + 5);
				boolean value = rect.contains(x, y);				
				if(value)
				{
					return b.highlight;
				}
			}
		}
		return null;
	}
	/**
	 * Tests whether a rectangle overlaps the icon of any other highlight on the current page.
	 */
	final boolean intersectsOtherNoteIcon(Rectangle2D rect,Highlight h)
	{
		ReflowableControl control = this;			
		for(int i=0;i<noteIconRects.size();i++)
		{
			PageBounds b = noteIconRects.get(i);
			if(b.pageIndex == control.pageIndex)
			{
				if(b.highlight.equals(h)) continue;
				Rectangle2D r1 = new Rectangle2D(b.left, b.top, b.right - b.left, b.bottom - b.top);				
				if(r1.intersects(rect)) return true;				
			}
		}
		
		return false;		
	}
	/**
	 * Adds an icon rectangle unless the same highlight already has one on the current page.
	 */
	final void addNoteIconRect(PageBounds icb) 
	{
		boolean added = false;
		
		for(int i=0;i<noteIconRects.size();i++)
		{
			PageBounds b = noteIconRects.get(i);
			if(b.pageIndex == pageIndex)
			{
				if(b.highlight.equals(icb.highlight))
				{
					added = true;
					break;
				}				
			}
		}
		
		if(!added)
		{
			noteIconRects.add(icb);
		}		
	}

	/**
	 * Only the search view's pagingEnd alert matters; it is handled on the FX thread.
	 */
	private void handleSearchPagingEvent(WebEvent<String> we)  
	{
		final ReflowableControl control=this;
		final String data = we.getData();		
		if(data.contains("systemevent:pagingEnd"))
		{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					processSystemEventForSearch(data,control);					
				}
			});
		}
	}
	
	/**
	 * Takes the searched chapter's page count from mainWebView, then waits one second before
	 * searching it and moving to the next chapter, giving the page time to settle.
	 */
	private void processSystemEventForSearch(String data,ReflowableControl control)
	{
		if(data.isEmpty() || data == null) return;
		
		if(data.contains("pagingEnd"))
		{
			System.out.println("processSystemEventForSearch");
			
			control.searchChapterCount = control.fetchTotalPageCount();
			control.isLoading = false;
			Timer t = new Timer(true);
			t.schedule(new TimerTask() {				
				@Override
				public void run() {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							control.searchInChapter();
							control.searchNextChapter();
						}
					});
				}
			}, 1000);
		}
	}
	
	/**
	 * Only the paging view's pagingEnd alert is handled, on the FX thread.
	 */
	private void handleLinearPagingEvent(WebEvent<String> we)
	{
		final String data = we.getData();
		if(data.contains("systemevent:pagingEnd"))
		{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					handlePagingEndForLinear(data);							
				}
			});
		}
	}
	
	/**
	 * Dispatches a pooled view's alert by its prefix: layout results go to handlePagingEnd and
	 * links go to handleLinkUrl, which reads the href out of the full alert string.
	 */
	private void handleWebViewEvent(final WebView targetWebView, WebEvent<String> we) {
		final String data = we.getData();	
		
		System.out.println(data);
		
		if(data.contains("systemevent:pagingEnd"))
		{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					handlePagingEnd(targetWebView,data);					
				}
			});
		}
		else if(data.contains("systemevent:link"))
		{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					handleLinkUrl(data);					
				}
			});
		}
		else if(data.contains("systemevent:msg"))
		{
			System.out.println(data);
		}
	}
	
	/**
	 * Reads the layout result of a pooled view from the alert, key by key in the order gap,
	 * pageWidth, numberOfPages, pageFactor, documentWidth and heightFactor. Example:
	 * "numberOfPages=12&pageFactor=..." sets that view's lastIndex to 12. The view is marked
	 * loaded last, so checkChapterLoaded never sees half-parsed metrics.
	 */
	final void handlePagingEnd(final WebView targetWebView,final String data)
	{
		if(data.isEmpty() || data == null) return;
		ReflowableControl control = this;		
		if(data.contains("pagingEnd"))
		{			
			final ViewState info = control.findWebViewInfo(targetWebView);				
			
			String substring1 = substringBetween(data, "gap=", "&pageWidth");
			Double.parseDouble(substring1); 
			
			substring1 = substringBetween(data, "pageWidth=", "&numberOfPages");
			control.pageWidth = (int)Double.parseDouble(substring1);
			
			substring1 = substringBetween(data, "numberOfPages=", "&pageFactor");
			info.lastIndex =  (int)Double.parseDouble(substring1);
			
			substring1 = substringBetween(data, "pageFactor=", "&time");
			double pageFactor1 = Double.parseDouble(substring1);

			substring1 = substringBetween(data, "documentWidth=", "&heightFactor");			
			double documentWidth = 0;
			// The script may send "undefined" for the document width, which then counts as 0.
			if(!substring1.equalsIgnoreCase("undefined"))
			{
				documentWidth = Double.parseDouble(substring1);
			}
			
			int pcount = (int) Math.ceil(documentWidth / pageFactor1);
			                                                  
			substring1 = substringBetween(data, "heightFactor=", "&end");
			control.pageHeight = Double.parseDouble(substring1);
			
			control.pageFactor = pageFactor1;
			control.lastPagingTime = System.currentTimeMillis();
			info.lastTime =control.lastPagingTime;

			long pagingTime = info.lastTime - info.firstTime;
			
			if(control.extractText)
			{
				control.extractPageText(targetWebView);
			}
			
			info.loaded = true;
		}				
	}	

	/**
	 * Starts the control once the book location is set: the weight decay timer, the local server,
	 * the layout, the ActionTask timer and the watermark decision. The book is then parsed and the
	 * start position opened. It returns early when bookName or baseDirectory is empty, with the
	 * timers already running. All exceptions are printed, not thrown.
	 */
	public void startInit()
	{
		try
		{
			ReflowableControl control = this;					
			if(control.weightTimer != null)
			{
				control.weightTimer.cancel();				
			}
			control.weightTimer = null;
			
			control.weightedLoad = 0;
			control.weightTimer = new Timer();
			WeightDecayTask weightDecayTask = control.new WeightDecayTask();
			// The first decay comes after twice the period (200 ms), then one every period.
			control.weightTimer.schedule(weightDecayTask, control.weightTimerPeriod << 1, control.weightTimerPeriod);
			
			try
			{
				ConnectionHandler connectionHandler = this.new ConnectionHandler();
				
				// The port comes from Setting and is shared with Book.parseXML.
				this.serverPort0 = Setting.getPort0();
				if(this.contentProvider != null)
				{
					server = new LocalServer(this.serverPort0,this.baseDirectory,this.contentProvider,connectionHandler);
				}
				server.start();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			layoutControls();
			
			control.actionTimer  = new Timer();
			ActionTask actionTask = control.new ActionTask();
			control.actionTimer.schedule(actionTask, 100,100);
		
			final ReflowableControl control5 = this;
			
			if(control5.isLicensed())			
			{
				control5.contentPane.getChildren().remove(watermarkText);
			}
			else
			{
				control5.watermarkText.setFill(Color.LIGHTGRAY);
			}
	
			control5.chapterIndex = -1;
			
			// A trailing slash is removed before the directory is given to the book.
			if(bookName.isEmpty() || baseDirectory.isEmpty()) return;			
			if(baseDirectory.endsWith("/"))
			{
				baseDirectory = baseDirectory.substring(0,baseDirectory.length() - 1);
			}						
			String des = baseDirectory;
			control5.book = new Book(control5.isDirectRead);
			control5.book.fileName = bookName;
			control5.book.baseDirectory  = des;
			
			control5.display("start #0");
			try
			{
				control5.book.parseXML(control5.serverPort0);		
				control5.display("start #1");
			}catch(Exception e)
			{			
				throw e;
			}
					
			if(startMode == 0)	
			{
				// A position start waits 20 ms and then runs on the FX thread.
				new Timer(true).schedule(new TimerTask() {
					
					@Override
					public void run() {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								control.gotoPageByPagePositionInBook(control.startPositionInBook);
							}
						});
					}
				}, 20);
			}
			else if(startMode == 1)
			{
				// A nav point start runs at once on the calling thread.
				gotoPageByNavPoint(startNavPoint);
			}				
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Same chapter: the page is picked at once from the position; other chapter: it is loaded and
	 * onChapterLoadFinished picks the page from the stored position.
	 */
	public void gotoPageByPagePosition(double pagePositionInChapter, int chapterIndex) 
	{
		this.pagePositionInChapter = pagePositionInChapter;
		
		if(this.chapterIndex == chapterIndex)
		{
			gotoPagePosition();			
		}
		else
		{						
			this.chapterIndex = chapterIndex;
			pendingMoveType = GOTO_POSITION_IN_PAGE;
			loadChapter(this.chapterIndex);
		}
	}

	public void gotoPageByPageIndex(int pageIndex) 
	{
		gotoPageIndexInChapter(pageIndex);
	}	
	public void gotoFirstPage() {
		gotoPageIndexInChapter(0);		
	}

	/**
	 * gotoRight and gotoLeft always mean forward and back; the turn methods map them for
	 * right-to-left books.
	 */
	public void gotoRight()
	{
		turnPageForward();		
	}
	public void gotoLeft()
	{
		turnPageBack();
	}
	
	/**
	 * The script is asked only when numberOfPagesInChapter is -1; its NaN, undefined or empty
	 * answers give -1.
	 */
	private int getTotalPageCount()
	{
		if(numberOfPagesInChapter != -1)
		{
			return numberOfPagesInChapter;
		}
		String v = executeScript("getTotalPageCount()");
		if(v == null || v.isEmpty() || v.equals("NaN") || v.equals("undefined"))
		{
			return -1;
		}
		return parseIntValue(v);
	}

	/**
	 * Counts the pages of the chapter in the search view; returns -1 for NaN, undefined or empty
	 * answers, and 1 when the answer cannot be parsed.
	 */
	final int fetchTotalPageCount() 
	{
		final ReflowableControl control = this;		
		String script = "getTotalPageCount()";
		String result = control.executeOnMainViewScript(script);
		if(result.isEmpty() || result.equalsIgnoreCase("NaN") || result.equalsIgnoreCase("undefined")) return -1;
		int count = 1;
		try
		{
			count= parseIntValue(result);			
		}catch(Exception e)
		{
			
		}
		return count;
	}

	public void gotoPageByPosition(double position) {
		gotoPageByPagePositionInBook(position);
	}
	public int getNumberOfChapters() {		
		return book.spine.size();
	}
	
	/**
	 * Looks for the page holding a unique node index, starting at uniqueIndexCounter and trying up
	 * to five successive indexes; each try advances the counter. Example: with the counter at 40,
	 * if 40 and 41 give NaN and 42 gives "3", page 3 is shown and the counter ends at 43. Without
	 * a result the stored page position is used.
	 */
	private void gotoPageFromUniqueIndex()
	{
		int pageIndex = -1;		
		int retryCount = 0;
		while(pageIndex == -1 && retryCount < 5)
		{			
			int index = uniqueIndexCounter;			
			uniqueIndexCounter++;
			if(index == -1)
			{
				pageIndex = 0;
			}
			else
			{
				String s = executeScript(String.format("getPageIndexFromUniqueIndex(%d)", index));
				if(s.isEmpty() || s.equals("NaN"))
				{
					pageIndex = -1;
				}
				else
				{
					pageIndex = (int)Double.parseDouble(s);
				}
			}
			retryCount += 1;
		}
		
		if(pageIndex == -1)
		{
			gotoPageByPagePosition(pagePositionInChapter, chapterIndex);
			return;
		}
		gotoPageByPageIndex(pageIndex);
	}
	
	public void gotoNextChapter()
	{
		if(chapterIndex != book.spine.size() - 1)
		{
			chapterIndex++;
			loadChapter(chapterIndex);
		}
		else
		{
			// pageMovedListener must be set, since the edge of the book is reported through it.
			pageMovedListener.onFailedToMove(false);
		}		
	}
	
	public void gotoPrevChapter()
	{
		if(chapterIndex != 0)
		{
			chapterIndex--;
			loadChapter(chapterIndex);
		}
		else
		{
			pageMovedListener.onFailedToMove(true);			
		}				
	}
	
	/**
	 * Moves one page towards the start of the reading order, or to the last page of the previous
	 * chapter. For right-to-left books it moves forward instead. Nothing happens while
	 * weightedLoad is above weightLimit.
	 */
	final void turnPageBack()
	{
		if(weightedLoad > weightLimit)
		{
			System.out.println("WeightedLoad exceeds the limitation.");
			return;
		}
		
		if(!isRTL())
		{
			if(pageIndex != 0)
			{
				pageIndex--;
				gotoPageIndexInChapter(pageIndex);
			}
			else
			{
				pendingMoveType = ReflowableControl.GOTO_LAST_PAGE;
				gotoPrevChapter();
			}
		}
		else
		{
			// In a right-to-left book, back on screen means a higher page index and, at the end,
			// the first page of the next chapter.
			int totalPageCount = getTotalPageCount();
			if (pageIndex < totalPageCount - 1)
			{
				pageIndex++;
				gotoPageIndexInChapter(pageIndex);
			}
			else 
			{
				pendingMoveType = ReflowableControl.GOTO_FIRST_PAGE;
				gotoNextChapter();
			}
		}
	}
		
	/**
	 * Mirror of turnPageBack: forward in left-to-right books, back in right-to-left ones, with the
	 * same load check.
	 */
	final void turnPageForward()
	{
		if(weightedLoad > weightLimit)
		{
			System.out.println("WeightedLoad exceeds the limitation.");
			return;
		}
		
		if(!isRTL())
		{	
			int totalPageCount = getTotalPageCount();
			if(pageIndex < totalPageCount - 1)
			{
				pageIndex++;
				gotoPageIndexInChapter(pageIndex);
			}
			else
			{
				pendingMoveType = ReflowableControl.GOTO_FIRST_PAGE;
				gotoNextChapter();
			}
		}
		else
		{
			if(pageIndex != 0)
			{
				pageIndex--;
				gotoPageIndexInChapter(pageIndex);
			}
			else 
			{
				pendingMoveType = ReflowableControl.GOTO_LAST_PAGE;
				gotoPrevChapter();
			}		
		}
	}
	
	/**
	 * Records one counted chapter from the paging view and reports it to the paging listener with
	 * the running count. Clearing isWaitingForPaging lets PagingTask load the next chapter.
	 */
	final void handlePagingEndForLinear(final String data)
	{
		if(data.isEmpty() || data == null) return;
		if(data.contains("pagingEnd"))
		{			
			String substring1 = substringBetween(data, "numberOfPages=", "&pageFactor");
			int pageCount =  (int)Double.parseDouble(substring1);
			
			PagingInformation pi  = this.makePagingInformation(this.loadingChapterIndex);
			pi.numberOfPagesInChapter = pageCount;
			this.pagedCount++;
			if(pagingListener != null)
			{
				pagingListener.onPaged(pi, this.pagedCount, this.chaptersToPage.size());
			}
			isWaitingForPaging = false;
		}				
	}
	
	/**
	 * Runs every 100 ms on pagingTimer and starts one chapter count at a time. It skips while a
	 * chapter loads or a count is pending, and stops the job once every chapter in chaptersToPage
	 * has been taken.
	 */
	final class PagingTask extends TimerTask
	{
		@Override
		public void run() {
			
			final ReflowableControl control = ReflowableControl.this;
			if(control.isLoading) return;
			if(control.isWaitingForPaging) return;
			final int i = control.pagingIndex;
			if(i >= control.chaptersToPage.size())
			{
				control.stopPagingTask();
				return;
			}
			// The chapter and the advanced index are set on the timer thread; the load itself is
			// posted to the FX thread.
			control.pagingChapterIndex = control.chaptersToPage.get(i);			
			
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					control.isWaitingForPaging = true;
					control.loadChapterForPaging(control.pagingChapterIndex);
				}
			});
			control.pagingIndex = i + 1;			
		}		
	}
	
	/**
	 * Lowers weightedLoad by weightDecayRate per tick, never below 0; a load of 5 is gone after
	 * five ticks, about 500 ms.
	 */
	final class WeightDecayTask extends TimerTask
	{
		private ReflowableControl owner;
		
		WeightDecayTask()
		{
			owner = ReflowableControl.this;
		}
		
		@Override
		public void run() {
			owner.weightedLoad = owner.weightedLoad - owner.weightDecayRate;
			if(owner.weightedLoad < 0)
			{
				owner.weightedLoad = 0;
			}
			if(owner.weightedLoad != 0)
			{
				System.out.println("WeightedLoad " + owner.weightedLoad);
			}
		}
	}
	
	/**
	 * Starts counting pages for every chapter whose count is still unknown, where
	 * getPagingPageCount returns 0. It does nothing when a job runs, without a paging listener or
	 * when every count is already known. Otherwise it reports the start and schedules PagingTask
	 * after 200 ms, then every 100 ms.
	 */
	public void startPagingTask()
	{
		ReflowableControl control = this;
		if(isPaging) return;
		if(pagingTimer != null)
		{
			pagingTimer.cancel();
		}
		pagingTimer = null;
		
		if(pagingListener == null)
			return;
		
		if(!isPaging)
		{
			control.chaptersToPage.clear();
			for(int chapterIndex=0;chapterIndex<book.spine.size();chapterIndex++)
			{								
				PagingInformation pi = this.makePagingInformation();
				pi.chapterIndex = chapterIndex;
				
				int pageCount = getPagingPageCount(pi);
				
				if(pageCount == 0)
				{				
					control.chaptersToPage.add(chapterIndex);
				}
			}
		}
		
		if(chaptersToPage.size() == 0) return;
		pagingListener.onPagingStarted(bookCode, chaptersToPage.size());		
		pagingIndex = 0;
		isPaging = true;
		pagedCount = 0;		
		pagingTimer = new Timer();
		PagingTask c = new PagingTask();
		pagingTimer.schedule(c, 200, 100);
	}

	/**
	 * Stops the counting job. On the FX thread it caches the pages before the current chapter,
	 * reports the finish, sends a page-moved update 300 ms later and clears the flags; the extra
	 * thread clears isWaitingForPaging as well.
	 */
	public void stopPagingTask()
	{
		ReflowableControl control = this;
		if(!control.isPaging) return;
		if(pagingTimer != null)
		{
			pagingTimer.cancel();
		}
		pagingTimer = null;
		
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				if(control.isPaging && control.pagingListener != null)
				{
					control.cachePageIndexInBook();
					control.pagingListener.onPagingFinished(control.bookCode, control.pagedCount, control.chaptersToPage.size());
					new Timer(true).schedule(new TimerTask() {
						@Override
						public void run() {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									control.notifyPageMoved();
								}
							});
						}
					}, 300);
				}
				control.isPaging = false;
				control.isWaitingForPaging = false;
			}
		});
		
		new Thread(pagingThreadTask).start();
	}
	
	/**
	 * Formats the RGB channels as six hex digits, so Color.RED gives "FF0000"; the alpha channel
	 * is dropped.
	 */
	public String colorToHexString(Color color) {
        return String.format("%02X%02X%02X", 
            (int)(color.getRed() * 255),
            (int)(color.getGreen() * 255),
            (int)(color.getBlue() * 255));
    }
	
	/**
	 * Builds a colour from the integer's hex digits, so 0xdadada becomes "dadada".
	 */
	public Color intToColor(int v)
	{
		return Color.web(Integer.toHexString(v));
    }
	
    /**
     * Only stores the colour; postProcessWebView applies it to pages loaded later when it is not
     * the default colour object.
     */
    public void setForegroundColor(Color c)
    {
    	foregroundColor = c;
    }

	public void changeForegroundColor(Color color) 
	{
		final WebView webView = activeWebView;
		
		setWebForegroundColor(webView,color);
	}
	
	/**
	 * Stores the colour even when there is no view, so later loads still apply it.
	 */
	private void setWebForegroundColor(WebView webView,Color color1) 
	{
		foregroundColor = color1;
		
		if(webView==null) return;
		final String script = "setForegroundColor('%s')";
		String color = colorToHexString(color1);
		String script2 = String.format(script, color);		
		runScript(webView,script2);			
	}
	public Book getBook()
	{
		return book;
	}

	public void setBaseDirectory(String path) {
		baseDirectory = path;
	}

	public void setBookName(String bn) {
		bookName = bn;
	}

	public void setBookCode(int bookCode)
	{
		this.bookCode = bookCode;
	}
	
	/**
	 * Splits a file path into the base directory and the book file name that startInit reads.
	 */
	public void setFilePath(String filePath) 
	{
		final File f = new File(filePath);
		String parent = f.getParent();
		String filename = f.getName();
		
		setBaseDirectory(parent);
		setBookName(filename);
	}
	
	public void setContentProvider(ContentProvider contentProvider)
	{
		this.contentProvider = contentProvider;
	}

	/**
	 * Clears the browser selection later on the FX thread, not before this method returns.
	 */
	public void deselect() 
	{
		if(activeWebView==null) return;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				runScript(activeWebView,"document.getSelection().removeAllRanges();");
			}
		});
	}
	
	/**
	 * Always moves the given view to page 0, whatever pageIndex is passed.
	 */
	private void moveToPageZero(final WebView webView, int pageIndex) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				String script = "movePage(" + 0 + ");";
				runScript(webView,script);						
			}
		});
	}
	
	/**
	 * Turns pagePositionInChapter into a page by rounding. With 12 pages, 0.5 gives page 6 and 1.0
	 * gives 12, which is clamped to 11; a negative result becomes 0.
	 */
	private void gotoPagePosition()
	{
		ReflowableControl control = this;		
		control.pageIndex = (int) Math.round(control.numberOfPagesInChapter * control.pagePositionInChapter);		
		if(control.pageIndex >= control.numberOfPagesInChapter)
		{
			control.pageIndex = control.numberOfPagesInChapter - 1;
		}
		
		if(control.pageIndex < 0)
		{
			System.out.println("pageIndex error !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			control.pageIndex = 0;
		}		
		gotoPageIndexInChapter(control.pageIndex);
	}
	
	public String getTextInPage() {
		String s = executeScript("getTextInPage()");
		if(s == null || s.isEmpty()) return "";
		return s;
	}
	
	/**
	 * Removes double quotes and parses the rest, so "\"42\"" gives 42.
	 */
	private static int parseQuotedInt(String v)
	{
		String v2 = v.replaceAll("\"", "");		
		return Integer.parseInt(v2);
	}
	/**
	 * Reports the current page to the page-moved listener on the FX thread. Book-wide numbers are
	 * added when no paging job runs; when text extraction is on, the page's first character
	 * offset, text length and description are added too. Each of these is -1 or empty when the
	 * page text does not split into exactly three parts.
	 */
	final void notifyPageMoved()
	{
		if(pageMovedListener != null)
		{				
			PageInformation info = new PageInformation();		
						
			info.bookCode = bookCode;
			info.chapterIndex = chapterIndex;
			info.pageIndex = pageIndex;
			info.chapterTitle = book.getChapterTitle(chapterIndex);
			info.numberOfChaptersInBook = book.spine.size();		
			info.numberOfPagesInChapter = numberOfPagesInChapter;
			info.pagePositionInBook = (chapterIndex + (double)pageIndex/(double)numberOfPagesInChapter) / info.numberOfChaptersInBook;
			info.pagePositionInChapter = pageIndex / (double)numberOfPagesInChapter; 
			
			currentPageInformation = info;
			
			if(this.isGlobalPagination())
			{
				if(!isPaging)
				{
					info.pageIndexInBook = getPageIndexInBook();			
					info.numberOfPagesInBook = getNumberOfPagesInBook();
				}
			}
			
			if(extractText)
			{
				String v = getTextInPage();
				v = unescapeJsString(v);
				if(v != null)
				{
					// The page text is split on a fixed marker string into offset, length and
					// description.
					String parts[] = v.split("ASDFASDFASDF");
					
					int firstCharacterOffsetInPage = -1;
					int textLengthInPage = -1;
					String description = "";
	
					if(parts != null && parts.length == 3)
					{
						firstCharacterOffsetInPage = parseQuotedInt(parts[0]);
						textLengthInPage = parseQuotedInt(parts[1]);
						String v2 =  parts[2];					
						description = unescapeJsString(v2);					
					}

					currentPageInformation.firstCharacterOffsetInPage = firstCharacterOffsetInPage;
					currentPageInformation.textLengthInPage = textLengthInPage;
					currentPageInformation.pageDescription = description;
				}
			}		
			// The callback reads currentPageInformation when it runs, so a newer page move before
			// then is the one reported.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					pageMovedListener.onPageMoved(currentPageInformation);
				}
			});			
		}	
	}
	
	/**
	 * A square control counts as portrait.
	 */
	public boolean isPortrait() {
		if(getWidth() <= getHeight())
		{
			return true;
		}
		return false;
	}
	
	public void setGlobalPagination(boolean b) {
		isGlobalPaginationEnabled = b;
	}
	
	public boolean isGlobalPagination()
	{
		return isGlobalPaginationEnabled;
	}
	
	/**
	 * Captures the layout settings that decide page counts; it is the key for looking up cached
	 * counts in pagingInformations.
	 */
	public PagingInformation makePagingInformation()
	{		
		PagingInformation pi = new PagingInformation();		
		pi.bookCode = bookCode;
		pi.fontName = fontName;
		pi.fontSize = fontSize;
		pi.lineSpacing = lineSpacing;
		pi.isPortrait = isPortrait();
		pi.verticalGapRatio = verticalGapRatio;
		pi.horizontalGapRatio = horizontalGapRatio;
		pi.isDoublePagedForLandscape = isDoublePagedForLandscape;
		pi.width = contentPane.getWidth();
		pi.height = contentPane.getHeight();	
		return pi;
	}
	
	public PagingInformation makePagingInformation(int chapterIndex)
	{
		PagingInformation pi = new PagingInformation();		
		pi.bookCode = bookCode;
		pi.chapterIndex = chapterIndex;
		pi.fontName = fontName;
		pi.fontSize = fontSize;
		pi.lineSpacing = lineSpacing;
		pi.isPortrait = isPortrait();
		pi.verticalGapRatio = verticalGapRatio;
		pi.horizontalGapRatio = horizontalGapRatio;
		pi.isDoublePagedForLandscape = isDoublePagedForLandscape;
		pi.width = contentPane.getWidth();
		pi.height = contentPane.getHeight();	
		return pi;
	}
	
	/**
	 * Adds the known page counts of the chapters before the given one; unknown counts add 0. With
	 * counts 10, 12 and 8, chapter 2 starts after 22 pages.
	 */
	private int sumPagesBeforeChapter(int chapterIndex)
	{
		int count = 0;		
		for(int c=0;c<chapterIndex;c++)
		{
			PagingInformation pi = this.makePagingInformation(c);
			int pageCount = getPagingPageCount(pi);
			count += pageCount;				
		}
		return count;
	}

	public int getPageIndexInBookByPageIndexInChapter(int chapterIndex,int pageIndexInChapter)
	{		
		int ps = sumPagesBeforeChapter(chapterIndex);
		return ps + pageIndexInChapter;		
	}
	
	/**
	 * With counts 10 and 12, chapter 1 at position 0.5 gives 10 + 6 = 16.
	 */
	public int getPageIndexInBookByPagePositionInChapter(int chapterIndex,double pagePositionInChapter)
	{
		return sumPagesBeforeChapter(chapterIndex) + (int)(getNumberOfPagesInChapter(chapterIndex) * pagePositionInChapter);
	}
	
	public int getPageIndexInChapterByPagePositionInChapter(int chapterIndex,double pagePositionInChapter)
	{
		return (int)(getNumberOfPagesInChapter(chapterIndex) * pagePositionInChapter);
	}
	
	/**
	 * Page number in the whole book, from the cached sum of earlier chapters plus pageIndex. The
	 * cache is filled on first use and cleared whenever a chapter is activated.
	 */
	public int getPageIndexInBook()
	{	
		ReflowableControl control = this;		
		if(control.cachedPageIndexInBook != -1) return control.cachedPageIndexInBook + control.pageIndex;
		control.cachedPageIndexInBook = 0;
		int chapterIndex = control.chapterIndex;
		
		for(int c=0;c<chapterIndex;c++)
		{
			PagingInformation pi = control.makePagingInformation(c);
			int pageCount = control.getPagingPageCount(pi);
			control.cachedPageIndexInBook += pageCount;	
		}
		
		return control.cachedPageIndexInBook + control.pageIndex;
	}
	
	void cachePageIndexInBook()
	{
		int chapterIndex = this.chapterIndex;
		int sum = 0;
		for(int c=0;c<chapterIndex;c++)
		{
			sum += getPagingPageCount(makePagingInformation(c));
		}
		cachedPageIndexInBook = sum;
	}
	
	/**
	 * Total pages in the book, or 0 as soon as any chapter's count is unknown. The sum is cached
	 * only when every count is known, and -1 is returned without a book or on an exception.
	 */
	public int getNumberOfPagesInBook() 
	{
		try
		{		
			ReflowableControl control = this;				
			if(control.cachedNumberOfPagesInBook != -1) return control.cachedNumberOfPagesInBook;		
			if(control.book == null || control.book.spine == null) return -1;
			
			int sum = 0;
			for(int c=0;c<control.book.spine.size();c++)
			{
				PagingInformation pi = control.makePagingInformation(c);			
				int pageCount = control.getPagingPageCount(pi);			
				if(pageCount == 0)
				{
					return 0;
				}
				sum += pageCount;
			}
			control.cachedNumberOfPagesInBook = sum;
			return sum;
		}
		catch(Exception e)
		{			
			return -1;
		}
	}
	
	/**
	 * Returns the page count for the given settings, or 0 when unknown. Outside a paging job a
	 * stored non-zero answer is reused; otherwise the paging listener is asked, and a non-zero
	 * answer is stored. Without a listener the result is always 0.
	 */
	private int getPagingPageCount(PagingInformation pi) 
	{
		int pageCount = 0;  
		ReflowableControl control = this; 
		{			
			if(!control.isPaging)
			{
				PagingInformation found = null;				
				for(int i=0;i<control.pagingInformations.size();i++)
				{
					PagingInformation pi1 = control.pagingInformations.get(i);
					if(pi1.equals(pi))
					{
						found = pi1;
						break;
					}
				}
				if(found != null && found.numberOfPagesInChapter != 0)
				{
					return found.numberOfPagesInChapter;										
				}				
			}
			
			if(control.pagingListener != null)
			{
				pageCount = control.pagingListener.getNumberOfPagesForPagingInformation(pi);
				pi.numberOfPagesInChapter = pageCount; 
				
				if(pageCount != 0)
				{
					this.pagingInformations.add(pi);
				}
			}			
		}
		return pageCount;
	}
	
	/**
	 * With counts 10, 12 and 8, page 15 of the book is in chapter 1; pages past the end map to
	 * chapter 0.
	 */
	public int getChapterIndexByPageIndexInBook(int pageIndexInBook)
	{
		int sum  = 0;		
		for(int c=0;c<book.spine.size();c++)
		{
			PagingInformation pi = this.makePagingInformation(c);			
			int pageCount = getPagingPageCount(pi);						
			
			sum += pageCount;
			if(pageIndexInBook < sum)
			{
				return c;				
			}
		}
		
		return 0;
	}
	
	/**
	 * With counts 10, 12 and 8, page 15 gives sum 22, 7 pages left, and page 12 - 7 = 5 of chapter
	 * 1; past the end it returns 0.
	 */
	public int getPageIndexByPageIndexInBook(int pageIndexInBook)
	{
		int sum  = 0;
		int pageCount = 0;
		for(int c=0;c<book.spine.size();c++)
		{
			PagingInformation pi = this.makePagingInformation(c);			
			pageCount = getPagingPageCount(pi);						
			
			sum += pageCount;
			if(pageIndexInBook < sum)
			{
				int lastCount = sum - pageIndexInBook;
				int pageIndex = pageCount - lastCount;				
				return pageIndex;
			}
		}
		
		return 0;
	}
	
	public int getNumberOfPagesInChapter(int chapterIndex)
	{
		PagingInformation pi =  this.makePagingInformation(chapterIndex);
		int np = getPagingPageCount(pi);
		return np;
	}
	
	/**
	 * Returns only the position inside the chapter; page 5 of 12 gives about 0.417, and an unknown
	 * count gives 0.
	 */
	public double getPagePositionByPageIndexInBook(int pageIndexInBook)
	{
		int chapterIndex = getChapterIndexByPageIndexInBook(pageIndexInBook);
		int pageIndex = getPageIndexByPageIndexInBook(pageIndexInBook);		
		int numberOfPages = this.getNumberOfPagesInChapter(chapterIndex);		
		double pagePositionInChapter = 0;
		if(numberOfPages != 0)		
		{
			pagePositionInChapter = (double)pageIndex / (double)numberOfPages;
		}		
		return pagePositionInChapter;		
	}
	
	/**
	 * With counts 10, 12 and 8, page 15 gives (1 + 5/12) / 3, about 0.472; an unknown count gives
	 * 0.
	 */
	public double getPagePositionInBookByPageIndexInBook(int pageIndexInBook) 
	{
		int chapterIndex = getChapterIndexByPageIndexInBook(pageIndexInBook);
		int pageIndex = getPageIndexByPageIndexInBook(pageIndexInBook);		
		int numberOfPages = this.getNumberOfPagesInChapter(chapterIndex);
		int totalChapterCount = this.getNumberOfChapters();
		if(numberOfPages != 0 && totalChapterCount != 0)		
		{
			double pagePositionInChapter = (double)pageIndex / (double)numberOfPages;
			double pagePositionInBook = (chapterIndex + pagePositionInChapter) / totalChapterCount;
			return pagePositionInBook;
		}
		return 0.0;
	}

	public int getPageIndexInChapter() {
		return pageIndex;
	}

	public int getNumberOfPagesInChapter() {
		return numberOfPagesInChapter;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public int getNumberOfChaptersInBook()
	{
		return book.spine.size();
	}

	public String getChapterURL(int chapterIndex)
	{
		if(chapterIndex < 0 || chapterIndex >= book.spine.size()) return null;
		ItemRef spineItem = getItemRef(chapterIndex);		
		return spineItem.fullPath;
	}

	/**
	 * Shows a page of the current chapter, adds to the load, updates the stored position, redraws
	 * highlights and reports the move. The field keeps the requested index while the script gets
	 * it clamped to the last page: with 10 pages, 12 moves to page 9. A chapter with no known
	 * pages is treated as having one.
	 */
	void gotoPageIndexInChapter(int index) 
	{
		
		ReflowableControl control = this;				
		
		control.addWeight(control.gotoWeight);
		
		control.pageIndex = index;
		if(control.numberOfPagesInChapter == 0)
		{
			control.numberOfPagesInChapter = 1;
		}
		
		final int pageIndex = (index >= control.numberOfPagesInChapter)? control.numberOfPagesInChapter - 1 : index;					
		control.deselect();
		
		control.pagePositionInChapter = (double)control.pageIndex / (double)control.numberOfPagesInChapter;
		
		if(control.activeWebView != null)
		{
			// moved at once, so that notifyPageMoved below reads the text of the new page
			runScript(control.activeWebView, "movePage(" + pageIndex + ");");
		}
		
		// Any move that was still pending is dropped once a page has been shown.
		control.pendingMoveType = ReflowableControl.GOTO_NONE;
		
		control.highlightRectsDrawer.drawHighlights();
		control.notifyPageMoved();
	}
	
	/**
	 * Parses a number that may carry a fraction and truncates it, so "3.0" gives 3.
	 */
	static int parseIntValue(String v)
	{
		double d = Double.parseDouble(v); 
		int i = (int)d;
		return i;
	}
	
	/**
	 * Prepares a pooled view after its document loads: it injects the core script and the
	 * listener's script for the view's chapter, applies a non-default text colour and requests the
	 * layout. Errors only print their message.
	 */
	void postProcessWebView(WebView webView)
	{
		try
		{
			runScript(webView, Script.coreScript());
			ViewState info = findWebViewInfo(webView);
			System.out.println("postProcess for " + info.index);
			if(scriptListener != null)
			{
				String scriptForChapter = scriptListener.getScriptForChapter(info.index);
				if(scriptForChapter != null)
				{
					runScript(webView, scriptForChapter);
				}
			}
			if(foregroundColor != defaultForegroundColor)
			{
				setWebForegroundColor(webView, foregroundColor);
			}
			resizeWebView(webView, false);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Lays out the paging view with the shorter nine-argument resizeLayout call, 10 px less height
	 * and an integer font size, then moves it to page 0; errors are ignored.
	 */
	void setupHiddenWebView()
	{
		try
		{
			executeOnHiddenView(Script.coreScript());
			String sb = "false";
			if(isDoublePaged())
			{
				sb = "true";
			}
			String si = "false";
			double heightv = contentPane.getHeight() - 10;
			double widthv = contentPane.getWidth();
			executeOnHiddenView(String.format(Locale.US, "resizeLayout(%f,%f,'%s',%d,%d,%f,%f,%s,%s)",
					widthv,
					heightv,
					fontName,
					fontSize,
					lineSpacing,
					horizontalGapRatio,
					verticalGapRatio,
					sb,
					si));
			moveToPageZero(hiddenWebView, 0);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Same setup for the search view, whose pagingEnd alert then lets processSystemEventForSearch
	 * search the chapter; layout errors are printed.
	 */
	void setupMainWebView()
	{
		try
		{
			executeOnMainView(Script.coreScript());
			try
			{
				String sb = "false";
				if(isDoublePaged())
				{
					sb = "true";
				}
				String si = "false";
				double heightv = contentPane.getHeight() - 10;
				double widthv = contentPane.getWidth();
				executeOnMainView(String.format(Locale.US, "resizeLayout(%f,%f,'%s',%d,%d,%f,%f,%s,%s)",
						widthv,
						heightv,
						fontName,
						fontSize,
						lineSpacing,
						horizontalGapRatio,
						verticalGapRatio,
						sb,
						si));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			moveToPageZero(mainWebView, 0);
		}
		catch(Exception e)
		{
		}
	}
}
