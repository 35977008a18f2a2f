/*
 * Displays a fixed-layout book in a JavaFX pane, one or two pages at a time. startInit starts a
 * load-decay timer and the local servers, parses the book and its page sizes, builds the web
 * views, and then calls reloadDisplay. reloadDisplay generates a spread page with several slot
 * divs and has the main view load it as blank.html. Once it loads, gotoPageInternal fills the
 * slots with page iframes and brings one slot to the front. Page scripts report mouse, link and
 * highlight events through alert(), and handleAlert dispatches them. Search and caching load
 * chapters into two hidden views through the capture port.
 */
package com.syrevan.epub_desktop;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements ParallelListener, and loadBook registers this object as the media overlay player's
 * listener. As an Initializable it also builds its views when loaded from FXML, without a book.
 */
public class FixedControl extends StackPane implements ParallelListener, Initializable {
	/** WebView */
	Pane contentPane = new Pane(); //to separate watermarkText and main web view. 
	/**
	 * Added after contentPane, so it lies on top. buildViews turns off pick-on-bounds, so clicks
	 * outside the two buttons fall through to the web view.
	 */
	private AnchorPane overlayPane = new AnchorPane(); //an overlay layer
	WebView mainView = new WebView(); //the main page view
	/**
	 * Receives one page at a time while caching. Its zoom and size come from captureScale, and
	 * snapshotView reads its pixels after each load.
	 */
	WebView captureView = new WebView();
	/**
	 * Used as the search view: searchNextChapter loads a chapter here, and its load listener runs
	 * findAll over the loaded text.
	 */
	WebView thumbnailView = new WebView();
	/**
	 * Index of the left page of the spread on screen. In single-paged mode spine item n has index
	 * 2n-1, so -1 means the first item.
	 */
	int currentPageIndex = 0;//current page indexes displaying on views.
	public Book book; //a book object.
	/**
	 * -1 means "take the book's value" in loadBook. isDoublePaged treats 8 and 2 as single, and 0,
	 * 4, 1 and any other value as double.
	 */
	public int spread = -1; //represents the current spread.
	PageMovedListener pageMovedListener;
	public ContentProvider contentProvider;
	public ContentProvider contentProviderForCache;
	public LocalServer server;
	/**
	 * Capture and search loads reach this server by swapping serverPort for capturePort in a page
	 * URL.
	 */
	public LocalServer serverForCapture;//server used for capturing page images
	public String baseDirectory; //the base directory for the book
	public String bookName; //the file name of the book(including extension)
	public int bookCode;
	/**
	 * Only reloadDisplay reads this, and it writes false again right after, so updateScale runs on
	 * every reload.
	 */
	public boolean isPageCalced=false; //to check the page layout is calced or not. 
	public int topMargin = 0; //top margin around the content
	public int leftMargin = 0; //left margin around the content
	/**
	 * updateScale sets both scales, and reloadDisplay and applyViewport write them into the
	 * viewport meta tag of the spread page.
	 */
	public double initialScale; //initial scale
	public double minimumScale = 0.1f; //minimum scale
	/**
	 * Content size including margins on both sides. updateZoom fits totalContentHeight to the
	 * control height, and with the Curl transition it is also the vertical spacing between slot
	 * divs.
	 */
	public double totalContentWidth;
	public double totalContentHeight;
	/**
	 * gotoPageInternal sets both URLs to the shown pages' paths, or about:blank when a side is
	 * empty; reloadDisplay resets them before it builds the template.
	 */
	private String leftPageUrl = "about:blank"; //url for the left page
	private String rightPageUrl = "about:blank"; //url for the right page
	/**
	 * Substituted for the CENTERPNG and STACKPNG placeholders when the spread page is built.
	 */
	public String encodedCenter = ""; //encoded center image	
	public String encodedStack = ""; //encoded stacked page image
	/**
	 * Subtracted from the right edge of the content to give RIGHTSTACKX in the spread template.
	 */
	private int stackWidth = 12; //the width of the stacked side image
	/**
	 * buildViews sets it to None. With Curl, slot divs are stacked vertically and scrolled to
	 * instead of being hidden behind each other.
	 */
	private PageTransition transition;
	public Color windowColor = Color.DARKGRAY;
	public Color backColor = Color.WHITE;
	/**
	 * Set by reloadDisplay and cleared by a timer 100 ms later. While set, further reloadDisplay
	 * calls return at once and updateLayout does not check for a spread change.
	 */
	boolean reloading = false;
	/**
	 * Set by setPageIndexes for the spread being shown, but computeSpreadIndex also overwrites
	 * both when a selection or highlight is parsed.
	 */
	private int leftPageIndex;
	private int rightPageIndex;
	
	/** previous/next buttons */
    public Button toLeftButton = new Button();//go to left button
    public Button toRightButton = new Button();//go to right button
	public Image toLeftImage; //image for the left button
	public Image toRightImage; //image for the right button
	/**
	 * Width in pixels of each navigation button strip along the left and right edges.
	 */
	public double navigationArea = 25; //function area for displaying buttons
	
	/** MediaOverlay functionalities*/
	private GroupNode leftOverlay=null; //GroupNode for the left page.
	/**
	 * Parsed media overlay group for the right page, set only in double-paged mode by
	 * gotoPageInternal.
	 */
	private GroupNode rightOverlay=null; //GroupNode for the right page.
	private boolean hasOverlay = false; //indicate whether it has overlay or not.
	private MediaOverlayPlayer overlayPlayer = null; //MediaOverlayPlayer
	private MediaOverlayListener overlayListener = null; //MediaOverlayListener
	
	/** Caching Management*/
	ArrayList<Integer> pagesToCache = new ArrayList<Integer>();
	/**
	 * Set at the end of loadBook; CachingTask does nothing until then.
	 */
	boolean loaded = false;
	/**
	 * True from the moment a page is sent to the capture view until onCaptureLoaded, so the
	 * caching timer never starts a second page while one is loading.
	 */
	boolean cachingInProgress = false;
	SearchListener searchListener = null;

	/** Constants */
	private double calibrationLeft = -10; //horizontal offset added to SVG markers.
	/**
	 * With the default -10 and -5, a marker from a rectangle at x 100 is drawn at x 90 and moved
	 * up 5.
	 */
	private double calibrationTop = -5; //vertical offset added to SVG markers.
	/**
	 * setCaptureScale keeps it in the range above 0 up to 0.25.
	 */
	private double captureScale = 0.2f; //scale of captured image
	private SVGTextListener svgTextListener;
	/**
	 * Filled by the loadSVGsRunnable thread while the FX thread may read it during a search, so
	 * the list is synchronized.
	 */
	private List<ChapterText> chapterTexts = Collections.synchronizedList(new ArrayList<ChapterText>());
	
	
	/*
	 * SVG Document for left and right page respectively.
	 */
	SVG leftSVG; //The SVG document for the left page.
	/**
	 * showPage rebuilds leftSVG and rightSVG when SVG text mode is on; the selection and text
	 * methods read them.
	 */
	SVG rightSVG; //the SVG document for the right page.
	
	/*
	 * search variables 
	 */
	private boolean searchPending;
	int chapterSearchCount;
	int totalSearchCount;
	String searchKeyword;
	/**
	 * Index of the next chapter to load; it is post-incremented, so results for the chapter just
	 * searched use searchChapterIndex-1.
	 */
	private int searchChapterIndex;
	private boolean searchRunning;
	/**
	 * Set by stopSearchForNormal and read by searchNextChapter, which then ends the search instead
	 * of loading the next chapter.
	 */
	private boolean searchStopped;
	/**
	 * Filled by backupPosition with the spread that held the current page when a normal search
	 * started.
	 */
	private int backupPageIndex;
	private int backupLeftPage;
	private int backupRightPage;
	
	/*
	 * internal variables
	 * 
	 */
	boolean scriptTargetLeft = true;
	/**
	 * Supplies the stored highlights for a page index when highlights are redrawn, and receives
	 * insert, update, delete and hit events.
	 */
	HighlightListener highlightListener;
	Highlight selectedHighlight;
	
	/**
	 * Both ports come from Setting in startInit and go back to -1 in destory.
	 */
	private int serverPort = -1;
	private int capturePort = -1; //this port is used only for capturing page image.
	private String licenseKey;
	private boolean licenseChecked=false;
	private boolean licenseValid=false;
	private Text watermarkText;
	
	/**
	 * Grows by loadIncrement on each page move and by cacheLoadStep on each cached page, up to
	 * maxLoad. LoadDecayTask subtracts loadDecayRate every timerPeriod ms. gotoPageInternal
	 * refuses to run at loadLimit or above: six quick moves give 18, so the seventh is dropped
	 * until one tick brings the level to 17.4.
	 */
	double loadLevel = 0.0f; //to check whether the current web view is busy or not.
	private int timerPeriod = 100; // the tick time for internal timer. 
	double maxLoad = 20;
	double cacheLoadStep = 1.0f;
	private double loadIncrement = 3.0f; //how much a command impacts loading state.
	double loadDecayRate = 0.6f; //how fast the loading load decay. 
	private double loadLimit = 18.0f; //if the current load is larger than this, the command will be ignored. 
	private Timer loadTimer; //a timer for decaying the loading load.
	
	/**
	 * One slot per div in the spread page. Each slot records the left and right page indexes
	 * loaded into it, and -100 marks a free slot.
	 */
	ArrayList<PageSlot> pageSlots = new ArrayList<PageSlot>(); //a slot management for an expanded flow. 
	PageInformation pageInformation; //a page information object for pageMovedListener.
	private Timer cachingTimer; //a timer for caching
	CacheListener cacheListener; //the cache listener which informs caching event.
	/**
	 * cachedCount is the position in pagesToCache and cachingIndex the spine index currently in
	 * the capture view.
	 */
	int cachedCount=0; //the number of cached pages
	int cachingIndex=0; 
	ClickListener clickListener; 
	/**
	 * Appended to the injected page script when ConnectionHandler serves fixedScript.js, so it
	 * runs in every page frame.
	 */
	String customScript = ""; //a custom script javascript set by developer. 
	private String selectedText = ""; //the selected text by drag operation.
	private SelectionListener selectionListener;
	private boolean scrollBarEnabled=true; //whether the scroll bar of the web view is enabled or not. 
	/**
	 * Filled by loadBook with one size per spine item; allSizesEqual chooses which size becomes
	 * the book's fixed size.
	 */
	private ArrayList<PageSize> pageSizes = new ArrayList<PageSize>();
	private boolean allSizesEqual=true;
	/**
	 * Mouse state reported by the page scripts in page coordinates. The down and up pairs define
	 * the drag box for SVG selection, and mouseX and mouseY hold the last click in content-pane
	 * coordinates.
	 */
	private boolean mouseDown=false;
	private int downX;
	private int downY;
	private int upX;
	private int upY;
	double mouseX;
	double mouseY;
	private int downPageIndex=-1;
	private int upPageIndex=-1;
		
	
	
	/*
	 * Timer task for recaculating the properties when the size of the window is updated. 
	 */
	public Timer recalcTimer = null;
	/**
	 * Replaced on every startRecalcTask call; only the timer is cancelled when it is replaced.
	 */
	public RecalcTask recalcTask;
	/**
	 * When false, updateLayout still rescales but never reloads the spread after a change of
	 * orientation.
	 */
	private boolean resizingEnabled = true;
	
	
	/*
	 * a page resizing is occurred after checking the spread is changed or not. 
	 */
	private boolean wasDoublePaged = true; //assumed to start displaying with double paged. 
	/**
	 * Run on a fresh thread by scheduleGotoPage and the link handlers. It reads targetPageIndex,
	 * so callers set that field first.
	 */
	Runnable gotoRunnable = new Runnable() {
		@Override
		public void run() {
			// Clearing the list makes initPageSlots create fresh free slots, so the spread and its
			// neighbours are loaded again into the existing divs.
			pageSlots.clear();
			setPageIndexes(targetPageIndex);
			gotoPageInternal(currentPageIndex);
		}
	};
	/**
	 * Set by gotoPageBySearchResult and drawn, then cleared, by drawSearchResult after
	 * highlightDelay.
	 */
	private Highlight pendingHighlight;
	SearchResult pendingSearchResult;
	int targetPageIndex;
	/**
	 * Count of slot divs in the spread page and of entries in pageSlots; the default gives 6.
	 */
	private int maxDivs = 6;
	/**
	 * The generated spread page. ConnectionHandler returns it for blank.html, so it must be set
	 * before the main view requests that URL.
	 */
	String pageHtml;
	private boolean useSVG = false;
	/**
	 * Delay in milliseconds between a page move and the drawing of a pending search result.
	 */
	private int highlightDelay = 2000;
	public int currentDivIndex=0;
	
	/**
	 * Built when SVG text mode is on: extracts the text of every spine item into chapterTexts for
	 * later searching. Runs on its own thread from loadBook, waits 100 ms after each item that has
	 * an SVG, and does nothing unless preloadSVGs is set.
	 */
	private Runnable loadSVGsRunnable = new Runnable() {
		public void run() {
			try {
				if (preloadSVGs==false) return;
				display("loadSVGs started");
				chapterTexts.clear();
				for (int i=0;i<book.spine.size();i++) {
					SVG svg = book.makeSVGByPageIndex(i);
					if (svg!=null) {
						ChapterText svgtext = new ChapterText(svg.text,i,book.spine.size());
						chapterTexts.add(svgtext);
						Thread.sleep(100);
					}
				}
				display("loadSVGs ended");
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * When set, SVG searches read chapterTexts; otherwise each searched chapter's SVG is built at
	 * search time.
	 */
	private boolean preloadSVGs = false;
	
	public void setLicenseKey(String key) {
		this.licenseKey = key;
	}
	
	/**
	 * Clamps the scale: 0 or a negative value becomes 0.1 and 0.5 becomes 0.25. Takes effect on
	 * the capture view only when buildViews runs.
	 */
	public void setCaptureScale(double value) {
		if (value<=0) value = 0.1;
		if (value>0.25) value = 0.25f;
		this.captureScale = value;
	}
	
	/**
	 * Validates licenseKey once and caches the result. The key must be 19 characters with dashes
	 * at positions 4, 9 and 14, leaving four 4-character groups that must parse as hex. Each
	 * group's remainder by a fixed modulus is then tested, the second one against
	 * Setting.getVersion(); any failed test makes the result false.
	 */
	public boolean isLicensed() {
		if (licenseChecked) {
			return licenseValid;
		}
		else {
			// Marked as checked before validation, so a key set after the first call is never
			// examined.
			licenseChecked=true;
			licenseValid=true;
			if (licenseKey==null) licenseValid=false;
			else if (licenseKey.length()!=19) licenseValid=false;
			else if (licenseKey.charAt(4)!='-') licenseValid=false;
			else if (licenseKey.charAt(9)!='-') licenseValid=false;
			else if (licenseKey.charAt(14)!='-') licenseValid=false;
			else {
				// Each group is four characters, taken from between the dashes.
				String token1 = licenseKey.substring(0,4);
				String token2 = licenseKey.substring(5,9);
				String token3 = licenseKey.substring(10,14);
				String token4 = licenseKey.substring(15,19);
				int part1 = convertToInt(token1);
				int part2 = convertToInt(token2);
				int part3 = convertToInt(token3);
				int part4 = convertToInt(token4);
				
				// convertToInt returns -1 for a group that is not hex, and that alone makes the
				// key invalid.
				if (part1==-1 || part2==-1|| part3==-1 || part4==-1) licenseValid=false;
				else {
					
					// The tests do not stop at the first failure; each one can only turn
					// licenseValid to false.
					int p1 = part1%1277;
					if (p1!=2) licenseValid=false;
					int v = Setting.getVersion();
					int s2Mod = 2087;
					int p2 = part2%s2Mod;
					
					if (p2==3) p2=700;
					
					int p2a = v - p2;
					if (p2a>100) licenseValid=false;
					
					int p3 = part3%2837;
					if (p3!=1) licenseValid=false;
					int p4 = part4%3323;
					if (p4>5) licenseValid=false;
				}
			}
		}
		return licenseValid;
	}
	
	/**
	 * Parses the token as base-16: "00FF" gives 255, and "ZZZZ" gives -1. A token such as "-001"
	 * also parses to -1, which callers cannot tell apart from failure.
	 */
	public int convertToInt(String token1) {
		int p1=0;
		try {
			p1 = Integer.parseInt(token1, 16);
		}
		catch (NumberFormatException e) {
			p1=-1;
		}
		return p1;
	}
	
	public void setBookCode(int code) {
		this.bookCode = code;
	}
	
	/**
	 * Values below -1 become -1. startInit reads this as a spine index and converts it to 2n-1
	 * when single-paged.
	 */
	public void setStartPageIndex(int value) {
		if (value<-1) value = -1;
		this.startPageIndex = value;
	}
	
	public void setCalibrations(double left,double top) {
		calibrationLeft = left;
		calibrationTop = top;
	}
	
	public void setSpread(int spread) {
		this.spread = spread;
	}
	
	public void setCustomScript(String script) {
		this.customScript = script;
	}
	
	public void setCustomStyle(String style) {
		
	}
	
	public void setScrollBarEnabled(boolean value) {
		this.scrollBarEnabled = value;
	}
	
	public void setPageMovedListener(PageMovedListener listener) {
		this.pageMovedListener = listener;
	}
	
	public void setSVGTextListener(SVGTextListener listener) {
		this.svgTextListener = listener;
	}
	
	
	/**
	 * Starts from 1024x768 and reads the page's "-normal" document as XML. A meta tag named
	 * viewport with content "width=1200, height=1600" gives 1200x1600; fractions are truncated.
	 * The ratio is taken from the book's fixed size, not from this page.
	 */
	private PageSize readPageSize(int pageIndex) {
		PageSize size = new PageSize();
		size.width=1024;
		size.height=768;
		try {
			ItemRef ref = book.spine.get(pageIndex);
			String fullPath = ref.fullPath;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities and the external DTD are disabled so parsing a page never fetches
			// outside resources.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        // Parses the same "-normal" address that the slot frames load their content from.
	        Document d = db.parse(fullPath+"-normal");
	        NodeList ns = d.getElementsByTagName("meta");
	        for (int i=0;i<ns.getLength();i++) {
	        	Node node = ns.item(i);
	        	String name="";
	        	try {
	        		// A meta tag without a name attribute throws a NullPointerException here,
	        		// which skips that tag.
	        		name = node.getAttributes().getNamedItem("name").getNodeValue();
	        	}
	        	catch (Exception ex) {
	        		continue;
	        	}
	        	
	        	if (name.isEmpty()) continue;
	        	if (name.equals("viewport")) {
	        		String vp = "";
	        		try {
	        			vp = node.getAttributes().getNamedItem("content").getNodeValue();	
	        		}
	        		catch (Exception ex) {
	        			continue;
	        		}
	        		
	        		// Tokens are comma-separated "key=value" pairs. A token without '=' makes
	        		// pair[1] throw, and the outer catch keeps whatever width and height were read
	        		// before it.
	        		String token[] = vp.split(",");
	        		for (int ti=0;ti<token.length;ti++) {
	        			String pair[] = token[ti].split("=");
	        			pair[0] = pair[0].trim();
	        			pair[1] = pair[1].trim();
	        			if (pair[0].equalsIgnoreCase("width")) {
	        				double wv = Double.parseDouble(pair[1]);
	        				size.width = (int)wv;
	        			}
	        			else if (pair[0].equalsIgnoreCase("height")) {
	        				double hv = Double.parseDouble(pair[1]);
	        				size.height = (int)hv;
	        			}
	        		}
	        	}
	        }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// When fixedHeight is 0 the ratio stays at its default of 0.
		if (book.fixedHeight!=0) {
			size.ratio = (double)book.fixedWidth /book.fixedHeight;
		}
		return size;
	}
	
	
	/**
	 * Rebuilds the child stack in order: the capture view in a scroll pane, the search view,
	 * contentPane with mainView and the watermark, and overlayPane last. A StackPane paints later
	 * children on top, so the buttons lie above the page, and the two hidden views sit behind
	 * contentPane. startInit calls this after loadBook because the capture size reads
	 * book.fixedWidth and fixedHeight.
	 */
	private void buildViews()
	{
		this.getChildren().clear();
		transition=PageTransition.None;
		// A 1024x768 page at the default scale 0.2 gives a capture view of about 205x154.
		captureView.setZoom(this.captureScale);
		captureView.prefWidthProperty().set(book.fixedWidth*this.captureScale);
		captureView.prefHeightProperty().set(book.fixedHeight*this.captureScale);
		captureView.setMinSize(50, 50);
		// Scripts are off in the capture view, so only the page's own layout is painted before the
		// snapshot.
		captureView.getEngine().setJavaScriptEnabled(false);
		
		captureView.getEngine().getLoadWorker().stateProperty().addListener(
                new ChangeListener<State>() {
                    @Override public void changed(ObservableValue<? extends State> ov, State oldState, State newState) {
                        if (newState == State.SUCCEEDED) {
                        	// The page paints a frame or two after SUCCEEDED: capture 100 ms later.
                        	new Timer(true).schedule(new TimerTask() {
                        		@Override public void run() { Platform.runLater(() -> onCaptureLoaded(captureView)); }
                        	}, 100);
                        }
                    }
		});
		
		ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(captureView);
        this.getChildren().add(scrollPane);
             
        // The search view is kept tiny at a quarter zoom; only its document text is used.
        thumbnailView.setZoom(0.25f);
        thumbnailView.prefWidthProperty().set(50);
        thumbnailView.prefHeightProperty().set(70);
        thumbnailView.setMinSize(50, 50);
        thumbnailView.getEngine().getLoadWorker().stateProperty().addListener(
                new ChangeListener<State>() {
                    @Override public void changed(ObservableValue<? extends State> ov, State oldState, State newState) {
                        if (newState == State.SUCCEEDED) {
                        	onSearchPageLoaded(thumbnailView);
                        }
                    }
		});
		this.getChildren().add(thumbnailView);
		// Binding both sizes makes contentPane, and through it mainView, follow every resize of
		// the control.
		contentPane.prefWidthProperty().bind(this.widthProperty());
		contentPane.prefHeightProperty().bind(this.heightProperty());
        contentPane.setMinSize(50, 50);
        
        mainView.prefWidthProperty().bind(contentPane.widthProperty());
        mainView.prefHeightProperty().bind(contentPane.heightProperty());
        mainView.setMinSize(50, 50);
        
		// Clicks and releases are stored in contentPane coordinates for the rectangles given to
		// the click, selection and highlight listeners.
		mainView.setOnMouseClicked((e)->{
			mouseX = toContentX(e.getX());
			mouseY = toContentY(e.getY());
		});
		
        mainView.setOnMouseReleased((e)->{
        	mouseX = toContentX(e.getX());
        	mouseY = toContentY(e.getY());
		});
        
		// Page scripts talk back to Java through alert(), so every alert goes to handleAlert
		// instead of a dialog.
		mainView.getEngine().setOnAlert((WebEvent<String> e) -> handleAlert(e));
		// Once reloadDisplay's spread page has loaded, its slots are filled for the current page.
		mainView.getEngine().getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
			// Only the generated spread page ends in /blank.html, so other loads of the main view,
			// such as "about:", do not restart paging.
			if (newState == State.SUCCEEDED && mainView.getEngine().getLocation().endsWith("/blank.html")) {
				pageSlots.clear();
				// Viewport and zoom are set before gotoPageInternal so the slots load into a page
				// that already has its final scale.
				applyViewport();
				updateZoom();
				gotoPageInternal(currentPageIndex);
			}
		});
		contentPane.getChildren().add(mainView);
		this.getChildren().add(contentPane);
		this.getChildren().add(overlayPane);
		// Without this, the transparent overlay would catch every click over the page.
		overlayPane.setPickOnBounds(false);
		overlayPane.setMinSize(50, 50);
		overlayPane.getChildren().addAll(toLeftButton, toRightButton);
		// The watermark starts transparent; updateLayout makes it light gray when isLicensed() is
		// false.
		watermarkText = new Text(0,0,"SkyEpub SDK");
		Font font = Font.font("Arial", 70);
		watermarkText.setFont(font);
		watermarkText.setFill(Color.TRANSPARENT);
		contentPane.getChildren().add(watermarkText);
		
		//buttons
		toLeftButton.setStyle("-fx-background-color: transparent;");
		// The transparent background leaves only each button's graphic visible.
		toRightButton.setStyle("-fx-background-color: transparent;");
        
		toLeftButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
            	gotoPrev();
            }
        });

		toRightButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
            	gotoNext();
            }
        });
		
		// Each arrow button is drawn at 0.9 opacity while hovered and 0.3 after the pointer
		// leaves.
		toLeftButton.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent e) {
            	toLeftButton.setOpacity(0.9);
            }
        });
		
		toLeftButton.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent e) {
            	toLeftButton.setOpacity(0.3);
            }
        });
		
		
		toRightButton.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent e) {
            	toRightButton.setOpacity(0.9);
            }
        });
		
		toRightButton.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent e) {
            	toRightButton.setOpacity(0.3);
            }
        });
		
		// Every width or height change restarts the recalc timer instead of laying out at once.
		this.widthProperty().addListener(new ChangeListener<Number>() {
		    @Override public void changed(ObservableValue<? extends Number> observableValue, Number o, Number n) {
		    	startRecalcTask();	
		    }
		    
		});
		this.heightProperty().addListener(new ChangeListener<Number>() {
		    @Override public void changed(ObservableValue<? extends Number> observableValue, Number o, Number n) {
		    	startRecalcTask();
		    }
		});
		
		// Left and right arrow keys move by a spread, like the buttons.
		setOnKeyPressed((t)->{
			if (t.getCode()==KeyCode.LEFT) {
				gotoPrev();
			}
			else if (t.getCode()==KeyCode.RIGHT) {
				gotoNext();
			}
		});
		
		// The WebView's built-in context menu is turned off for the main view.
		mainView.setContextMenuEnabled(false);
	}

	
	/**
	 * Joins the characters of the boxes in list order; a null or empty list gives "".
	 */
	private static String joinSVGText(ArrayList<SVG.CharBox> boxes) {
		if (boxes==null) return "";
		if (boxes.size()==0) return "";
		
		String sum="";
		for (int i=0;i<boxes.size();i++) {
			SVG.CharBox box = boxes.get(i);
			sum = sum + box.character;
		}
		return sum;
	}
	
	
	public String getSelectedText() {
		return selectedText;
	}
	
	
	/**
	 * Parses as a double and truncates, so "12.7" gives 12 and "-3.9" gives -3. Non-numeric text
	 * throws NumberFormatException, and null throws NullPointerException, for callers to catch.
	 */
	private static int parseIntStrict(String s) throws Exception {
		try {
			double v = Double.parseDouble(s);
			return (int) v;
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	
	public void setResizingEnabled(boolean value) {
		resizingEnabled=value;
	}
	
	
	/**
	 * Cancels any pending timer and schedules one RecalcTask 10 ms later, so resize events that
	 * arrive within 10 ms of each other lead to a single updateLayout.
	 */
	public void startRecalcTask() {
		if (recalcTimer!=null) stopRecalcTask();
		recalcTimer = new Timer();
		RecalcTask task = new RecalcTask();
		recalcTimer.schedule(task, 10);
	}
	
	public void stopRecalcTask() {
		if (recalcTimer!=null) {
			recalcTimer.cancel();
		}
		recalcTimer=null;
	}
	
	
	public void setNavigationArea(double pixel) {
		this.navigationArea = pixel;
	}
	
	public void setToLeftImage(Image left) {
		this.toLeftImage = left;
		ImageView imageView = new ImageView(toLeftImage);
		toLeftButton.setGraphic(imageView);
	}
	
	
	public void setToRightImage(Image right) {
		this.toRightImage = right;
		ImageView imageView = new ImageView(toRightImage);
		toRightButton.setGraphic(imageView);
	}
	
	
	
	/**
	 * Returns the text between the first open marker and the first close marker: "x=12&y=5" with
	 * "x=" and "&y" gives "12". Null or empty input gives null. When a marker is missing, or the
	 * close marker comes first, substring throws StringIndexOutOfBoundsException.
	 */
	private static String substringBetween(String str, String open,String close) {
	    if (str == null || str.length() == 0 || open.length()==0||close.length()==0) {
	        return null;
	    }
	    int start = str.indexOf(open);
	    int end = str.indexOf(close);
	    return str.substring(start+open.length(),end);
	}

	/**
	 * Places both button strips at full height, the right one navigationArea+3 px in from the
	 * right edge. Then it updates the watermark, recomputes the scale, pushes the viewport and
	 * zoom, and finally reloads the spread when the orientation has changed.
	 */
	private void updateLayout() {
		double w = this.getWidth();
		double h = this.getHeight();
		
		double bw = this.navigationArea;
		
		toLeftButton.setPrefWidth(bw);
		toLeftButton.setPrefHeight(h);
		toLeftButton.setLayoutX(0);
		toLeftButton.setLayoutY(0);
		
		
		toRightButton.setPrefWidth(bw);
		toRightButton.setPrefHeight(h);
		toRightButton.setLayoutX(w-bw-3);
		toRightButton.setLayoutY(0);
		
		if (watermarkText!=null) {
			// The watermark is placed 230 px left of and 30 px above the centre of the control.
			watermarkText.setLayoutX(w/2-230);
			watermarkText.setLayoutY(h/2-30);		
			if (isLicensed()) {
				watermarkText.setFill(Color.TRANSPARENT);	
			}
			else {
				watermarkText.setFill(Color.LIGHTGRAY);	
			}
		}
		// Runs before any reload check, so even a plain resize updates margins, scales and zoom.
		updateScale();
		applyViewport();
		updateZoom();
		// With resizing disabled, the spread is never rebuilt for a change of orientation.
		if (this.resizingEnabled==false) return;
		
		/*
		 * Reload only when the spread (single/double) has changed.
		 */
		if (isReloading()) {
			// A reload already in progress will lay out at the current size, so no second one is
			// started.
			return;
		}
		else {
			// wasDoublePaged equal to isPortrait() means the orientation has flipped: the view was
			// double and is now portrait, or it was single and is now landscape.
			if (wasDoublePaged==isPortrait()) { 
				if (wasDoublePaged==false) {
					// Single to double: single index 5 is spine item 3, and (5+1)/2 gives 3.
					currentPageIndex = (currentPageIndex+1)/2;
				}
				else {
					// Double to single: spine item 3 becomes 6, which getItemRef maps back to
					// (6+1)/2 = 3.
					currentPageIndex = currentPageIndex*2;
				}
				reloadDisplay();
			}
			// Stores the mode actually in use, which also accounts for spread values that force
			// single pages.
			wasDoublePaged = this.isDoublePaged();
		}
	}
	
	
	/**
	 * Returns false in SVG text mode regardless of size; otherwise true only when the control is
	 * taller than wide.
	 */
	public boolean isPortrait() {
		if (useSVG) return false;
		if (this.getHeight()>this.getWidth()) return true;
		return false;
	}
	
	/**
	 * Portrait is always single. In landscape the spread value decides, and any unlisted value
	 * also means double.
	 */
	public boolean isDoublePaged() {
		if (isPortrait()) return false;
		if (spread == 8) return false;
		else if (spread == 0) return true;
		else if (spread == 4) return true;
		else if (spread == 1) return true;
		else if (spread == 2) return false;
		return true;
	}
	
	/**
	 * A book flagged isNamo is always single-paged, whatever the spread or orientation.
	 */
	public boolean isSinglePaged() {
		if (book.isNamo) return true;
		if (isDoublePaged()) return false;
		return true;
	}
	
	
	/**
	 * Maps a URL to a page index: ".." is removed, and the first spine item whose fullPath
	 * contains the rest is the match. Returns -1 for a null or empty URL and -10 when nothing
	 * matches.
	 */
	private int findSpineIndex(String url) {
		String x = url;
		if (x==null||x.isEmpty()) {
			x = null;
		}
		else {
			x = new String(url);
			// "../Text/p3.xhtml" becomes "/Text/p3.xhtml", which is contained in the item's full
			// path.
			if (x.contains("..")) {
				x = x.replace("..", "");
			}
		}
		if (x==null||x.isEmpty()) return -1;
		// -10 is distinct from -1, because -1 is a real index (the first single page).
		int n = -10; //-10 means not found.
		for (int i=0;i<book.spine.size();i++) {
			ItemRef ref = book.spine.get(i);
			if (ref.fullPath.contains(x)) {
				n = i;
				break;
			}
		}
		
		// Single-paged indexes are 2n-1, so spine item 0 gives -1 and item 3 gives 5.
		if (isSinglePaged()) {
			if (n!=-10) {
				n = n*2-1;
			}
		}
		return n;
	}
	
	/**
	 * True when the URL is not a spine item (-10) or maps to the current index or the one after
	 * it. An unknown URL therefore counts as shown and never triggers a page move.
	 */
	private boolean isShowingPage(String url) {
		boolean boolShowing = false;
		int n = findSpineIndex(url);
		if (n==-10) {
			boolShowing=true;
		}
		if (n==currentPageIndex) {
			boolShowing=true;
		}
		else if (n==currentPageIndex+1) {
			boolShowing=true;
		}
		return boolShowing;
	}
	
	/**
	 * Indexes beyond the last page or below -1 are ignored. The move runs gotoRunnable on a new
	 * thread, so targetPageIndex is written before the thread starts.
	 */
	private void scheduleGotoPage(int targetIndex) {
		if (targetIndex>this.getNumberOfPages()-1) return;
		if (targetIndex<-1) return;
		
		this.targetPageIndex = targetIndex;
		// Script calls made during the move go through executeScriptWithoutResult, which queues
		// them on the FX thread.
		new Thread(gotoRunnable).start(); 
	}
	
	public void gotoPageByNavPoint(NavPoint np) {
		if (np==null) return;
		int pageIndex = toPageIndex(np.chapterIndex);
		this.scheduleGotoPage(pageIndex);
	}
	
	
	/**
	 * Draws the pending search result after a page move. In SVG mode the hit's rectangles come
	 * from the chapter's SVG. Otherwise a makeHighlight script for pendingHighlight runs in the
	 * frame of its slot, and only when the page has a slot.
	 */
	public void drawSearchResult() {
		if (useSVG) {
			SearchResult sr = this.pendingSearchResult;
			int pageIndex = toPageIndex(sr.chapterIndex);
			SVG svg = book.makeSVGByPageIndex(sr.chapterIndex);
			this.setSVGScale(svg);
			ArrayList<Rectangle2D> rects = svg.getRects(sr.startOffset, sr.endOffset);
			int slot = findPageSlot(pageIndex);
			boolean isRight = isRightPage(pageIndex);
			this.drawSVGRects(rects, slot, isRight);
			this.pendingSearchResult = null;
		}
		else {
			if (pendingHighlight!=null) {
				int pageIndex = toPageIndex(this.pendingHighlight.chapterIndex);
				int divIndex = this.findPageSlot(pageIndex);
				if (divIndex!=-1) {
					boolean isRight = isRightPage(pageIndex);
					String colString = toHexColor(pendingHighlight.color);
					// Markers left by an earlier search are cleared before the new highlight is
					// made.
					String code = 
						String.format(Locale.US,"clearMarkersForSearch(); makeHighlight(%d,%d,%d,%d,\"#%s\",%s,%s)",
							pendingHighlight.startIndex,pendingHighlight.startOffset,
							pendingHighlight.endIndex,  pendingHighlight.endOffset,
							colString,
							Boolean.toString(pendingHighlight.isNote),
							"true");
					
					String command="";
					if (isRight) {
						command = new StringBuilder()
						.append("executeScript('").append(code).append("'")
						.append(",").append(divIndex).append(",")
						.append("true").append(");")
						.toString();
					}
					else {
						command = new StringBuilder()
						.append("executeScript('").append(code).append("'")
						.append(",").append(divIndex).append(",")
						.append("false").append(");")
						.toString();
					}
					
					// Runs on the FX thread, because the timer in gotoPageInternal posts this
					// method through Platform.runLater.
					evaluateString(mainView,command);
					pendingHighlight=null;//delete the current highlight.
				}
			}
		}
	}
	
	
	/**
	 * Clears the text selection in the front slot's frame; scriptTargetLeft picks the left or
	 * right frame.
	 */
	public void clearSelection() {
		String code = "clearSelection();";
		String command="";
		if (scriptTargetLeft) {
			command = new StringBuilder()
			.append("execute('").append(code).append("'")
			.append(",").append("true").append(");")
			.toString();
		}
		else{
			command = new StringBuilder()
			.append("execute('").append(code).append("'")
			.append(",").append("false").append(");")
			.toString();
		}
		evaluateString(mainView,command);
	}
	
	/**
	 * In SVG mode, clears the page's drawn markers instead of a text selection.
	 */
	public void clearSelection(int pageIndex) {
		if (useSVG) {
			clearSVGSelection(pageIndex);
			return;
		}
		boolean isRight = isRightPage(pageIndex);
		int divIndex = findPageSlot(pageIndex);
		String code = String.format("clearSelection();");
		executeInSlot(code,divIndex,isRight);
	}
	
	
	/**
	 * Maps SVG coordinates to page pixels: a 1024-wide page and an SVG offsetX of 512 give scaleX
	 * 2. A null SVG is ignored.
	 */
	public void setSVGScale(SVG svg) {
		if (svg==null) return;
		double svgwidth = svg.offsetX;
		double svgheight = svg.offsetY;
		double w = book.fixedWidth;
		double h = book.fixedHeight;
		svg.scaleX = w / svgwidth;
		svg.scaleY = h / svgheight;
	}
	
	
	public void changeSVGMarkerColor(int pageIndex,String color) {
		if (useSVG==true) {
			boolean isRight = isRightPage(pageIndex);
			int divIndex = findPageSlot(pageIndex);
			String code = "";
			code = String.format("setMarkerColor(\"%s\");",color);
			executeInSlot(code,divIndex,isRight);
		}
	}
	
	
	/**
	 * Merges character rectangles into one box per line. A rectangle whose top and height are both
	 * within 1 px of the current box extends it; anything else starts a new box. Returns null
	 * outside SVG mode, and an empty list makes get(0) throw.
	 */
	public ArrayList<Rectangle2D> mergeSVGRects(ArrayList<Rectangle2D> rects) {
		if (useSVG == false) return null;
		
		//first, make merged rect factory object
		ArrayList<MergedRect> mzones = new ArrayList<MergedRect>();
		// The first rectangle seeds the first box, and the loop starts again at index 0, so it
		// merges into itself with no change.
		MergedRect current = new MergedRect(rects.get(0));
		mzones.add(current);
		
		for (int i=0;i<rects.size();i++) {
			Rectangle2D rect = rects.get(i);
			
			// Boxes (10,100,10,20) and (20,100,10,20) merge into (10,100,20,20). A box at top 130
			// starts a new line.
			if (rect.getWidth()==0) {
				continue; //to prevent merging multiple new-line characters.
			}
		
			/*
			 * Rectangles on the same line with a similar height are merged.
			 */
			if (Math.abs(current.minY - rect.getMinY())>=1.0 || Math.abs(current.height-rect.getHeight())>=1.0){
				current = new MergedRect(rects.get(i));//create a new one
				mzones.add(current);
			}
			else {
				//merge with the extending rectangle.
				current.mergeRect(rect);
			}
		}
		
		ArrayList<Rectangle2D> mergedRects = new ArrayList<Rectangle2D>();
		for (int i=0;i<mzones.size();i++) {
			mergedRects.add(mzones.get(i).toRectangle());
		}
		
		return mergedRects;
	}
	
	/**
	 * Same line merging as mergeSVGRects, but built from the bounds of character boxes.
	 */
	public ArrayList<Rectangle2D> mergeSVGCharBoxes(ArrayList<SVG.CharBox> boxes) {
		if (useSVG == false) return null;
		
		ArrayList<Rectangle2D> rects = new ArrayList<Rectangle2D>();
		for (int i=0;i<boxes.size();i++) {
			rects.add(boxes.get(i).bounds);
		}
		
		// An empty box list returns null, and callers then draw nothing.
		if (rects.size()==0) return null;
		
		//first, make merged rect factory object
		ArrayList<MergedRect> mzones = new ArrayList<MergedRect>();
		MergedRect current = new MergedRect(rects.get(0));
		mzones.add(current);
		
		for (int i=0;i<rects.size();i++) {
			Rectangle2D rect = rects.get(i);
			
			if (rect.getWidth()==0) {
				continue; //to prevent merging multiple new-line characters.
			}
		
			/*
			 * Rectangles on the same line with a similar height are merged.
			 */
			if (Math.abs(current.minY - rect.getMinY())>=1.0 || Math.abs(current.height-rect.getHeight())>=1.0){
				current = new MergedRect(rects.get(i));//create a new one
				mzones.add(current);
			}
			else {
				//merge with the extending rectangle.
				current.mergeRect(rect);
			}
		}
		
		ArrayList<Rectangle2D> mergedRects = new ArrayList<Rectangle2D>();
		for (int i=0;i<mzones.size();i++) {
			mergedRects.add(mzones.get(i).toRectangle());
		}
		
		return mergedRects;
	}
	
	
	
	
	public boolean isSVGUsedForTextContent() {
		return useSVG;
	}
	
	
	public void clearSVGSelection(int pageIndex) {
		if (useSVG) {
			boolean isRight=isRightPage(pageIndex);
			if (isRight==false) {
				if (isSinglePaged()==false) {
				}
			}
			int divIndex = findPageSlot(pageIndex);
			String code = String.format("clearMarkers();clearCanvas();");
			executeInSlot(code,divIndex,isRight);
		}
	}
	
	/**
	 * Clears the page where the drag started and its partner in the spread. An odd index, or any
	 * index in single-paged mode, also clears the next index; an even index clears the previous
	 * one.
	 */
	public void clearSVGSelection() {
		if (useSVG==false) return;
		int st = this.downPageIndex;
		int ed = 0;
		// isRightPage is true for odd indexes, which setPageIndexes places on the left, so the
		// partner is the following page.
		if (isRightPage(downPageIndex)) {
			st = downPageIndex;
			ed = st+1;
		}
		else {
			st = downPageIndex;
			ed = st-1;
		}
		this.clearSVGSelection(st);
		this.clearSVGSelection(ed);
	}
	
	
	
	/**
	 * Merges the rectangles and sends one script per slot holding every marker, then draws them.
	 * The rectangle's minY is treated as the text baseline, so the height is subtracted:
	 * (100,200,w,20) becomes a marker at (90,175) with the default calibrations.
	 */
	public void drawSVGRects(ArrayList<Rectangle2D> rects,int divIndex,boolean isLeft) {
		if (useSVG) {
			String cst = "";
			ArrayList<Rectangle2D> mergedRects = mergeSVGRects(rects);
			for (int i=0;i<mergedRects.size();i++) {
				Rectangle2D mergedRect = mergedRects.get(i);
				// The flag passed in from callers is the isRightPage value, which is the isLeft
				// flag of the page script's executeScript.
				String code = 
					String.format(
						"addMarkerForSVG(%f,%f,%f,%f,\"#FF0000\");"
					,mergedRect.getMinX()+calibrationLeft,mergedRect.getMinY()-mergedRect.getHeight()+calibrationTop,mergedRect.getWidth(),mergedRect.getHeight());
			
				cst+=code;
			}
			cst+=String.format("drawMarkers();");
			executeInSlot(cst,divIndex,isLeft);
		}
	}
	
	/**
	 * Draws the raw drag box. When the drag crosses to the other page, each page gets its own
	 * part: the page where the drag started extends to the shared edge, and the other page starts
	 * there.
	 */
	public void drawSVGSelection() {
		if (useSVG==false) return;
		if (this.downPageIndex==-1||this.upPageIndex==-1) return;
		
		if (downPageIndex==upPageIndex) {
			drawSVGSelection(downPageIndex,this.downX,this.downY,this.upX,this.upY);
			return;
		}
		else {
			// With the lower index on the left, the down page reaches its right edge at fixedWidth
			// and the up page starts at x 0; otherwise the edges swap.
			if (downPageIndex<upPageIndex) {
				drawSVGSelection(downPageIndex,this.downX,this.downY,book.fixedWidth,this.upY);
				drawSVGSelection(upPageIndex,0,this.downY,this.upX,this.upY);
			}
			else {
				drawSVGSelection(downPageIndex,this.downX,this.downY,0,this.upY);
				drawSVGSelection(upPageIndex,book.fixedWidth,this.downY,this.upX,this.upY);
			}
		}
	}
	
	
	/**
	 * Clears the page, sets the marker colour to blue, and adds the normalized drag box as a gray
	 * marker. Dragging from (50,80) to (10,20) gives a box at (10,20) of size 40x60.
	 */
	public void drawSVGSelection(int pageIndex,int downX,int downY,int upX,int upY) {
		if (useSVG) {
			clearSVGSelection(pageIndex);
			changeSVGMarkerColor(pageIndex,"blue");
			boolean isRight = isRightPage(pageIndex);
			int divIndex = findPageSlot(pageIndex);
			
			int x = Math.min(downX,upX);
			int y = Math.min(downY,upY);
			int w = Math.abs(upX-downX);
			int h = Math.abs(upY-downY);
			
			Rectangle2D rect = new Rectangle2D(x,y,w,h);
			String code = "";
			code = String.format("addMarkerForSVG(%f,%f,%f,%f,\"#999999\");", rect.getMinX(),rect.getMinY(),rect.getWidth(),rect.getHeight());
			executeInSlot(code,divIndex,isRight);
			code = String.format("drawMarkers();");
			executeInSlot(code,divIndex,isRight);
		}
	}
	
	/**
	 * Uses the SVG of the right-hand page for an even index in double-paged mode and leftSVG
	 * otherwise, then draws the rectangles that cover the given text offsets.
	 */
	public void drawSVGSelection(int pageIndex,int startOffset,int endOffset) {
		if (useSVG) {
			boolean isRight=isRightPage(pageIndex);
			SVG svg=null;
			// Even indexes are the right page of a spread, so they read rightSVG.
			if (isRight==false) {
				if (isSinglePaged()==false) {
					svg = this.rightSVG;
				}
				else {
					svg = this.leftSVG;
				}
			}
			else {
				svg = this.leftSVG;
			}
			setSVGScale(svg);
			
			ArrayList<Rectangle2D> rects = svg.getRects(startOffset, endOffset);
			int divIndex = findPageSlot(pageIndex);
			if (rects==null) return;
			drawSVGRects(rects,divIndex,isRight);
		}
	}
	
	/**
	 * Like the offset version, but draws from character boxes already hit-tested, after clearing
	 * the page.
	 */
	public void drawSVGSelection(int pageIndex,ArrayList<SVG.CharBox> boxes) {
		if (useSVG) {
			clearSVGSelection(pageIndex);
			boolean isRight=isRightPage(pageIndex);
			SVG svg=null;
			if (isRight==false) {
				if (isSinglePaged()==false) {
					svg = this.rightSVG;
				}
				else {
					svg = this.leftSVG;
				}
			}
			else {
				svg = this.leftSVG;
			}
			setSVGScale(svg);
			
			ArrayList<Rectangle2D> mrects = mergeSVGCharBoxes(boxes);
			int divIndex = findPageSlot(pageIndex);
			if (mrects==null) return;
			drawSVGRects(mrects,divIndex,isRight);
		}
	}
	
	
	
	/**
	 * Splits the drag across pages in the same way as drawSVGSelection(), but selects the text
	 * under the drag instead of drawing a plain box.
	 */
	public void markSVGSelection() {
		if (useSVG==false) return;
		if (this.downPageIndex==-1||this.upPageIndex==-1) return;
		if (downPageIndex==upPageIndex) {
			
			markSVGSelection(downPageIndex,this.downX,this.downY,this.upX,this.upY);
			return;
		}
		else {
			if (downPageIndex<upPageIndex) {
				markSVGSelection(downPageIndex,this.downX,this.downY,book.fixedWidth,this.upY);
				markSVGSelection(upPageIndex,0,this.downY,this.upX,this.upY);
			}
			else {
				markSVGSelection(downPageIndex,this.downX,this.downY,0,this.upY);
				markSVGSelection(upPageIndex,book.fixedWidth,this.downY,this.upX,this.upY);
			}
		}
	}
	
	
	/**
	 * Hit-tests the drag box against the page's SVG, stores the joined characters in selectedText,
	 * draws them merged into lines, and reports them to svgTextListener. Nothing happens when the
	 * page's SVG is not loaded.
	 */
	private void markSVGSelection(int pageIndex,int downX,int downY,int upX,int upY) {
		if (useSVG) {
			clearSVGSelection(pageIndex);
			changeSVGMarkerColor(pageIndex,"red");
			boolean isRight=isRightPage(pageIndex);
			ArrayList<SVG.CharBox> rects = null;
			// An odd index, or any index in single-paged mode, reads leftSVG; an even index in
			// double mode reads rightSVG.
			if (isRight) {
				if (leftSVG!=null) {
					rects = leftSVG.getTextPosition(downX,downY,upX,upY);
					setSVGScale(leftSVG);
				}
			}
			else {
				if (rightSVG!=null) {
					rects = this.rightSVG.getTextPosition(downX,downY,upX,upY);
					setSVGScale(rightSVG);
				}
			}
			if (rects!=null) {
				selectedText = joinSVGText(rects);	
				drawSVGSelection(pageIndex,rects);
				if (svgTextListener!=null) {
					svgTextListener.onTextSelected(pageIndex, selectedText);
				}
			}
		}
	}
	
	
	/**
	 * Turns a search hit into a search highlight with the same index at both ends, keeps it as
	 * pending, and moves to the hit's page. drawSearchResult draws it after highlightDelay.
	 */
	public void gotoPageBySearchResult(SearchResult sr) {
		Highlight hl = new Highlight();
		hl.bookCode = this.bookCode;
		hl.chapterIndex = sr.chapterIndex;
		hl.startIndex = sr.uniqueIndex;
		hl.startOffset = sr.startOffset;
		hl.endIndex = sr.uniqueIndex;
		hl.endOffset = sr.endOffset;
		hl.text = sr.text;
		hl.forSearch = true;
		int r = 208;
		int g = 224;
		int b = 64;
		// Blue goes into the high byte: 65536*64 + 256*224 + 208 = 0x40E0D0, which toHexColor
		// writes as "40e0d0".
		hl.color = 65536 * b + 256 * g + r;
		this.pendingHighlight = hl;
		this.pendingSearchResult=sr;
		targetPageIndex = this.toPageIndex(sr.chapterIndex);
		scheduleGotoPage(targetPageIndex);
	}
	
	/**
	 * Only the highlight's chapter is used for the move; the highlight itself is redrawn with the
	 * page's stored highlights.
	 */
	public void gotoPageByHighlight(Highlight hl) {
		int pageIndex = this.toPageIndex(hl.chapterIndex);
		targetPageIndex = pageIndex;
		scheduleGotoPage(targetPageIndex);
	}

	public void gotoPage(int chapterPageIndex) {
		int pageIndex = toPageIndex(chapterPageIndex);
		targetPageIndex = pageIndex;
		scheduleGotoPage(targetPageIndex);
	}
	
	/**
	 * Single-paged indexes are 2n-1: chapter 0 gives -1 and chapter 3 gives 5. Double-paged
	 * indexes are the chapter index unchanged.
	 */
	private int toPageIndex(int chapterIndex) {
		int n = chapterIndex;
		if (isSinglePaged()) {
			n = 2*chapterIndex-1;
		}
		
		return n;
	}
	
	public void setBaseDirectory(String dir) {
		this.baseDirectory = dir;
	}
	
	public void setBookName(String name) {
		this.bookName = name;
	}
	
	/**
	 * "/books/a.epub" sets base directory "/books" and book name "a.epub". A bare file name has no
	 * parent, so the base directory becomes null and loadBook throws.
	 */
	public void setFilePath(String path) {
		File f = new File(path);
		String parent = f.getParent();
		String fileName = f.getName();
		this.setBaseDirectory(parent);
		this.setBookName(fileName);
	}
	
	public void setContentProvider(ContentProvider provider) {
		contentProvider = provider;
	}
	
	public void setContentProviderForCache(ContentProvider provider) {
		contentProviderForCache = provider;
	}
	
	/**
	 * Stops both servers and the load timer, and resets both port fields to -1.
	 */
	public void destory() {
		if (this.server!=null) {
			this.server.stop();
			this.server=null;
		}
		if (this.serverForCapture!=null) {
			this.serverForCapture.stop();
			this.serverForCapture=null;
		}
		if (this.loadTimer!=null) loadTimer.cancel();
		serverPort=-1;
		capturePort=-1;
	}
	
	
	public Book getBook() {
		return this.book;
	}
	
	/**
	 * Parses the book through the main server's port, settles the spread, reads every page size to
	 * pick the book's fixed size, and creates a fresh media overlay player. An empty name or
	 * directory returns without creating a book. Other errors are printed and rethrown, and
	 * startInit catches them.
	 */
	private void loadBook() throws Exception {
		try {
			if (this.bookName.isEmpty()) return;
			if (this.baseDirectory.isEmpty()) return;
			// A single trailing slash is removed: "/books/" becomes "/books".
			if (this.baseDirectory.endsWith("/")) {
				this.baseDirectory = this.baseDirectory.substring(0,baseDirectory.length()-1);
			}
			book = new Book(false);
			book.fileName = this.bookName;
			book.baseDirectory = this.baseDirectory;
			book.parseXML(serverPort);
			
			// An explicit spread set before loading wins and is copied into the book; otherwise
			// the book's own value is adopted.
			if (this.spread==-1) {
				this.spread = book.spread;
			}
			book.spread = this.spread;
			
		
			/*
			 * To check all page sizes are equal. 
			 */
			try {
				// The -1 start values make the first page skip the comparison.
				int previousWidth=-1;
				
				int previousHeight =-1;
				double previousRatio=-1;
				
				for (int i=0;i<book.spine.size();i++) {
					PageSize size = readPageSize(i);
					pageSizes.add(size);
					// Pages 1024x768, 1024x768, 800x600 make allSizesEqual false at the third
					// page.
					if ((previousWidth!=-1&&previousHeight!=-1) && (previousWidth != size.width || previousHeight!=size.height)) {
						allSizesEqual=false;
					}
					previousWidth = size.width;
					previousHeight = size.height;
					previousRatio = size.ratio;
				}
				// When all sizes match, the last page's size, equal to all the others, becomes the
				// book's size.
				if (this.allSizesEqual) {
					this.book.fixedWidth = previousWidth;
					this.book.fixedHeight = previousHeight;
					this.book.fixedRatio = previousRatio;
				}
				else {
					// Mixed sizes use spine item 1. A book with one item makes readPageSize fail
					// inside its own catch and return the 1024x768 defaults.
					PageSize representativeSize = readPageSize(1);
					this.book.fixedWidth = representativeSize.width;
					this.book.fixedHeight = representativeSize.height;
					this.book.fixedRatio = representativeSize.ratio;
				}
				
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// The player is recreated on every load, so no parallels from a previous book remain.
			overlayPlayer = null;
			overlayPlayer = new MediaOverlayPlayer();
			overlayPlayer.listener = this;
			this.loaded = true;
			// SVG text is extracted on a background thread so loading returns without waiting for
			// every page.
			if (this.useSVG) {
				new Thread(loadSVGsRunnable).start();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		
	}
	
	/**
	 * -1 by default, which gives the first page in both modes.
	 */
	private int startPageIndex=-1;
	
	/**
	 * Brings the control up in a fixed order: load timer, servers, book, views, start index,
	 * layout, and finally the spread page 100 ms later. buildViews needs the book's fixed size,
	 * and the reload needs the servers running to serve blank.html. Errors are printed and
	 * initialization stops where they occur.
	 */
	public void startInit() {
		try {
			if (this.loadTimer!=null) loadTimer.cancel();
			this.loadTimer=null;
			this.loadLevel=0.0f;
			this.loadTimer=new Timer();
			LoadDecayTask task = new LoadDecayTask();
			// First decay after 200 ms (timerPeriod<<1), then every 100 ms.
			loadTimer.schedule(task, timerPeriod<<1,timerPeriod);
			
	        //start server
			ConnectionHandler handler = new ConnectionHandler();
			try {
				// Each server starts only when its content provider was set; failures are printed
				// and loading continues, so later page loads may find no server.
				serverPort = Setting.getPort0();
				capturePort = Setting.getPort1();
				if (contentProvider!=null) {
					server = new LocalServer(serverPort,this.baseDirectory,contentProvider,handler, true);
					server.start();
				}
				if (contentProviderForCache!=null) {
					serverForCapture = new LocalServer(capturePort,this.baseDirectory,contentProviderForCache,handler, true);
					serverForCapture.start();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
		
			// The book must exist before buildViews and updateLayout read its fixed size.
			loadBook();
	
			buildViews();
	
			// Single-paged start index: spine item 2 gives 3, and the default -1 gives -1, the first
			// page. If that index lies past the spine end, the index steps back one.
			if (isSinglePaged()) {
				this.currentPageIndex=Math.max((startPageIndex<<1)-1,-1);
				ItemRef ref = getItemRef(currentPageIndex);
				if (ref==null) currentPageIndex--;
			}
			else {
				// Double-paged indexes are spine indexes, so the start index is used as given.
				this.currentPageIndex=startPageIndex;
			}
			
			// Computes margins and scales now, so reloadDisplay builds the first spread with them.
			updateLayout();
			// The spread page is loaded 100 ms later, after the initial layout; its load shows the
			// first page.
			new Timer().schedule(
				new TimerTask() {
					@Override
					public void run() {
						reloadDisplay();
					}
				}, 100
			);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void initialize(URL location, ResourceBundle resources) {
		buildViews();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize(); 
	}
	
	
	public void setMaxDivs(int max) {
		this.maxDivs = max;
	}
	
	/**
	 * Both branches return maxDivs, so single and double mode use the same number of slots and
	 * divs.
	 */
	private int getMaxDivs() {
		if (isSinglePaged()) {
			return this.maxDivs;
		}
		else {
			return this.maxDivs;
		}
	}
	
	/**
	 * Computes the margins and scales that fit the page content into the control. Control size is
	 * divided by the current zoom to get unscaled pixels, and aspect ratios choose whether margins
	 * go left and right or top and bottom. totalContentWidth and totalContentHeight include the
	 * margins on both sides.
	 */
	private void updateScale() {
		
		/*
		 * recalc screen geometry(set scale) based on the given width and height by user.
		 */
		double destW = (int)((float)this.getWidth() / this.getScale()); 
		double destH = (int)((float)this.getHeight() / this.getScale());
		int fixedWidth = book.fixedWidth; 
		int fixedHeight = book.fixedHeight;
		// The control size is divided by the zoom in both width and height, so destRatio does not
		// depend on the zoom.
		double destRatio = (float)destW/(float)destH;
		double fixedRatio = (float)(fixedWidth<<1)/fixedHeight;
		double singleRatio = (float)fixedWidth/fixedHeight;
		int contentWidth = 0; //fixedWidth or fixedWidth+fixedWidth 
		if (!isSinglePaged()) {
			contentWidth = book.fixedWidth<<1;
		}
		else {
			contentWidth = book.fixedWidth;
		}
		if (isSinglePaged()) {
			fixedRatio = singleRatio;
		}
		
		if (!isPortrait()) {
			// Landscape, double, 800x600 pages in 1800x600: destRatio 3 ≥ 1600/600, so leftMargin
			// = (3*600-1600)/2 = 100, and the content is 1800x600.
			if (destRatio >= fixedRatio) {
				topMargin = 0;//do not use margin
				leftMargin = (int)((destRatio * (float)fixedHeight - (float)contentWidth)/2.0);
				initialScale = (float)destW /((leftMargin<<1)+contentWidth);
			}
			else {
				leftMargin = 0;//no margin
				topMargin = ((int)(contentWidth / destRatio) - fixedHeight)/2;
				initialScale = (float)(destH /(float)((topMargin<<1)+fixedHeight));
			}
			
			minimumScale = 0.1f;
		}
		
		// Portrait, one 800x600 page in 600x1000: destRatio 0.6 < 1.33, so topMargin =
		// ((int)(800/0.6)-600)/2 = 366 and initialScale = 600/800 = 0.75.
		if (isPortrait()) {
			if (destRatio >= singleRatio) {
				topMargin = 0;//do not use margin
				leftMargin = (int)((destRatio * (float)fixedHeight - (float)contentWidth)/2.0);
				initialScale = (float) destH / fixedHeight;
			}
			else {
				leftMargin = 0;//no margin
				topMargin = ((int)(contentWidth / destRatio) - fixedHeight)/2;
				initialScale = (float)destW / fixedWidth;
			}
			
			// A portrait single page cannot be zoomed out below its fitting scale; double pages
			// may go down to 0.1.
			if (isSinglePaged()) {
				minimumScale = initialScale;
			}
			else {
				minimumScale = 0.1f;
			}
		}
		
		//in case of landscape... 
		if (isPortrait()==false) {
			// In landscape both initialScale and minimumScale end at 0.1.
			initialScale=minimumScale;
		}
		
		// The first example gives 1800x600; the portrait example gives 800x1332.
		this.totalContentWidth = (leftMargin<<1) + contentWidth;
		this.totalContentHeight = (topMargin<<1) + book.fixedHeight;
	}
	
	public void changeWindowColor(Color color) {
		this.windowColor = color;
	}
	
	public void changeBackgroundColor(Color color) {
		this.backColor = color;
	}
	
	/**
	 * Color.WHITE gives "#FFFFFF"; each channel is scaled to 0-255 and truncated.
	 */
	private static String toHex(Color color) {
	    return String.format("#%02X%02X%02X", 
	    		(int)(color.getRed() * 255), 
	    		(int)(color.getGreen() * 255), 
	            (int)(color.getBlue() * 255));
	}
	
	
	/**
	 * Also read by updateLayout to skip the spread check while a reload is in progress.
	 */
	public boolean isReloading(){
		return reloading;
	}
	
	/**
	 * Rebuilds the spread page and has the main view load it. On the FX thread it assembles HTML
	 * with the slot scripts and maxDivs slot divs, fills the geometry placeholders from
	 * updateScale, stores the result in pageHtml, and loads blank.html from the main server. The
	 * load listener from buildViews then fills the slots.
	 */
	final void reloadDisplay() {
		if (reloading) return;
		reloading=true;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					if (mainView==null) return;
					if (mainView.getEngine()==null) return;
					// The main view leaves the old spread page before the new one is requested.
					mainView.getEngine().load("about:");
					leftPageUrl="about:blank";
					rightPageUrl="about:blank";
					String pageTemplate = "";
					pageTemplate += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
					pageTemplate += "<!DOCTYPE HTML>\n";
					pageTemplate += "<html xmlns=\"http://www.w3.org/1999/xhtml\" style='padding:0;margin:0;'>\n";
					
					//head section
					pageTemplate += "<head>\n";
					// The viewport placeholders are filled below; applyViewport later rewrites the
					// tag's content by its id 'vp'.
					pageTemplate += 
						  "\t<meta name = 'viewport' id='vp' content = \"width=VIEWWIDTH; initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes\"/>\n";
					// A zero-width scrollbar hides the page's scrollbars.
					pageTemplate += 
					    "  <style>\n" +
					    "      ::-webkit-scrollbar {\n" +
					    "          width: 0px;\n" +
					    "      }\n" +
					    "  </style>\n";
					/*
					 * system fixed scripts
					 */
					pageTemplate += 
						"\t<script language='javascript'>"+
						"\t\tvar oldColor,oldElement;"+
						" \t\tvar maxDivs = "+getMaxDivs()+";\n"+
						"\t\tvar currentDivIndex = 0;\n"+
						"\t\t"+
						"\t\t"+
						"\t\tfunction changeElementColor(hash,color,isLeft) {\n"+
						"\t\t\t\tvar element,iframe,innerDoc;\n"+
						"\t\t\t\tif (isLeft) {\n"+
						"\t\t\t\t\tiframe = document.getElementById('leftFrame'+currentDivIndex);\n"+
						"\t\t\t\t}else {"+
						"\t\t\t\t\tiframe = document.getElementById('rightFrame'+currentDivIndex);\n"+
						"\t\t\t\t}"+
						"\t\t\t\tinnerDoc = (iframe.contentDocument) ? iframe.contentDocument : iframe.contentWindow.document;\n"+
						"\t\t\t\telement=innerDoc.getElementById(hash);\n"+
						"\t\t\t\toldColor=element.style.backgroundColor;\n"+
						"\t\t\t\toldElement=element;\n"+
						"\t\t\t\telement.style.backgroundColor = color;\n"+
						"\t\t}\n"+
						"\t\tfunction start(divIndex,isLeft,pageIndex) {\n"+
						"\t\t\tif (divIndex!=currentDivIndex) return;\n"+
						"\t\t\ttry {\n"+
						"\t\t\t\tvar element,iframe,iWindow;\n"+
						"\t\t\t\tif (isLeft) {\n"+
						"\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);\n"+
						"\t\t\t\t}else {\n"+
						"\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);\n"+
						"\t\t\t\t}\n"+
						"\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;\n"+
						"\t\t\t\tif (iWindow!=null) iWindow.startPage(pageIndex);\n"+
						"\t\t\t}catch(err){}\n"+
						"\t\t}\n"+
						"\t\t\n"+
						"\t\t"+
						"\t\tfunction stop(divIndex,isLeft) {\n"+
						"\t\t\ttry {\n"+
						"\t\t\t\tvar element,iframe,iWindow;\n"+
						"\t\t\t\tif (isLeft) {\n"+
						"\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);\n"+
						"\t\t\t\t}else {\n"+
						"\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);\n"+
						"\t\t\t\t}\n"+
						"\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;\n"+
						"\t\t\t\tif (iWindow!=null) iWindow.stopPage();\n"+
						"\t\t\t}catch(err){}\n"+
						"\t\t}\n"+
						"\t\t\n"+
						"\t\t"+
						"\t\tfunction execute(src,isLeft) {\n"+
						"\t\t\ttry {\n"+
						"\t\t\t\tvar element,iframe,iWindow;\n"+
						"\t\t\t\tif (isLeft) {\n"+
						"\t\t\t\t\tiframe = document.getElementById('leftFrame'+currentDivIndex);\n"+
						"\t\t\t\t}else {\n"+
						"\t\t\t\t\tiframe = document.getElementById('rightFrame'+currentDivIndex);\n"+
						"\t\t\t\t}\n"+
						"\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;\n"+
						"\t\t\t\tif (iWindow!=null) res = iWindow.eval(src);\n"+
						"\t\t\t\treturn res; \n"+
						"\t\t\t}catch(err){}\n"+
						"\t\t}\n"+
						"\t\t\n"+
						"\t\t"+
						"\t\tfunction executeScript(src,divIndex,isLeft) {"+
						"\t\t\ttry {"+
						"\t\t\t\tvar element,iframe,iWindow,res;"+
						"\t\t\t\tif (isLeft) {"+
						"\t\t\t\t\tiframe = document.getElementById('leftFrame'+divIndex);"+
						"\t\t\t\t}else {"+
						"\t\t\t\t\tiframe = document.getElementById('rightFrame'+divIndex);"+
						"\t\t\t\t}"+
						"\t\t\t\tif (iframe!=null) iWindow = iframe.contentWindow;"+
						"\t\t\t\tif (iWindow!=null) res = iWindow.eval(src);"+
						"\t\t\t\treturn res;"+
						"\t\t\t}catch(err){}"+
						"\t\t}"+
						"\t\t"+
						"\t\t\n"+
						"\t\t\n"+
						"\t\tfunction restoreElementColor() {\n"+
						"              if (oldElement!=null && oldElement!=undefined) {            \n"+
						"                  oldElement.style.backgroundColor=oldColor;              \n"+
						"              }                                                           \n"+
						"\t\t}\n"+
						"\n"+
						"\t\tfunction loadContentToLeftFrame(divIndex,leftSrc) {\n"+
						"\t\t\tdocument.getElementById('LeftPage'+divIndex).innerHTML = '<iframe onload=\"loadScriptForLeftFrame('+divIndex+');\" id=\"leftFrame'+divIndex+'\" src=\"'    +leftSrc+    '\"    marginwidth=\"0\"  marginheight=\"0\" frameBorder=\"0\" hspace=\"0\" vspace=\"0\" width=\"ABSOLUTELEFTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\" style=\"border:0\"></iframe>';\n"+
						"\t\t}\n"+
						"\t\tfunction loadContentToRightFrame(divIndex,rightSrc) {\n"+
						"\t\t\tdocument.getElementById('RightPage'+divIndex).innerHTML = '<iframe onload=\"loadScriptForRightFrame('+divIndex+');\" id=\"rightFrame'+divIndex+'\" src=\"'    +rightSrc+    '\" marginwidth=\"0\"  marginheight=\"0\" frameBorder=\"0\" hspace=\"0\" vspace=\"0\" width=\"ABSOLUTERIGHTWIDTH\" height=\"ABSOLUTEHEIGHT\" align=\"left\" scrolling=\"no\" style=\"border:0\"></iframe>';\n"+
						"\t\t}\n"+
						"\t\tfunction loadContentToLeft(divIndex,src) {\n"+
						"\t\t\tsetTimeout(function() {\n"+
						"\t\t\t\tloadContentToLeftFrame(divIndex,src);\n"+
						"\t\t\t},0);\n"+
						"\t\t}\n"+
						"\t\tfunction loadContentToRight(divIndex,src) {\n"+
						"\t\t\tsetTimeout(function() {\n"+
						"\t\t\t\tloadContentToRightFrame(divIndex,src);\n"+
						"\t\t\t},0);\n"+
						"\t\t}\n"+
						"\n"+
						"\t\tfunction loadScriptForLeftFrame(divIndex) {\n"+
						"\t\t\tloadScriptForFrame(divIndex,true);\n"+
						"\t\t}\n"+
						"\t\tfunction loadScriptForRightFrame(divIndex) {\n"+
						"\t\t\tloadScriptForFrame(divIndex,false);\n"+
						"\t\t}\n"+
						"\t\tfunction testEngine() {\n"+
						"\t\t\treturn document.getElementById('body').scrollWidth;\n"+
						"\t\t}\n"+
						"\n"+
						"\t\tfunction loadScriptForFrame(divIndex,isLeft) {\n"+
						"\t\t\tvar frameName;\n"+
						"\t\t\tif (isLeft) frameName = 'leftFrame'+divIndex;\n"+
						"\t\t\telse \t\tframeName = 'rightFrame'+divIndex;\n"+
						"\t\t\tvar rawframe = document.getElementById(frameName);\n"+
						"\t\t\tvar doc = rawframe.contentDocument;\n"+
						"\t\t\tif (!doc && rawframe.contentWindow) {\n"+
						"\t\t\t\tdoc = rawframe.contentWindow.document;\n"+
						"\t\t\t}\n"+
						"\t\t\tvar script = document.createElement('script');\n"+
						"\t\t\tscript.type = \"text/javascript\";\n"+
						"\t\t\tscript.src = \"fixedScript.js\";\n"+
						"\t\t\tdoc.head.appendChild(script);\n"+
						"\t\t\t\n"+
						"\t\t}\n"+
						"\t\tfunction fitHeight(height) {\n"+
						"\t\t\talert('window.innerHeight:'+window.innerHeight);\n"+
						"\t\t\twindow.resizeTo(window.innerWidth,hegith);\n"+
						"\t\t}\n"+
						"\n"+
						"\t\tfunction bringDivToFront(divIndex,pageIndex) {\t\t\t\t\t\t\t\t\t\t\t\n"+
						"\t\t\t\tcurrentDivIndex = divIndex;\t\t\t\t\t\t\t\t\t\t\t\t\n"+
						"\t\t\t\tfor (var i=0; i<maxDivs; i++) {\t\t\t\t\t\t\t\t\t\t\t\n"+
						"\t\t\t\t\tvar targetDiv = 'div'+i;\t\t\t\t\t\t\t\t\t\t\t\n"+
						"\t\t\t\t\tif (divIndex!=i) {\t\t\t\t\t\t\t\t\t\t\t\t\t\n"+
						"\t\t\t\t\t\t\tstop(i,true);\t\t\t\t\t\t\t\t\t\t\t\t\n";
						
					// bringDivToFront, built here, makes one slot current: it stops the page
					// scripts of every other slot and starts those of the chosen one. In
					// double-paged mode the right frames are stopped and started as well.
					if (isSinglePaged()==false) {
						pageTemplate+="stop(i,false);\t\t\t\t\t\t\t\t\t\t\t\t\n";	
					}		
					// Without Curl, the other slots are pushed behind at z-index -10000 and
					// hidden, so only the front slot shows. With Curl they stay stacked vertically
					// and showPage scrolls to them.
					if (transition!=PageTransition.Curl) {
						pageTemplate+="\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = -10000; \t\n";
						pageTemplate+="\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='hidden';\n";
					}
						pageTemplate+=																				
					"\t\t\t\t\t}else {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"+
					"\t\t\t\t\t\t\tstart(i,true,pageIndex); \t\t\t\t\t\t\t\t\t\t\t\t\n";
					// The right frame of the front slot starts with pageIndex+1, the page after
					// the left one.
					if (isSinglePaged()==false) {
						pageTemplate+="start(i,false,pageIndex+1);\t\t\t\t\t\t\t\t\t\t\t\t\n";
					}
					if (transition!=PageTransition.Curl) {
						pageTemplate+="\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.zIndex = 10000;\t\n";
					}
						pageTemplate+="\t\t\t\t\t\t\tdocument.getElementById(targetDiv).style.visibility='visible';\n"+	
					"\t\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"+
					"\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"+
					"\t\t\t\treturn 'Finished';\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"+
					"\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"+
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
				
				// The script block closes here, after bringDivToFront.
				pageTemplate += "\t</script>\n";
				pageTemplate += "</head>\n";
				
				pageTemplate += "\n";
				
				//body section
				pageTemplate += "\n";
				// WINDOWCOLOR, VIEWWIDTH and SCROLL are replaced below with the window colour,
				// content width and scrollbar mode.
				pageTemplate += "<body style='background:WINDOWCOLOR;' width='VIEWWIDTH' style='overflow-x: SCROLL;overflow-y: SCROLL;'>\n";
				for (int i=0;i<getMaxDivs();i++) {
					// Each slot div is centred with left:50% and a negative margin of half the
					// content width, and placed vertically by DIVPOS.
					pageTemplate += "\t<div id='div"+i+"' style='position:absolute;top:DIVPOS"+i+"px;left:50%;margin-left:-HALFWIDTHpx;width:TOTALWIDTHpx;height:ABSOLUTEHEIGHTpx'>\n";
					// Double mode gives each slot a left and a right page div; single mode gives
					// one full-width page div.
					if (isSinglePaged()==false) {
						pageTemplate += "\t\t<div id='LeftPage"+i+"' style='position:absolute;top:0;left:LEFTPAGEXpx;width:HALFWIDTHpx;height:100%;overflow:hidden;background:BACKCOLOR'>\n";
						
						pageTemplate += "\t\t</div>\n";
						pageTemplate += "\t\t<div id='RightPage"+i+"' style='position:absolute;top:0;left:RIGHTPAGEXpx;width:HALFWIDTHpx;height:100%;overflow:hidden;background:BACKCOLOR'>\n";
						
						pageTemplate += "\t\t</div>\n";
					}
					else {
						pageTemplate += "\t\t<div id='LeftPage"+i+"' style='position:absolute;top:0;left:0px;width:100%;height:100%;overflow:hidden;background:BACKCOLOR'>\n";
						
						pageTemplate += "\t\t</div>\n";
					}
					pageTemplate += "\t</div>";
				}
				pageTemplate += "</body>\n";
				pageTemplate += "</html>\n";
				
				// isPageCalced is written false again at once, so the scale is recomputed on every
				// reload.
				if (!isPageCalced) {
					updateScale();
					isPageCalced=false;
				}
				int rightMargin = leftMargin;
				int fixedHeight = book.fixedHeight;
				// With leftMargin 100 and 800-wide pages, double mode gives 100+800+800+100 = 1800
				// and single mode 1000.
				int totalWidth = leftMargin+book.fixedWidth+book.fixedWidth+rightMargin;
				if (isSinglePaged()) {
					totalWidth = leftMargin+book.fixedWidth+rightMargin;
				}
				int rightPageX = leftMargin+book.fixedWidth;
				int rightStartX = leftMargin+book.fixedWidth+book.fixedWidth;
				int leftPageX = 0;
				if (isSinglePaged()) {
					leftPageX = 0;
					rightPageX = 0;
					rightStartX = leftMargin+book.fixedWidth;
				}
				else {
					// In double mode both pages move 2 px toward the middle: the left page starts
					// at x 2 and the right one at 100+800-2 = 898.
					rightPageX-=2;
					leftPageX=2;
				}
				int bottomY = topMargin+book.fixedHeight;
				int bottomMargin = topMargin;
				int rightStackX = rightStartX-stackWidth;
				int pagesCenterX = rightPageX-30;
				
				// Placeholders are replaced by plain text substitution in the whole template,
				// scripts included.
				pageTemplate = pageTemplate.replace("VIEWWIDTH" , Integer.toString(totalWidth));
				pageTemplate = pageTemplate.replace("INITIALSCALE" , Double.toString(initialScale));
				pageTemplate = pageTemplate.replace("MINIMUMSCALE" , Double.toString(minimumScale));
				// A single page's frame is as wide as the whole content including margins; in
				// double mode each frame gets half.
				if (isSinglePaged()) {
					pageTemplate = pageTemplate.replace("ABSOLUTELEFTWIDTH",Integer.toString(totalWidth));
					pageTemplate = pageTemplate.replace("ABSOLUTERIGHTWIDTH","0");
				}
				else {
					pageTemplate = pageTemplate.replace("ABSOLUTELEFTWIDTH",Integer.toString(totalWidth/2));
					pageTemplate = pageTemplate.replace("ABSOLUTERIGHTWIDTH",Integer.toString(totalWidth/2));
				}
				
				pageTemplate = pageTemplate.replace("ABSOLUTEHEIGHT" , Integer.toString(book.fixedHeight));
				pageTemplate = pageTemplate.replace("TOPMARGIN" , Integer.toString(topMargin));
				pageTemplate = pageTemplate.replace("TOTALWIDTH" , Integer.toString(totalWidth));
				pageTemplate = pageTemplate.replace("HALFWIDTH" , Integer.toString(totalWidth/2));
				pageTemplate = pageTemplate.replace("HALFHEIGHT" , Integer.toString(fixedHeight/2));
				pageTemplate = pageTemplate.replace("LEFTMARGIN" , Integer.toString(leftMargin));
				pageTemplate = pageTemplate.replace("LEFTPAGEX" , Integer.toString(leftPageX));
				pageTemplate = pageTemplate.replace("RIGHTPAGEX" , Integer.toString(rightPageX));
				pageTemplate = pageTemplate.replace("RIGHTLAYERX" , Integer.toString(rightStartX));
				pageTemplate = pageTemplate.replace("RIGHTMARGIN" , Integer.toString(rightMargin));
				pageTemplate = pageTemplate.replace("BOTTOMY" , Integer.toString(bottomY));
				pageTemplate = pageTemplate.replace("BOTTOMMARGIN" , Integer.toString(bottomMargin));
				pageTemplate = pageTemplate.replace("RIGHTSTACKX" , Integer.toString(rightStackX));
				pageTemplate = pageTemplate.replace("PAGESCENTERX" , Integer.toString(pagesCenterX));
				pageTemplate = pageTemplate.replace("STACKWIDTH" , Integer.toString(stackWidth));
				pageTemplate = pageTemplate.replace("left.xhtml" , leftPageUrl);
				pageTemplate = pageTemplate.replace("right.xhtml" , rightPageUrl);
				pageTemplate = pageTemplate.replace("CENTERPNG" , encodedCenter);
				pageTemplate = pageTemplate.replace("STACKPNG" , encodedStack);
				pageTemplate = pageTemplate.replace("WINDOWCOLOR",toHex(windowColor));
				pageTemplate = pageTemplate.replace("BACKCOLOR",toHex(backColor));
				// "auto" shows scrollbars when needed and "hidden" suppresses them.
				String scrollString = "auto";
				if (scrollBarEnabled == false) {
					scrollString = "hidden";
				}
				pageTemplate = pageTemplate.replace("SCROLL",scrollString);
				for (int i = 0;i<getMaxDivs();i++) {
					// With Curl, slot i sits at totalContentHeight*i, such as 2664 for slot 2 when
					// the content is 1332 high. Otherwise every slot sits at 0, on top of the
					// others.
					if (transition == PageTransition.Curl) {
						pageTemplate = pageTemplate.replace("DIVPOS"+i, Integer.toString((int)(totalContentHeight*i)));
					}
					else {
						pageTemplate = pageTemplate.replace("DIVPOS"+i, "0");
					}
				}
				
				// Stored before the load starts, because the server answers the blank.html request
				// from pageHtml.
				pageHtml = pageTemplate;
				// Loaded from the main server so the page frames share its origin and can run
				// scripts in each other.
				String str = String.format("http://localhost:%d/blank.html",serverPort);
				mainView.getEngine().load(str);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		// The flag clears 100 ms after scheduling, whether or not the load has finished.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				reloading=false;
			}
		}, 100);
		
	}
	
	/**
	 * Queues the script on the FX thread and drops any exception, so it can be called from any
	 * thread but gives no result.
	 */
	public void executeScriptWithoutResult(String code) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					mainView.getEngine().executeScript(code);	
				}
				catch (Exception ex) {
				}
			}
		});
	}
	
	/**
	 * Runs at once and returns the result, so it must be called on the FX thread.
	 */
	public Object executeScript(String code) {
		return mainView.getEngine().executeScript(code);
	}
	
	
	/**
	 * The second parameter is a slot index. The page script's executeScript evaluates the code in
	 * that slot's left frame when the flag is true and in its right frame when false.
	 */
	private void executeInSlot(String code,int pageIndex,boolean boolLeft) {
		String command="";
		if (boolLeft) {
			command = new StringBuilder()
			.append("executeScript('").append(code).append("'")
			.append(",").append(pageIndex).append(",")
			.append("true").append("); ")
			.toString();
		}
		else {
			// In single-paged mode there is no right frame, so the command stays empty and nothing
			// runs.
			if (isSinglePaged()==false) {
				command = new StringBuilder()
				.append("executeScript('").append(code).append("'")
				.append(",").append(pageIndex).append(",")
				.append("false").append("); ")
				.toString();
			}
		}
		executeScriptWithoutResult(command);		
	}
	
	/**
	 * Returns a string result directly, or null when the script yields null.
	 */
	private static String evaluateString(WebView view,String script) {
		String returnValue = "";
		try {
			returnValue = (String) view.getEngine().executeScript(script);
		}
		catch (Exception ex) {
			//not a string result, read it as a number
			Integer iv = (Integer) view.getEngine().executeScript(script);
			if (iv!=null) returnValue = iv.toString();
		} 
		return returnValue;
	}
	
	/**
	 * Runs the script in the search view instead of the main view.
	 */
	private String evaluateOnThumbnail(String script) {
		return evaluateString(thumbnailView,script);
	}
	
	/**
	 * Single-paged indexes are always true. In double mode odd indexes are true and even ones
	 * false: 3 gives true, 4 gives false. setPageIndexes puts odd indexes on the left, so the
	 * value serves as the isLeft flag of the page scripts.
	 */
	private boolean isRightPage(int pageIndex) {
		if (isDoublePaged()==false) return true;
		boolean isRight = true;
		if (pageIndex%2==0) isRight = false;
		else isRight = true;
		return isRight;
	}
	

	public void useSVGForTextContent(boolean value) {
		this.useSVG = value;
	}
	
	/**
	 * Derives the spread from any page index: an odd index is the left page (5 gives 5 and 6), and
	 * an even index is the right page (4 gives 3 and 4). currentPageIndex becomes the left page.
	 */
	private void setPageIndexes(int chapterpageIndex) {

		if (chapterpageIndex%2==1) {//for left page
			leftPageIndex = chapterpageIndex; 
			rightPageIndex = chapterpageIndex + 1;
		}
		else {
			leftPageIndex = chapterpageIndex - 1; 
			rightPageIndex = chapterpageIndex;
		}
		
		// -1 is odd but is treated as the first spread: left -1, right 0. In Java -1%2 is -1, so
		// without this it would fall to the even branch.
		if (chapterpageIndex==-1) {
			leftPageIndex=-1;
			rightPageIndex=0;
		}
		currentPageIndex=leftPageIndex;
	}
	
	
	/**
	 * Single-paged indexes map back to spine items by (index+1)/2: -1 gives 0 and 5 gives 3.
	 * Double-paged indexes are returned as they are.
	 */
	public int getRealPageIndex() {
		int pageIndex = currentPageIndex;
		if (isSinglePaged()) {
			int n = currentPageIndex+1;
			pageIndex = n/2;
		}
		return pageIndex;
	}
	
	private int toRealPageIndex(int pageIndex) {
		int p = pageIndex;
		if (isSinglePaged()) {
			int n = pageIndex+1;
			p = n/2;
		}
		return p;
	}
	
	
	public void setDelayTimeForHighlightigSearchResult(int msec) {
		this.highlightDelay = msec;
	}
	
	public void debug(String msg) {
		System.out.println(msg);
	}
	
	/**
	 * Moves to the spread containing the given index. It throttles by loadLevel, works out the two
	 * page URLs and media overlays, brings the spread's slot to the front (loading it first when
	 * needed), and preloads nearby spreads into other slots. It then notifies pageMovedListener
	 * and schedules drawing of any pending search result.
	 */
	void gotoPageInternal(int chapterPageIndex) {
		if (this.loadLevel >= this.loadLimit) {
			debug("WeightedLoad exceeds the limitation.!!!!!!!!");
			return;
		}
		// Each accepted move raises the load; LoadDecayTask brings it back down over time.
		this.loadLevel+=this.loadIncrement;
		if (this.loadLevel>this.maxLoad) this.loadLevel=this.maxLoad;
		
		int pageIndex = chapterPageIndex;
		// A single-paged index below -1 is raised to -1, the first page.
		if (!isDoublePaged() && pageIndex < -1) {
			pageIndex = -1;
		}
		this.setPageIndexes(pageIndex);
		if (hasOverlay) {
			restoreElementColor();
		}
		// Slots are found through leftSlotPage and rightSlotPage, so either page of a spread finds
		// the same slot.
		int chapterIndex = pageIndex;
		
		leftPageUrl = "about:blank";
		rightPageUrl = "about:blank";
		leftOverlay = null;
		rightOverlay = null;
		hasOverlay = false;
		this.setPageIndexes(chapterIndex);
		// A missing left spine item leaves the block, skipping slot work and preloading, while the
		// listener is still notified.
		loadPages: {
			// The left page loads when it is in range, or when it is -1 in single mode, which
			// getItemRef maps to spine item 0.
			if (leftPageIndex >= 0 && leftPageIndex < getNumberOfPages() || leftPageIndex == -1 && isSinglePaged()) {
				ItemRef ref = getItemRef(leftPageIndex);
				if (ref==null) break loadPages;
				leftPageUrl = ref.fullPath;
				// A media overlay that fails to parse is printed and leaves that side without an
				// overlay.
				if (ref.hasMediaOverlay) {
					try {
						GroupNode node = book.parseMediaOverlay(ref);
						leftOverlay = node;
						hasOverlay = true;
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					leftOverlay = null;
				}
			}

			// A right page is used only in double mode; in double mode getItemRef reads the spine
			// index directly.
			if (rightPageIndex < getNumberOfPages() && !isSinglePaged()) {
				ItemRef ref = getItemRef(rightPageIndex);
				rightPageUrl = ref.fullPath;
				if (ref.hasMediaOverlay) {
					try {
						GroupNode node = book.parseMediaOverlay(ref);
						rightOverlay = node;
						hasOverlay = true;
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					rightOverlay = null;
				}
			}
			
			// Any playing overlay stops before the new spread's parallels apply.
			if (overlayPlayer!=null) {
				overlayPlayer.pause();
				overlayPlayer.reset();
			}
			
			// A spread already in a slot is brought to the front at once. A new one is loaded into
			// a slot, brought forward, highlighted after 1 s and started after 5 s, once its
			// frames have had time to load.
			int divIndex = findPageSlot(chapterIndex);
			if (divIndex == -1) {
				final int newDivIndex = allocatePageSlot(chapterIndex);
				loadSlotContent(newDivIndex,leftPageIndex,rightPageIndex);
				showPage(newDivIndex);
				
				// Daemon timers do not keep the application running.
				new Timer(true).schedule(new TimerTask() {
					@Override
					public void run() {
						loadPageScripts(newDivIndex);
					}
				},1000);

				new Timer(true).schedule(new TimerTask() {
					@Override
					public void run() {
						startPagesInSlot(newDivIndex);
					}
				},5000);
			}
			else {
				showPage(divIndex);			
			}
			
			//preload the neighbouring spreads into free slots.
			int divCount = getMaxDivs();
			// The preload window runs from 6 indexes before to range after, in steps of 2. Up to 7
			// slots it is 6; with 10 slots range is (10-4)*2 = 12.
			int range = 6;
			if (divCount > 7) {
				range = (divCount - 4) << 1;
			}
			// Index 0 is the right page of the first spread, so the window centres on -1 instead.
			if (chapterIndex == 0) {
				chapterIndex = -1;
			}
			// For index 5 with 6 slots, spreads 1, 3, 7, 9 and 11 get slots when free. Once all
			// are taken, allocatePageSlot reuses the slot farthest from the requested index.
			for (int index = chapterIndex - 6; index <= chapterIndex + range; index += 2) {
				if (chapterIndex >= -1 && index != chapterIndex && findPageSlot(index) == -1) {
					loadSlotContent(allocatePageSlot(index), leftSlotPage(index), rightSlotPage(index));
				}
			}
		}
		
		// The listener receives the real page index and a position in the book as a fraction of
		// the spine.
		if (pageMovedListener != null) {
			int tindex = toRealPageIndex(pageIndex);
	        PageInformation info = new PageInformation();
	        info.bookCode = bookCode;
	        info.chapterIndex = this.getRealPageIndex();
	        info.numberOfChaptersInBook = 1;
	        info.pageIndex = this.getRealPageIndex();
	        if (info.pageIndex<0) info.pageIndex=0;
	        info.numberOfPagesInChapter = this.book.spine.size();
	        info.numberOfPagesInBook = this.book.spine.size();
	        // Single index 5 is spine item 3, and 3/10 gives 0.3 for a 10-item spine.
	        info.pagePositionInBook= ((float) tindex / info.numberOfPagesInChapter);
	        
	        info.pagePositionInChapter = info.pagePositionInBook;
	        this.pageInformation = info;
			// The move may run on a worker thread, so the listener is called on the FX thread.
			Platform.runLater(new Runnable(){ public void run() { pageMovedListener.onPageMoved(pageInformation); }});
		}
		
    	// Runs after highlightDelay so the page has loaded before the hit is drawn.
    	new Timer(true).schedule(
			new TimerTask() {
				@Override
				public void run() {
					if (pendingSearchResult!=null) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								drawSearchResult();
							}
						});
					}
				}
			}, highlightDelay
		);
    	
	}
	
	
	/**
	 * Text of the left SVG without newline, carriage return or tab characters; "" when no SVG is
	 * loaded.
	 */
	public String getTextOfLeftPage() {
		if (leftSVG!=null) {
			return leftSVG.text.replaceAll("[\\n\\r\\t]+", "");
		}
		else {
			return "";
		}
	}
	
	public String getTextOfRightPage() {
		if (rightSVG!=null) {
			return rightSVG.text.replaceAll("[\\n\\r\\t]+", "");
		}
		else {
			return "";
		}
	}
	
	
	/**
	 * True for both -1 and 0, the first spread in either mode.
	 */
	public boolean isFirstPage() {
		if (currentPageIndex<=0) {
			return true;
		}
		return false;
	}

	/**
	 * Single mode counts two indexes per spine item because indexes are 2n-1: 10 items give 20,
	 * though only odd indexes up to 17 map to items.
	 */
	public int getNumberOfPages() {
		int n = (isSinglePaged())?(book.spine.size() * 2):book.spine.size();
		return n;
	}
	
	/**
	 * True within the last two indexes of the range reported by getNumberOfPages.
	 */
	public boolean isLastPage() {
		if (currentPageIndex>=getNumberOfPages()-2) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Maps a page index to its spine item, (index+1)/2 in single mode. Indexes at or past the
	 * spine's end give null; a negative double-paged index makes spine.get throw.
	 */
	private ItemRef getItemRef(int pageIndex){
		int n = pageIndex;
		if (isSinglePaged()) {
			n = (pageIndex+1)/2;
		}
		if (n>=book.spine.size()) return null;
		ItemRef ref = book.spine.get(n);
		return ref;
	}
	
	/**
	 * Creates maxDivs free slots the first time and whenever the list has been cleared.
	 */
	private void initPageSlots() {
		if (pageSlots.size() != 0) return;
		
		for (int i=0;i<getMaxDivs();i++) {
			PageSlot slot = new PageSlot();
			slot.leftIndex=-100;
			slot.rightIndex=-100;
			pageSlots.add(slot);
		}
	}
	
	/**
	 * Left page of the spread containing an index: 4 gives 3, 5 gives 5, and -1 stays -1.
	 */
	private static int leftSlotPage(int pageIndex) {
		int n = pageIndex;
		if (pageIndex%2==1) n = pageIndex;
		else n = pageIndex-1;
		if (pageIndex==-1) n=-1;
		
		return n;
	}

	/**
	 * Right page of the spread: 4 gives 4, 5 gives 6, and -1 gives 0.
	 */
	private static int rightSlotPage(int pageIndex) {
		int n = pageIndex;
		if (pageIndex%2==1) n = pageIndex+1;
		else n = pageIndex;
		if (pageIndex==-1) n=0;
		return n;
	}
	
	/**
	 * Returns the first free slot. When none is free, it frees the slot whose left page is
	 * farthest from the requested spread's left page. The slot's indexes are set later by
	 * loadSlotContent, so a slot it skips stays free.
	 */
	private int allocatePageSlot(int chapterIndex) {
		initPageSlots();
		int leftSlotPage = leftSlotPage(chapterIndex);
		
		//try to find the first available slot.
		for (int i=0;i<pageSlots.size();i++) {
			PageSlot slot = pageSlots.get(i);
			if (slot.leftIndex==-100) {
				return i;
			}
		}
		
		//reuse the slot farthest from the requested page. 
		int longest=-1000000000;
		// Starting far below any real distance, the first slot always becomes the candidate.
		int largestIndex = -10000;
		for (int i=0;i<pageSlots.size();i++) {
			PageSlot slot = pageSlots.get(i);
			int dif = Math.abs(slot.leftIndex - leftSlotPage);
			// The strict comparison keeps the lowest-numbered slot among equal distances.
			if (longest < dif ) {
				longest = dif;
				largestIndex = i;
			}
		}
		int divIndex = largestIndex;
		PageSlot slot = pageSlots.get(divIndex);
		// The evicted slot's highlight flags are cleared so its new pages get their highlights
		// applied.
		slot.leftLoaded=false;
		slot.rightLoaded=false;
		slot.leftIndex=-100;
		slot.rightIndex=-100;
		return largestIndex;
	}

	
	/**
	 * Finds the slot holding the spread of the given index by comparing either its left or its
	 * right page: a slot with 3 and 4 is found for both index 3 and index 4. Returns -1 when none
	 * matches.
	 */
	private int findPageSlot(int chapterIndex) {
		initPageSlots();
		int leftSlotPage = leftSlotPage(chapterIndex);
		int rightSlotPage = rightSlotPage(chapterIndex);
		
		for (int i=0;i<pageSlots.size();i++) {
			PageSlot slot = pageSlots.get(i);
			
			if (slot.leftIndex==leftSlotPage) {
				return i;
			}
			
			if (slot.rightIndex == rightSlotPage) {
				return i;
			}
		}
		
		return -1;
	}
	
	
	
	
	/**
	 * Steps back one spread: from 1 to -1, while -1 goes to -3 and fails.
	 */
	public void gotoPrev() {
		int pageIndex = currentPageIndex;
    	pageIndex = pageIndex - 2;
		// true tells the listener the first page has been reached.
		if (pageIndex < -1) {
			if (pageMovedListener!=null) pageMovedListener.onFailedToMove(true); //first page. 
			return;
		}
		gotoPageInternal(pageIndex);
	}
	
	/**
	 * Steps a whole spread forward. Going past the last index, or past the spine's end (single-paged
	 * indexes are 2n-1), reports failure with false (the end).
	 */
	public void gotoNext() {
		int pageIndex = currentPageIndex;
    	pageIndex = pageIndex + 2;
		
		// Single mode with 10 spine items: from 17, index 19 maps to item 10, past the end, so the
		// move fails.
		if (pageIndex > getNumberOfPages()-1 || getItemRef(pageIndex)==null) {
			if (pageMovedListener!=null) pageMovedListener.onFailedToMove(false); //last page. 
			return;
		}
		gotoPageInternal(pageIndex);
	}
    
	
	/**
	 * Makes the slot current and brings its div to the front. With Curl, the view is scrolled to
	 * the slot's offset multiplied by the zoom. In SVG mode the SVGs of its pages are rebuilt;
	 * otherwise its highlights are applied.
	 */
	private void showPage(int divIndex) {
		currentDivIndex = divIndex; 
		// Slot 2 with content height 1332 at zoom 0.75 scrolls to y 1998.
		if (this.transition==PageTransition.Curl) {
			double scale = this.mainView.getZoom();
			int x = 0;
			int y = (int)(totalContentHeight*divIndex);
			y = (int) (y*scale);

			executeScriptWithoutResult("window.scrollTo("+x+", "+y+");");
		}
		PageSlot slot = pageSlots.get(divIndex);
		int leftPage = slot.leftIndex;
		int rightPage = slot.rightIndex;
		String code = "bringDivToFront("+divIndex+","+leftPage+");";
		executeScriptWithoutResult(code);
		// The SVGs are built on the FX thread, so they may not be ready for a selection made
		// straight after the move.
		if (useSVG) {
			Platform.runLater(new Runnable() {
				public void run() {
					leftSVG = book.makeSVGByPageIndex(toRealPageIndex(leftPage));
					setSVGScale(leftSVG);
					// Spread 8 has no right page, so rightSVG is not rebuilt.
					if (book.spread!=8) {
						rightSVG = book.makeSVGByPageIndex(toRealPageIndex(rightPage));
						setSVGScale(rightSVG);
					}
				}
			});
		}
		else {
			loadPageScripts(divIndex);
		}
	}
	
	
	/*
	 * Load scripts for the pages in the given slot. 
	 */
	final void loadPageScripts(int divIndex) {
		// Applies highlights to the slot's left page and, in double mode, its right page. Slot
		// indexes beyond the list are ignored.
		try {
			if (pageSlots==null) return;
			if (divIndex>=pageSlots.size()) return;
			PageSlot slot = pageSlots.get(divIndex);
			this.applyPageHighlights(slot.leftIndex);
			if (this.isDoublePaged()) {
				this.applyPageHighlights(slot.rightIndex);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/*
	 * Apply the page highlight to the given chapterPageIndex
	 */
	private void applyPageHighlights(int chapterPageIndex) {
		try {
			int divIndex = findPageSlot(chapterPageIndex);
			if (divIndex<0) {
				System.out.println("divIndex is miscalced");
				return;
			}
			PageSlot slot = pageSlots.get(divIndex);
			
			// The first time for a page, the flag block redraws its highlights and marks the slot;
			// the call after it redraws them on every visit.
			boolean isRight = isRightPage(chapterPageIndex);
			if (isRight && slot.leftLoaded==false) {
				refreshHighlights(chapterPageIndex);
				slot.leftLoaded=true;
			}
			
			if (isRight==false && this.isDoublePaged() && slot.rightLoaded==false) {
				refreshHighlights(chapterPageIndex);
				slot.rightLoaded=true;
			}
			// Each refresh clears the frame's markers first, so repeated calls do not stack up
			// highlights.
			refreshHighlights(chapterPageIndex);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Creates the frames for a spread in a slot div through the page script, pointing them at the
	 * pages' "-normal" addresses. Indexes below -1 are ignored, and a missing left item leaves the
	 * slot untouched. The slot records both indexes even when the right one is out of range.
	 */
	private void loadSlotContent(int divIndex,int leftPageIndex,int rightPageIndex) {
		if (leftPageIndex<-1) return;
		String fullPathLeft = "";
		String fullPathRight = "";
		if (leftPageIndex>=0 && leftPageIndex<this.getNumberOfPages() || leftPageIndex == -1 && this.isSinglePaged()) {
			ItemRef ref = getItemRef(leftPageIndex);
			if (ref==null) return;
			fullPathLeft = ref.fullPath+"-normal";
		}
		
		// An out-of-range right page gets an empty source.
		if (!this.isSinglePaged() && rightPageIndex >= 0 && rightPageIndex < this.getNumberOfPages()) {
			ItemRef ref = getItemRef(rightPageIndex);
			fullPathRight = ref.fullPath+"-normal";
		}

		// The indexes are recorded before the scripts are queued, so findPageSlot finds the spread
		// at once.
		PageSlot slot = pageSlots.get(divIndex);
		slot.leftIndex = leftPageIndex;
		slot.rightIndex = rightPageIndex;

		String javascriptLeft = 
			new StringBuilder()
			.append("loadContentToLeft(").append(divIndex).append(",'").append(fullPathLeft).append("');")
			.toString();
		
		String javascriptRight = 
			new StringBuilder()
			.append("loadContentToRight(").append(divIndex).append(",'").append(fullPathRight).append("');")
			.toString();
		
		// The page script defers frame creation with setTimeout(0); the frame's onload then
		// injects fixedScript.js.
		executeScriptWithoutResult(javascriptLeft);
		if (!isSinglePaged()) {
			executeScriptWithoutResult(javascriptRight);
		}
	}
	
	/**
	 * The zoom of the main view; updateScale reads it back to turn control pixels into content
	 * pixels.
	 */
	public void setScale(double scale) {
		mainView.setZoom(scale);
	}
	
	public double getScale() {
		return mainView.getZoom();
	}
	
	
	/**
	 * Reads the body's scroll offset; the script's result is cast to Integer.
	 */
	public int getScrollLeft() {
		String script = "document.getElementsByTagName('BODY')[0].scrollLeft";
		return (Integer) executeScript(script);
	}
	
	public int getScrollTop() {
		String script = "document.getElementsByTagName('BODY')[0].scrollTop";
		return (Integer) executeScript(script);
	}
	
	
	
	/**
	 * Rewrites the viewport tag of the loaded spread page with the current scales, without a width
	 * entry.
	 */
	final void applyViewport() {
		String js = "document.getElementById('vp').setAttribute('content','initial-scale=INITIALSCALE; maximum-scale=2.0; minimum-scale=MINIMUMSCALE; target-densitydpi=device-dpi; user-scalable=yes');";  
		js=js.replace("INITIALSCALE",Double.toString(initialScale));
		js=js.replace("MINIMUMSCALE",Double.toString(minimumScale));
		this.executeScriptWithoutResult(js);
	}
	
	/**
	 * Zoom that fits the full content height: 1000 / 1332 gives about 0.75. A zero height, before
	 * the first layout, leaves the zoom as it is.
	 */
	final void updateZoom() {
		if (this.getHeight()==0) return;
		this.setScale(this.getHeight()/(this.totalContentHeight+0.0f));
	}
	
	
	/**
	 * "p1.xhtml#s3" gives "s3"; a string without '#' gives "".
	 */
	private static String getHashFragment(String str) {
		int pos = str.indexOf('#');
		String value = new String();
		if (pos!=-1) {
			value = str.substring(pos+1,str.length());
		}
		else {
			value = "";
		}
		return value;
	}
	
	
	
	/**
	 * True when the text source contains the page file's name, the part after the last '/':
	 * "OEBPS/p3.xhtml" gives "p3.xhtml". A page with no spine item makes ref null and throws.
	 */
	private boolean isPageReferenced(int pageIndex,String text) {
		boolean isReferenced = true;
		
		/*
		 * To check the parallel text refers to the file of the given page. 
		 */
		ItemRef ref = getItemRef(pageIndex);
		String fullPath  = ref.fullPath;
		String value = fullPath.substring(fullPath.lastIndexOf('/')+1,fullPath.length());
		isReferenced = text.contains(value);
		
		return isReferenced;
	}
	
	/*==========================================
	 * SearchResult
	 ===========================================*/
	private SearchResult createSearchResult(int chapterIndex,int count) {
		// Result passed to the per-chapter and book-end callbacks of an SVG search, carrying the
		// running total and this chapter's count.
		SearchResult result = new SearchResult();
		result.text="Search Finished";    
		result.chapterIndex=chapterIndex;    
		result.chapterTitle=book.getChapterTitle(result.chapterIndex);    
		result.numberOfSearched=this.totalSearchCount;
		result.numberOfSearchedInChapter=count;
		return result;
	}
	
	/**
	 * Timestamp such as "yyyy-MM-dd_HH:mm:ss.SSS" in the default locale, used by display.
	 */
	public String getTime() {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");
		String strDate = sdfDate.format(System.currentTimeMillis());
		return strDate;
	}
	public void display(String message) {
		System.out.println(getTime()+" "+message);
	}
	
	/**
	 * Linear search by chapter index; null when that chapter had no SVG text or preloading has not
	 * reached it.
	 */
	private ChapterText findChapterText(int pageIndex) {
		ChapterText stext=null;
		for (int i=0;i<this.chapterTexts.size();i++) {
			ChapterText text = this.chapterTexts.get(i);
			if (text.chapterIndex==pageIndex) {
				stext = text;
				break;
			}
		}
		return stext;
	}
	
	/**
	 * Must be set before startInit to take effect, because loadSVGsRunnable checks it when it
	 * runs.
	 */
	public void setPreloadSVGsEnabled(boolean value) {
		this.preloadSVGs = value;
	}
	
	/**
	 * Searches one chapter in SVG mode and reports every hit, then a per-chapter result, and a
	 * book-end result when the chapter is the last spine item. With preloading and no extracted
	 * text yet, it returns without any event.
	 */
	public void processSearchForSVG(int chapterIndex,String text) {
		if (useSVG==false) return;
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		
		// Preloaded text is searched from chapterTexts; otherwise the chapter's SVG is built and
		// searched now.
		if (preloadSVGs) {
			if (chapterTexts==null||chapterTexts.isEmpty()) {
				return;
			}
			
			ChapterText chapterText = findChapterText(chapterIndex);
			if (chapterText!=null) {
				results = chapterText.getSearchResults(text);
			}
		}
		else {
			SVG svg = book.makeSVGByPageIndex(chapterIndex);
			if (svg!=null) {
				svg.chapterIndex=chapterIndex;
				svg.numberOfChaptersInBook=book.spine.size();
				results = svg.getSearchResults(text);
			}
		}
		
		if (searchListener!=null) {
			for (int i=0;i<results.size();i++) {
				SearchResult r = results.get(i);
				searchListener.onKeySearched(r);
				totalSearchCount++;
			}
			
			SearchResult finished = createSearchResult(chapterIndex,results.size());
			
			searchListener.onSearchFinishedForChapter(finished);
			// The book-end result comes right after the last chapter's result.
			if (chapterIndex==book.spine.size()-1) {
				SearchResult bookFinished = createSearchResult(0,0);
				searchListener.onSearchFinished(bookFinished);
			}
		}
	}
	
	
	/**
	 * Turns one record into a SearchResult, or null for a sentinel, too few fields, or any parse
	 * error.
	 */
	private SearchResult parseSearchResult(String data) {
		try {
			//data : "uniqueIndex#####startOffset#####endOffset#####pageIndex#####nodeName#####text"
			if (data==null||data.isEmpty()) return null;
			// "end" and "not_found" are sentinels the page script sends instead of a record.
			if (data.equalsIgnoreCase("end")) return null;
			if (data.equalsIgnoreCase("not_found")) return null;
			if (data.length()==0) return null;
	
			String[] strs = data.split("#####");
			
			// Six fields are required; index 5, the text, may itself contain no separator.
			if (strs.length<6) return null;
			
			SearchResult sr = new SearchResult();
			
			sr.text=strs[5];
			// Surrounding quotes are removed and escaped characters such as "\n" turned back into
			// real ones.
			if (sr.text!=null&&!sr.text.isEmpty()) {
				if (sr.text.startsWith("\"")) {
					sr.text = sr.text.substring(1);
				}
				if (sr.text.endsWith("\"")) {
					sr.text = sr.text.substring(0,sr.text.length()-1);
				}
				sr.text = sr.text.replace("\\b", "\b");
				sr.text = sr.text.replace("\\f", "\f");
				sr.text = sr.text.replace("\\n", "\n");
				sr.text = sr.text.replace("\\r", "\r");
				sr.text = sr.text.replace("\\t", "\t");
				sr.text = sr.text.replace("\\\"", "\"");
				sr.text = sr.text.replace("\\'", "'");
				sr.text = sr.text.replace("\\u","u");
				sr.text = sr.text.replaceAll("u([0-9A-F]{4})","U$0");
				sr.text = sr.text.replaceAll("Uu", "\\\\u");
			}
			else {
				sr.text = null;
			}
			sr.nodeName=strs[4];
			sr.uniqueIndex = parseIntStrict(strs[0]);
			sr.startOffset = parseIntStrict(strs[1]);
			sr.endOffset = parseIntStrict(strs[2]);
			// searchChapterIndex has already moved past the chapter that produced this record.
			sr.chapterIndex = searchChapterIndex-1;
			sr.chapterTitle=book.getChapterTitle(sr.chapterIndex);
			sr.numberOfSearched=this.totalSearchCount;
			sr.numberOfSearchedInChapter=this.chapterSearchCount;
			
			/*
			 * In case of NaN
			 */
			if (strs[3].equals("NaN")) {
				// The page script may report "NaN" as the page, which becomes 0.
				sr.pageIndex = 0;
			}
			else {
				sr.pageIndex = parseIntStrict(strs[3]);
			}
			sr.pagePositionInChapter=0; 
			sr.pagePositionInBook=(sr.chapterIndex + sr.pagePositionInChapter) / book.spine.size();
			sr.numberOfPagesInChapter=0;
			sr.numberOfChaptersInBook=book.spine.size();
			
			
			return sr;
		}
		catch (Exception ex) {
		}
		return null;
	}
	
	
	/*==========================================
	 * SearchResult
	 ===========================================*/
	private static boolean containsResult(ArrayList<SearchResult> results,SearchResult result) {
		// Two results are the same when chapter, start offset and end offset all match; text is
		// ignored.
		for (int i=0;i<results.size();i++) {
			SearchResult r = results.get(i);
			if (r.chapterIndex == result.chapterIndex && r.startOffset == result.startOffset) { 
				if (r.endOffset == result.endOffset) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Uses searchChapterIndex-1, the chapter last loaded into the search view, and its running
	 * count.
	 */
	final SearchResult createFinishedResult() {
		SearchResult result = new SearchResult();
		result.text="Search Finished";    
		result.chapterIndex=searchChapterIndex-1;    
		result.chapterTitle=book.getChapterTitle(result.chapterIndex);    
		result.numberOfSearched=this.totalSearchCount;
		result.numberOfSearchedInChapter=this.chapterSearchCount;
		return result;
	}
	
	/**
	 * Resets the keyword, chapter position and total. searchStopped and chapterSearchCount keep
	 * their values.
	 */
	public void resetSearch() {
		searchRunning = false;
		searchKeyword = "";
		searchChapterIndex = 0;
		totalSearchCount = 0;
	}
	
	/**
	 * Stores the current spread as spine items. Single index 5 is item 3, giving 3 and 4; index 7
	 * is item 4, giving 3 and 4 too.
	 */
	public void backupPosition() {
		if (isSinglePaged()) {
			backupPageIndex = currentPageIndex;
			int n = (backupPageIndex+1)/2;
			if (n%2!=0) {
				backupLeftPage = n;
				backupRightPage = n+1;
				return;
			}
			backupLeftPage = n-1;
			backupRightPage = n;
		}
		else {
			// Double: left 3 and right 4 give backupPageIndex (4<<1)-2 = 6.
			backupLeftPage = currentPageIndex;
			backupRightPage = backupLeftPage+1;
			backupPageIndex = (backupRightPage<<1)-2;
		}
	}
	
	/*
	 * Loads the next chapter into the search view, or finishes the search.
	 */
	private void searchNextChapter() {
		// Loads the next chapter into the search view unless all have been searched or a stop was
		// requested; otherwise the search ends.
		if (searchChapterIndex!=book.spine.size() && !searchStopped) {
			int chapterIndex = searchChapterIndex++;
			// Post-increment: chapter 0 is loaded and searchChapterIndex becomes 1.
			ItemRef ref = book.spine.get(chapterIndex);
			String str = (ref.fullPath+"-normal")
					.replace(String.format("%d",serverPort),String.format("%d",capturePort));
			// The search view's load listener takes over from here, so this method returns before
			// any result.
			thumbnailView.getEngine().load(str);
			return;
		}
		finishSearch();
	}
	
	/**
	 * Sets the stop flag, which searchNextChapter checks before its next load. The search ends at
	 * once only when searchPending is set.
	 */
	public void stopSearchForNormal() {
		searchStopped = true;
		if (searchPending) {
			finishSearch();
			return;
		}
	}
	
	/**
	 * Clears the run flags and the per-chapter count, then posts the finished result to the FX
	 * thread.
	 */
	private void finishSearch() {
		searchStopped = false;
		searchRunning = false;
		chapterSearchCount = 0;
		final SearchResult result = createFinishedResult();
		if (searchListener!=null) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					searchListener.onSearchFinished(result);
				}
			});
		}
	}
	
	public String getSearchKey() {
		return searchKeyword;
	}
	
	/**
	 * SVG mode searches chapter 0 straight away; searchMore moves to the next chapter. Normal mode
	 * stores the position, resets all counters and loads chapter 0 into the search view; later
	 * chapters load only when searchMore is called.
	 */
	public void searchKey(String key) {
		resetSearch();
		searchKeyword = key;
		// SVG search needs no page load because text comes from the SVG data.
		if (useSVG) {
			processSearchForSVG(searchChapterIndex, searchKeyword);
			return;
		}
		String keyword = searchKeyword;
		backupPosition();
		searchPending = false;
		searchStopped = false;
		searchRunning = false;
		searchKeyword = keyword;
		searchChapterIndex = 0;
		totalSearchCount = 0;
		chapterSearchCount = 0;
		// Results arrive through onSearchPageLoaded after the chapter has loaded.
		searchNextChapter();
	}
	
	/**
	 * Continues with the next chapter after a per-chapter result.
	 */
	public void searchMore() {
		if (useSVG) {
			// SVG searching stops at the last spine item without another event.
			if (searchChapterIndex>=book.spine.size()-1) return;
			searchChapterIndex++;
			processSearchForSVG(searchChapterIndex, searchKeyword);
			return;
		}
		searchStopped = false;
		searchRunning = false;
		searchNextChapter();
	}
	
	public void stopSearch() {
		resetSearch();
	}
	
	/*
	 * Called when a chapter has been loaded into the search view.
	 */
	void onSearchPageLoaded(WebView view) {
		// The page script supplies findAll, so it is injected into the chapter first.
		evaluateOnThumbnail(Script.fixedScript());
		// The search runs 400 ms later on the FX thread, after the injected script has taken
		// effect.
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						searchInLoadedChapter();
					}
				});
			}
		}, 400);
	}
	
	/**
	 * Splits the records on "=====" and drops duplicates. "END" is appended, so data ending with a
	 * separator gives a last piece "END", which parseSearchResult rejects.
	 */
	private ArrayList<SearchResult> parseSearchResults(String data) {
		if (data==null||data.isEmpty()||data.length()==0) return null;
		String[] strs = (data+"END").split("=====");
		if (strs.length==0) return null;
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		for (int i=0;i<strs.length;i++) {
			SearchResult sr = parseSearchResult(strs[i]);
			// containsResult keeps one result for repeated matches with the same offsets.
			if (sr!=null && !containsResult(results,sr)) {
				results.add(sr);
			}
		}
		return results;
	}
	
	/**
	 * Runs findAll with the keyword in the search view and reports each hit with running counts,
	 * then the chapter result.
	 */
	void searchInLoadedChapter() {
		chapterSearchCount = 0;
		String key = searchKeyword;
		if (key!=null) {
			// Backslashes are escaped first, so the ones added for quotes and line breaks are not
			// doubled. "it's" becomes "it\'s" inside the single-quoted literal.
			key = key.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}
		String data = evaluateOnThumbnail(String.format(Locale.US, "findAll('%s')", key));
		if (data==null || data.isEmpty()) return;
		// Turns escaped newlines into real ones and removes quotes and backslashes from the
		// returned text before it is parsed.
		data = data.replace("\\n", "\n");
		data = data.replace("\"", "");
		data = data.replace("\\", "");
		ArrayList<SearchResult> results = parseSearchResults(data);
		if (results!=null) {
			for (int i=0;i<results.size();i++) {
				SearchResult sr = results.get(i);
				// Hits are counted only when a listener receives them.
				if (searchListener!=null && sr!=null) {
					totalSearchCount++;
					chapterSearchCount++;
					sr.numberOfSearched = totalSearchCount;
					sr.numberOfSearchedInChapter = chapterSearchCount;
					searchListener.onKeySearched(sr);
				}
			}
		}
		// Sent after every chapter, with or without hits.
		SearchResult finished = createFinishedResult();
		if (searchListener!=null) {
			searchListener.onSearchFinishedForChapter(finished);
		}
	}
	
	
	
	/**
	 * Caches pages one at a time: every 100 ms it checks whether the previous page has finished
	 * and, if so, loads the next uncached page into the capture view. Once all pages have been
	 * handled it stops the timer.
	 */
	final class CachingTask extends TimerTask{
		@Override
		public void run() {
			if (loaded==false) return;
			// onCaptureLoaded clears the flag and advances cachedCount for the next tick.
			if (cachingInProgress) return;
			// 10 pages are done once cachedCount reaches 10.
			if (cachedCount>=pagesToCache.size()) {
				Platform.runLater(new Runnable(){ public void run() { stopCachingInternal(); }});
				return;
			}
			int pageIndex = pagesToCache.get(cachedCount);
			cachingIndex = pageIndex;
			Platform.runLater(new Runnable(){ public void run() {
				cachingInProgress=true;
				ItemRef ref = book.spine.get(cachingIndex);
				String str = ref.fullPath+"-normal";
				// The capture server is reached by replacing the main port's digits in the URL
				// with the capture port.
				str = str.replace(String.format("%d",serverPort),String.format("%d",capturePort));
				captureView.getEngine().load(str);	
			}});
			
		}
	};
	
	

	/**
	 * Runs updateLayout on the FX thread; the timer calls it on its own thread.
	 */
	final class RecalcTask extends TimerTask{
		@Override
		public void run() {
			Platform.runLater(new Runnable() {
				@Override public void run() {
					updateLayout();
				}
			});
		}
	};
	
	
	

	/**
	 * Serves the generated content and watches page requests. A plain page request (not "-normal")
	 * comes from a link followed inside a frame, and it moves the view to that page's spread when
	 * it is not already shown.
	 */
	final class ConnectionHandler implements ConnectionListener {
		@Override
		public void connectionRequested(String url) {
        	// "-normal" addresses are frame contents and capture or search loads, which never
        	// cause a move.
        	if (url.contains("-normal")) return;
        	if (!(url.contains("xhtml")||url.contains("html")||url.contains("htm"))) return;
        	// Links to files outside the spine give -10 and are ignored.
        	boolean showing = isShowingPage(url);
        	if (!showing) {
        		targetPageIndex = findSpineIndex(url);
        		if (targetPageIndex==-10) {return;}
        		new Thread(gotoRunnable).start();
        	}
		}

		@Override
		public String getBuiltInContent(String url) {
        	// The spread page comes from memory and is rebuilt by reloadDisplay.
        	if (url.contains("blank.html")) return pageHtml;
        	if (url.contains("fixedPages.html")) return null;
        	if (url.contains("jumpPages.html")) return null;
			
        	// The page script with the custom script appended; it is served to every frame that
        	// injects it.
        	if (url.contains("fixedScript.js")) {
    			String content = Script.fixedScript();
        		if (customScript!=null) {
        			content+=customScript;
        		}
        		return content;
        	}
        	return null;
		}
	}
	
	
	/*=======================================================
	 * Events sent by alert() from the page scripts.
	 ========================================================*/
	private void handleAlert(WebEvent<String> event) {
		// Mouse events go to the FX thread. Link and highlight events run 100 ms later on a timer
		// thread, and alerts marked msg or initialized are ignored.
		final String data = event.getData();
		// Mouse events come first, so they are never treated as links or highlights.
		if (data.contains("systemevent:mouse")) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					handleMouseEvent(mainView, data);
				}
			});
			return;
		}
		// A 100 ms delay lets the click handlers store mouseX and mouseY before the link is
		// handled.
		if (data.contains("systemevent:link")) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					handleLinkEvent(mainView, data);
				}
			}, 100);
			return;
		}
		// A highlight event that also carries a msg or initialized marker is ignored.
		if (!data.contains("systemevent:msg") && !data.contains("systemevent:initialized")
				&& data.contains("systemevent:highlight")) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					handleHighlightEvent(data);
				}
			}, 100);
		}
	}
	
	/**
	 * Parses "x=..&y=..&pageIndex=..&end" and updates the drag state. In SVG mode, moves with the
	 * button down redraw the selection and the button release marks it. Otherwise a press clears
	 * the text selection, and a release reads it 100 ms later.
	 */
	private void handleMouseEvent(WebView view, String s) {
		try {
			if (s.contains("mouse")==false) return;
			// A missing value shows as "undefined", and such events are ignored.
			if (s.contains("undefined")==true) {
				//do not run for no selected
				return;
			}
			
			// Values may be fractional; parseIntStrict truncates them.
			int x = parseIntStrict(substringBetween(s,"x=","&y"));
			int y = parseIntStrict(substringBetween(s,"y=","&pageIndex"));
			int pageIndex = parseIntStrict(substringBetween(s,"pageIndex=","&end"));
			// Later selection and highlight scripts go to the frame of the page last touched.
			scriptTargetLeft = isRightPage(pageIndex);
			
			// Each move records the latest end point even when no button is down.
			if (s.contains("mousemove")==true) {
				upX = x;
				upY = y;
				upPageIndex = pageIndex; 
				if (useSVG && mouseDown) {
					Platform.runLater(()->{
						markSVGSelection();	
					});
				}
				return;
			}
			else if (s.contains("mousedown")==true) {
				mouseDown = true;
				downX = x;
				downY = y;
				
				downPageIndex = pageIndex;
				// Without SVG, the press ends here after clearing the text selection.
				if (!useSVG) {
					selectedText="";
					clearSelection();
					return;
				}
				clearSVGSelection();
			}
			else if (s.contains("mouseup")==true) {
				mouseDown = false;
				upX = x;
				upY = y;
				upPageIndex = pageIndex;
				
				// SVG selection is computed from the stored drag box, not read from the page.
				if (useSVG) {
					clearSVGSelection();
					markSVGSelection();
					return;
				}
				// The selection is read 100 ms after release, on the FX thread.
				new Timer().schedule(new TimerTask() {
					public void run() {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								processSelection();
							}
						});
					}
				}, 100);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Handles a link click in a page. Links outside the spine go to clickListener with the last
	 * click point; spine links move to the linked spread unless it is already shown. Runs on a
	 * timer thread, and parse errors are printed.
	 */
	void handleLinkEvent(WebView view, String s) {
		try {
			String href = substringBetween(s,"href=","&pageIndex");
			String pageIndexString = substringBetween(s,"pageIndex=","&time");
			int pageIndex = currentPageIndex;
			// A page index reported as undefined falls back to the current page.
			if (!pageIndexString.contains("undefined")) {
				pageIndex = parseIntStrict(pageIndexString);
			}
			// The time value is only parsed; a malformed one throws and the link is dropped.
			parseIntStrict(substringBetween(s,"time=","&end"));
			// A file that matches no spine item goes to the click listener.
			if (findSpineIndex(href)==-10) {
				clickListener.onLinkClicked(mouseX, mouseY, href, pageIndex);
				return;
			}
			// A link to a page already shown needs no move.
			if (isShowingPage(href)) return;
			targetPageIndex = findSpineIndex(href);
			new Thread(gotoRunnable).start();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Finds the stored highlight at the tapped offsets and reports it to the listener with 50x30
	 * rectangles at the last mouse point. Only stored highlights with start and end index 0 can
	 * match.
	 */
	void handleHighlightEvent(String s) {
		selectedHighlight = new Highlight();
		int startOffset = (int) Double.parseDouble(substringBetween(s,"startOffset=","&endIndex"));
		int endOffset = (int) Double.parseDouble(substringBetween(s,"endOffset=","&color"));
		String colorString = substringBetween(s,"color=","&isNote");
		int color = Integer.parseInt(colorString.replaceFirst("#", ""), 16);
		String isNoteString = substringBetween(s,"isNote=","&endhighlight");
		boolean isNote = Boolean.parseBoolean("true");
		boolean boolLeft = this.scriptTargetLeft;
		// computeSpreadIndex also rewrites leftPageIndex and rightPageIndex.
		int index = computeSpreadIndex(this.currentPageIndex, boolLeft);
		Highlight found = null;
		if (highlightListener!=null) {
			Highlights highlights = highlightListener.getHighlightsForChapter(toRealPageIndex(index));
			for (int i=0;i<highlights.getSize();i++) {
				Highlight highlight = highlights.getHighlight(i);
				// Highlights made from a selection have start and end index 0, so only the offsets
				// are compared.
				if (highlight.startIndex==0 && highlight.endIndex==0 && startOffset==highlight.startOffset
						&& endOffset==highlight.endOffset) {
					found = highlight;
					break;
				}
			}
		}
		if (found!=null) {
			selectedHighlight = found;
			// Both rectangles are the same 50x30 box at the last click; the page's own text
			// positions are not used.
			Rectangle2D startRect = new Rectangle2D(mouseX,mouseY,50,30);
			Rectangle2D endRect = new Rectangle2D(mouseX,mouseY,50,30);
			if (highlightListener!=null) {
				highlightListener.onHighlightHit(selectedHighlight, mouseX, mouseY, startRect, endRect);
			}
		}
	}
	
	/**
	 * Adds contentPane's offset inside the control, turning mainView coordinates into control
	 * coordinates.
	 */
	double toContentX(double x) {
		return contentPane.getLayoutX() + x;
	}
	
	double toContentY(double y) {
		return contentPane.getLayoutY() + y;
	}
	
	/*
	 * Runs the start script of the pages shown in the given slot.
	 */
	void startPagesInSlot(int divIndex) {
		// Slot -1, meaning no slot, is ignored.
		if (divIndex==-1) return;
		try {
			PageSlot slot = pageSlots.get(divIndex);
			// The page script's start ignores any slot other than the current one, so a slot that
			// has lost the front by then stays idle.
			String code = "start("+divIndex+",true,"+slot.leftIndex+"); ";
			if (!isSinglePaged()) {
				code = code + "start("+divIndex+",false,"+slot.rightIndex+"); ";
			}
			executeScriptWithoutResult(code);
		}
		catch (Exception ex) {
		}
	}
	
	
	/*=======================================================
	 * Functionalities with MediaOverlay and its interfaces.
	 ========================================================*/
	@Override
	public void makeParallels(ArrayList<Parallel> parallels) {
		// Adds the parallels of the left and then the right page, numbered in order. Only
		// parallels whose text source names the page's own file are added. Audio paths become
		// opfDir plus the source without "../": "../audio/a.mp3" becomes opfDir + "/audio/a.mp3".
		if (hasOverlay==false) return;
		int parallelIndex = 0;
		String opfDir = book.opfDir;
		if (leftOverlay!=null) {
			ArrayList<Parallel> leaves = leftOverlay.getLeaves();
			for (int i=0;i<leaves.size();i++) {
				Parallel parallel = leaves.get(i);
				parallel.pageIndex = leftPageIndex;
				parallel.parallelIndex = parallelIndex;
				parallel.hash = getHashFragment(parallel.text.source);
				// Every "../" is removed, not only the leading one.
				if (parallel.audio.clipSource.indexOf("../")!=-1) {
					parallel.audio.clipSource = parallel.audio.clipSource.replace("../", "");	
				}
				parallel.audio.clipPath = opfDir+"/"+parallel.audio.clipSource;
				// parallelIndex grows only for kept parallels, so the numbers stay contiguous.
				if (isPageReferenced(parallel.pageIndex,parallel.text.source)) {
					parallels.add(parallel);
					parallelIndex++;
				}
			}
		}
		
		// The right page's parallels are used only in double mode.
		if (rightOverlay!=null&&this.isSinglePaged()==false) {
			ArrayList<Parallel> leaves = rightOverlay.getLeaves();
			for (int i=0;i<leaves.size();i++) {
				Parallel parallel = leaves.get(i);
				parallel.pageIndex = rightPageIndex;
				parallel.parallelIndex = parallelIndex;
				parallel.hash = getHashFragment(parallel.text.source);
				if (parallel.audio.clipSource.indexOf("../")!=-1) {
					parallel.audio.clipSource = parallel.audio.clipSource.replace("../", "");	
				}
				parallel.audio.clipPath = opfDir+"/"+parallel.audio.clipSource;
				/*
				 * To check the parallel text refers to the file of the page. 
				 */
				if (isPageReferenced(parallel.pageIndex,parallel.text.source)) {
					parallels.add(parallel);
					parallelIndex++;
				}
			}
		}
	}
	
	/**
	 * The left page of the current spread.
	 */
	@Override
	public int getPageIndexForMediaOverlay() {
		return leftPageIndex;
	}

	@Override
	public void onParallelStart(Parallel p) {
		if (overlayListener!=null) overlayListener.onParallelStarted(p);
	}

	@Override
	public void onParallelCompleted(Parallel p) {
		if (overlayListener!=null) overlayListener.onParallelEnded(p);
	}

	@Override
	public void onParallelsCompleted() {
		if (overlayListener!=null) overlayListener.onParallelsEnded();
	}

	/**
	 * Odd indexes are the left page, so they target the left frame of the current slot; the page
	 * script keeps the old colour for restoreElementColor.
	 */
	public void changeElementColor(String color,String hash,int pageIndex) {
		boolean isLeft= (pageIndex%2==1)?true:false;
		executeScriptWithoutResult(String.format("changeElementColor('%s','%s',%s);",hash,color,new Boolean(isLeft).toString()));
	}
	
	public void restoreElementColor() {
		executeScriptWithoutResult("restoreElementColor();");
	}
	
	public void setMediaOverlayListener(MediaOverlayListener listener) {
		this.overlayListener = listener;
	}
	
	public void setSearchListener(SearchListener searchListener) {
		this.searchListener = searchListener;
	}
	
	/**
	 * True only when a player exists and the current spread has a parsed overlay. The playback
	 * methods below do nothing unless it is true.
	 */
	private boolean isMediaOverlayReady() {
		if (overlayPlayer!=null && hasOverlay) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same result as isMediaOverlayReady, exposed publicly.
	 */
	public boolean isMediaOverlayAvailable() {
		if (isMediaOverlayReady() == false) return false;
		return hasOverlay;
	}
	
	/**
	 * Starts playback from the first parallel of the current spread.
	 */
	public void playFirstParallel() {
		if (isMediaOverlayReady() == false) return;
		overlayPlayer.start();
	}
	
	public void pausePlayingParallel() {
		if (isMediaOverlayReady() == false) return;
		overlayPlayer.pause();
	}
	
	public void stopPlayingParallel() {
		if (isMediaOverlayReady() == false) return;
		overlayPlayer.stop();
	}
	
	public void playParallel(Parallel parallel) {
		if (isMediaOverlayReady() == false) return;
		overlayPlayer.playParallel(parallel);
	}
	
	public void playParallelByIndex(int index) {
		if (isMediaOverlayReady() == false) return;
		overlayPlayer.seekTo(index);
	}
	
	public Parallel getParallelByIndex(int index) {
		if (isMediaOverlayReady() == false) return null;
		return overlayPlayer.getParallel(index);
	}
	
	public int parallelCount() {
		if (isMediaOverlayReady() == false) return 0;
		return overlayPlayer.parallels.size();
	}
	
	public void playNextParallel() {
		if (isMediaOverlayReady() == false) return;
		overlayPlayer.next();
	}
	
	public void playPrevParallel() {
		if (isMediaOverlayReady() == false) return;
		overlayPlayer.previous();
	}
	
	public void resumePlayingParallel() {
		if (isMediaOverlayReady() == false) return;
		overlayPlayer.resume();
	}
	/**
	 * Paused means the player is active but not playing.
	 */
	public boolean isPlayingPaused() {
		if (isMediaOverlayReady() == false) return false;
		return overlayPlayer.active && !overlayPlayer.isPlaying();
	}
	public boolean isPlayingStarted() {
		if (isMediaOverlayReady() == false) return false;
		return overlayPlayer.active;
	}
	
	
	
	/**
	 * Runs every timerPeriod ms from startInit until destory cancels the timer.
	 */
	final class LoadDecayTask extends TimerTask {
		@Override
		public void run() {
			// With the default rate, a full load of 20 drains to 0 in about 34 ticks, or 3.4 s.
			loadLevel-=loadDecayRate;
			if (loadLevel<0.0f) {
				loadLevel=0.0f;
			}
		}
	}
	
	
	/*======================================================================================================
	 * To support caching functionality
	 * =======================================================================================================*/
	public void setCacheListener(CacheListener listener) {
		this.cacheListener = listener;
	}
	
	public void setClickListener(ClickListener listener) {
		this.clickListener = listener;
	}
	
	public void setStateListener(StateListener listener) {
	}
	
		
	/**
	 * Collects the spine indexes that have no cache, reports their count, and starts CachingTask
	 * 200 ms later with 100 ms between ticks. Without a cache listener every page counts as
	 * cached, so nothing starts.
	 */
	public void startCaching() {
		if (cachingTimer!=null) cachingTimer.cancel();
		cachingTimer=null;
		this.cachedCount=0;
		pagesToCache.clear();
		pagesToCache = new ArrayList<Integer>();
		for (int i=0;i<book.spine.size();i++) {
			boolean exist=true;
			// The listener decides per spine index whether a snapshot already exists.
			if (cacheListener!=null) {
				exist = cacheListener.cacheExist(i);
			}
			if (exist==false) pagesToCache.add(new Integer(i));
		}
		
		// With nothing to cache, neither the started nor the finished callback is sent.
		if (pagesToCache.size()==0) {
			//nothing to cache.
			return;
		}
		
		if (this.cacheListener!=null) {
			cacheListener.onCachingStarted(pagesToCache.size());
		}
		
		cachingTimer = new Timer();
		CachingTask task = new CachingTask();
		// The tick only checks progress; each page still waits for its capture load to finish.
		cachingTimer.schedule(task, 200, 100);
	}
	
	public void stopCaching() {
		this.stopCachingInternal();
	}
	
	/**
	 * Cancels the caching timer and reports pagesToCache.size() - (cachedCount+1): stopping after
	 * 3 of 10 pages reports 6.
	 */
	private void stopCachingInternal() {
		if (cachingTimer!=null) cachingTimer.cancel();
		cachingTimer=null;
		if (cacheListener!=null) {
			// The same count is reported when all pages are done.
			cacheListener.onCachingFinished((pagesToCache.size()-(cachedCount+1)));
		}
	}
	
	/*
	 * Called when a page has been loaded into the capture view.
	 */
	void onCaptureLoaded(WebView view) {
		if (cacheListener!=null) {
			// Caching raises the page-move load, so heavy caching can make gotoPageInternal drop
			// moves.
			loadLevel+=cacheLoadStep;
			if (loadLevel>maxLoad) loadLevel=maxLoad;
			WritableImage image = snapshotView(view);
			if (image!=null) {
				// Progress is cachedCount/(n-1): with 10 pages the first image reports 0 and the
				// tenth 1. Math.max keeps a single page at 0/1.
				cacheListener.onCached(cachingIndex, image, cachedCount/Math.max(1.0, pagesToCache.size()-1));
			}
		}
		// Cleared whether or not a snapshot was taken, so one failed page does not stall caching.
		cachingInProgress=false;
		cachedCount++;
	}
	
	/**
	 * Snapshots the top-left area of the capture view at the scaled page size, such as about
	 * 205x154 for 1024x768 at 0.2; returns null when the snapshot throws.
	 */
	private WritableImage snapshotView(WebView view) {
		try {
			double w = book.fixedWidth*captureScale;
			double h = book.fixedHeight*captureScale;
			SnapshotParameters sp = new SnapshotParameters(); 
			// The viewport keeps the snapshot to the page area even if the view is larger.
			sp.setViewport(new Rectangle2D(0,0,w,h));
			WritableImage wi = view.snapshot(sp,null); 
			return wi;			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * The "-normal" address that slot frames and caching load for a spine item.
	 */
	public String getURL(int chapterIndex) {
		ItemRef ref = this.book.spine.get(chapterIndex);
		String str = ref.fullPath+"-normal";
		return str;
	}
	
	/**
	 * Applies the same spread mapping as setPageIndexes, including -1 giving -1 and 0, and returns
	 * the left or right page. It rewrites leftPageIndex and rightPageIndex but not
	 * currentPageIndex.
	 */
	private int computeSpreadIndex(int index,boolean isScriptTargetLeft) {
		if (index%2==1) {
			leftPageIndex = index; 
			rightPageIndex = index + 1;
		}
		else {
			leftPageIndex = index - 1; 
			rightPageIndex = index;
		}
		
		if (index==-1) {
			leftPageIndex=-1;
			rightPageIndex=0;
		}
		// Index 5 gives 5 for the left flag and 6 for the right.
		int res = 0;
		if (isScriptTargetLeft) res = leftPageIndex; else res = rightPageIndex;
		return res;
	}

	
	public void setHighlightListener(HighlightListener listener) {
		this.highlightListener = listener;
	}
	
	/**
	 * Color.RED gives "FF0000", without the '#' that toHex adds.
	 */
	public String colorToHexString(Color color) {
		String code = String.format("%02X%02X%02X", 
	    		(int)(color.getRed() * 255), 
	    		(int)(color.getGreen() * 255), 
	            (int)(color.getBlue() * 255));
		return code;
	}
	
	/**
	 * Unpadded hex: 0xFF0000 gives "ff0000" for Color.web.
	 */
	public Color intToColor(int color) {
		String hex = Integer.toHexString(color);
	   
	    return Color.web(hex);
	}
	
	
	/**
	 * Keeps the low 24 bits as six lowercase digits: 255 gives "0000ff", and any alpha or sign
	 * bits are dropped.
	 */
	private static String toHexColor(int color) {
		String hexColor = String.format(Locale.US, "%06x", (0xFFFFFF & color));
		return hexColor;
	}

	
	
	public void setSelectionListener(SelectionListener listener) {
		this.selectionListener = listener;
	}
	
	/**
	 * Reads the current selection and informs the selection listener.
	 */
	public void processSelection() {
		try {
			// Both rectangles are a 50x30 box at the last mouse point.
			Rectangle2D rect = new Rectangle2D(mouseX,mouseY,50, 30);
			Rectangle2D startRect = new Rectangle2D(mouseX,mouseY,50, 30);
			String command="";
			String code = "getSelectionInformation()";
			if (scriptTargetLeft) {
				command = new StringBuilder()
				.append("execute('").append(code).append("'")
				.append(",").append("true").append(");")
				.toString();	
			}
			else {
				command = new StringBuilder()
				.append("execute('").append(code).append("'")
				.append(",").append("false").append(");")
				.toString();
			}
			// The selection is read from the frame chosen by the last mouse event.
			String result = evaluateString(mainView,command);
			if (result==null) return;
			if (result.isEmpty()) return;
			if (result.equalsIgnoreCase("undefined")) return;
			parseSelection(result);
			if (selectionListener!=null) {
				// An empty selection sends no event; a non-empty one sends selectionStarted and
				// selectionEnded together.
				if (selectedText.isEmpty()) return;
				selectionListener.selectionStarted(selectedHighlight,rect,startRect); 
				selectionListener.selectionEnded(selectedHighlight,rect,startRect);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Parses "startOffset=..&endIndex..endOffset=..&text=..&endselection" into a new
	 * selectedHighlight for the page under the mouse.
	 */
	private void parseSelection(String result) {
		selectedHighlight=new Highlight();
		selectedText="";
		// Offsets may be fractional and are truncated.
		String startStr = substringBetween(result,"startOffset=","&endIndex");
		int startOffset = (int) Double.parseDouble(startStr);
		String endStr	= substringBetween(result,"endOffset=","&text");
		int endOffset = (int) Double.parseDouble(endStr);
		String str = substringBetween(result,"text=","&endselection");
		selectedText = str;
		boolean boolLeft = this.scriptTargetLeft;
		selectedHighlight.bookCode = this.bookCode;
		// The page is found from the current spread and the frame side, then converted to a real
		// page index.
		int index = this.computeSpreadIndex(this.currentPageIndex, boolLeft);
		selectedHighlight.pageIndex = this.toRealPageIndex(index);
		selectedHighlight.chapterIndex = this.toRealPageIndex(index);
		// The page script reports only offsets, so both indexes are 0; handleHighlightEvent relies
		// on this when matching.
		selectedHighlight.startIndex =0;
		selectedHighlight.startOffset =startOffset;
		selectedHighlight.endIndex = 0;
		selectedHighlight.endOffset = endOffset;
		selectedHighlight.text=str;
	}

	
	/**
	 * Reads the current selection, highlights it in the page with the given colour, and reports it
	 * to the listener on the FX thread.
	 */
	public void makeSelectionHighlight(int color) {
		try {
			String command="";
			boolean boolLeft = this.scriptTargetLeft;
			String code = "getSelectionInformation()";
			String hexColor = toHexColor(color);
			if (boolLeft) {
				command = new StringBuilder()
				.append("execute('").append(code).append("'")
				.append(",").append("true").append(");")
				.toString();
			}
			else {
				command = new StringBuilder()
				.append("execute('").append(code).append("'")
				.append(",").append("false").append(");")
				.toString();				
			}
			String result = evaluateString(mainView,command);
			if (result==null) return;
			if (result.isEmpty()) return;
			
			// parseSelection replaces selectedHighlight, so the colour is set on the new object.
			parseSelection(result);
			
			// The int is kept as given; toHexColor wrote only its low 24 bits into the script.
			this.selectedHighlight.color=color;
			// Note flag false, and the same last argument false that refreshHighlights uses.
			code = String.format(Locale.US,"makeHighlight(%d,%d,%d,%d,\"#%s\",%s,%s)", 
					selectedHighlight.startIndex,selectedHighlight.startOffset,selectedHighlight.endIndex,selectedHighlight.endOffset,
					hexColor,
					"false","false"
					);
			if (boolLeft) {
				command = new StringBuilder()
				.append("execute('").append(code).append("'")
				.append(",").append("true").append(");")
				.toString();
			}
			else {
				command = new StringBuilder()
				.append("execute('").append(code).append("'")
				.append(",").append("false").append(");")
				.toString();
			}
			
			evaluateString(mainView,command);
			
			if (this.highlightListener!=null) {
				// The listener is called on the FX thread.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						highlightListener.onHighlightInserted(selectedHighlight);
					}
				});
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	
	
	
	/**
	 * Reads the page's highlights and, on the FX thread, clears the frame's markers and redraws
	 * each one. The slot and side are fixed when the call is made, not when it runs.
	 */
	private void refreshHighlights(int pageIndex) {
		if (highlightListener==null) return;
		final int slot = this.findPageSlot(pageIndex);
		final boolean right = this.isRightPage(pageIndex);
		// The listener is asked on the calling thread, so its list is read before the redraw runs.
		final Highlights highlights = highlightListener.getHighlightsForChapter(toRealPageIndex(pageIndex));
		// Clearing first means the result is the same whether the page had highlights drawn before
		// or not.
		Platform.runLater(new Runnable() { @Override public void run() {
			//always clear the markers before applying highlights.
			String code = "clearMarkers();clearCanvas();";
			String command="";
			if (right) {
				command = new StringBuilder()
				.append("executeScript('").append(code).append("'")
				.append(",").append(slot).append(",")
				.append("true").append(");")
				.toString();
			}
			else {
				command = new StringBuilder()
				.append("executeScript('").append(code).append("'")
				.append(",").append(slot).append(",")
				.append("false").append(");")
				.toString();				
			}
			evaluateString(mainView,command);	
			// One script call per highlight, each evaluated in the page's slot frame.
			for (int i=0;i<highlights.getSize();i++) {
				Highlight highlight = highlights.getHighlight(i);
				String hexColor = toHexColor(highlight.color);
				code = String.format(Locale.US,"makeHighlight(%d,%d,%d,%d,\"#%s\",%s,%s)", 
						highlight.startIndex,highlight.startOffset,highlight.endIndex,highlight.endOffset,
						hexColor,Boolean.toString(highlight.isNote),"false"
						);
				String highlightCommand="";
				if (right) {
					highlightCommand = new StringBuilder()
					.append("executeScript('").append(code).append("'")
					.append(",").append(slot).append(",")
					.append("true").append(");")
					.toString();
				}
				else {
					highlightCommand = new StringBuilder()
					.append("executeScript('").append(code).append("'")
					.append(",").append(slot).append(",")
					.append("false").append(");")
					.toString();					
				}
				evaluateString(mainView,highlightCommand);	
			}
		}});
	}
	
	
	/**
	 * Removes the highlight from the frame of the page last touched, then tells the listener
	 * whatever the script returned.
	 */
	public void deleteHighlight(Highlight hl) {
		String command="";
		boolean boolLeft = scriptTargetLeft;
		String code = String.format(Locale.US, "deleteHighlight(%d,%d,%d,%d)", 
				hl.startIndex,hl.startOffset,hl.endIndex,hl.endOffset);
		
		if (boolLeft) {
			command = new StringBuilder()
			.append("execute('").append(code).append("'")
			.append(",").append("true").append(");")
			.toString();
		}
		else {
			command = new StringBuilder()
			.append("execute('").append(code).append("'")
			.append(",").append("false").append(");")
			.toString();
		}
		
		evaluateString(mainView,command);
		// The listener is told even when the highlight was not on the touched page.
		if (this.highlightListener!=null) {
			highlightListener.onHighlightDeleted(hl);
		}
	}

	
	/**
	 * Deletes the highlight last selected or tapped; selectedHighlight must be set, or the format
	 * call throws.
	 */
	public void deleteCurrentHighlight() {
		String command="";
		boolean boolLeft = scriptTargetLeft;
		String code = String.format(Locale.US, "deleteHighlight(%d,%d,%d,%d)", 
				selectedHighlight.startIndex,selectedHighlight.startOffset,selectedHighlight.endIndex,selectedHighlight.endOffset);
		if (boolLeft) {
			command = new StringBuilder()
			.append("execute('").append(code).append("'")
			.append(",").append("true").append(");")
			.toString();
		}
		else {
			command = new StringBuilder()
			.append("execute('").append(code).append("'")
			.append(",").append("false").append(");")
			.toString();
		}
	
		evaluateString(mainView,command);
		if (this.highlightListener!=null) {
			highlightListener.onHighlightDeleted(this.selectedHighlight);
		}
	}

	
	/**
	 * Same as changeHighlight with a colour, which updates the page and the listener.
	 */
	public void changeHighlightColor(Highlight hl,int color) {
		changeHighlight(hl,color);
	}
	
	public void changeHighlightNote(Highlight hl,String note) {
		changeHighlight(hl,note);
	}
	
	/**
	 * Stores the colour on the highlight before pushing it to the page.
	 */
	public void changeHighlight(Highlight hl,int color) {
		hl.color = color;
		pushHighlightUpdate(hl);
	}
	
	/**
	 * A null or empty note clears the note flag; any other text sets it.
	 */
	public void changeHighlight(Highlight hl,String note) {
		if (note==null||note.isEmpty()) {
			hl.isNote=false;
		}
		else {
			hl.isNote=true;
		}
		hl.note=note;
		pushHighlightUpdate(hl);
	}
	
	/**
	 * Sends the highlight's new colour and note flag to the frame of the page last touched, then
	 * reports the update.
	 */
	private void pushHighlightUpdate(Highlight hl) {
		String hex = toHexColor(hl.color);
		// The flag is sent as a quoted string, not as a boolean.
		String isNoteString = (hl.isNote)?"true":"false";
		String command="";
		boolean boolLeft = scriptTargetLeft;
		String code = String.format(Locale.US,"changeHighlight(%d,%d,%d,%d,\"#%s\",\"%s\")", 
				hl.startIndex,hl.startOffset,hl.endIndex,hl.endOffset,hex,isNoteString);
		if (boolLeft) {
			command = new StringBuilder()
			.append("execute('").append(code).append("'")
			.append(",").append("true").append(");")
			.toString();
		}
		else {
			command = new StringBuilder()
			.append("execute('").append(code).append("'")
			.append(",").append("false").append(");")
			.toString();
		}
		
		evaluateString(mainView,command);
		if (this.highlightListener!=null) {
			highlightListener.onHighlightUpdated(hl);
		}
	}
	
	
	/**
	 * Width and height from a page's viewport; ratio from the book's fixed size.
	 */
	final class PageSize {
		int width;
		int height;
		double ratio;
	}
	
		
	/**
	 * leftLoaded and rightLoaded record whether the slot's pages have had their highlights applied
	 * since the slot was filled.
	 */
	final class PageSlot {
		int leftIndex;
		int rightIndex;
		boolean leftLoaded;
		boolean rightLoaded;
	}

	
	
	
	/**
	 * Grows one bounding box line by line. maxX and maxY are kept so width and height can be
	 * recomputed after each merge.
	 */
	final class MergedRect {
		private double minX;
		double minY;
		
		private double maxX;
		private double maxY;
		private double width;
		double height;
	
		
		public final Rectangle2D toRectangle() {
			Rectangle2D rect = new Rectangle2D(this.minX,this.minY,this.width,this.height);
			return rect;
		}
		
		/**
		 * maxX and maxY are derived from the first rectangle's origin and size.
		 */
		public MergedRect(Rectangle2D rect) {
			this.minX = rect.getMinX();
			this.minY = rect.getMinY();
			this.width = rect.getWidth();
			this.height = rect.getHeight();
			
			this.maxX = this.minX+this.width;
			this.maxY = this.minY+this.height;
		}
		
		/**
		 * Merging (10,100,10,20) with (25,100,5,20) gives minX 10 and maxX 30, so width 20.
		 */
		public final void mergeRect(Rectangle2D rect) {
			this.minX = Math.min(minX, rect.getMinX());
			this.minY = Math.min(minY, rect.getMinY());
			this.maxX = Math.max(maxX, rect.getMaxX());
			this.maxY = Math.max(maxY, rect.getMaxY());
			this.width = maxX - minX;
			this.height = maxY - minY;
		}
	}
	
}
