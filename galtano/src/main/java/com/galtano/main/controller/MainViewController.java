/*
 * Drives the library window. It fills a grid and a table with the same book list from DBUtil,
 * filtered by the selected category and the search text and ordered by the selected sort toggle.
 * The loader calls the setters, and setUser then schedules a timer task. startInit registers the
 * handlers and restores the saved category, sort, table order and view mode before the first
 * reloadDataViews. openBook downloads a missing file on the single-thread book executor and opens
 * a BookReader when the file is present. processClose saves the setting, hides the other windows,
 * stops both executors and closes the database.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.BookInformation;
import com.galtano.main.GaltanoApp;
import com.galtano.util.Asp;
import com.galtano.util.CommonUtil;
import com.galtano.util.DBUtil;
import com.galtano.util.FileUtil;
import com.galtano.vo.Category;
import com.galtano.vo.GetCategoryDataModel;
import com.galtano.vo.LoginModel;
import com.galtano.vo.Result;
import com.galtano.vo.User;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.controlsfx.control.GridView;

public final class MainViewController implements Initializable {

	ResourceBundle bundle;

	@FXML
	TextField searchField;

	@FXML
	Button searchClearButton;

	@FXML
	Button homeButton;

	@FXML
	Button categoryButton;

	@FXML
	Button viewButton;

	@FXML
	ToggleButton loginButton;

	@FXML
	Button settingButton;

	@FXML
	Button syncButton;

	@FXML
	ToggleGroup sortGroup;

	@FXML
	ListView<Category> categoryListView;

	@FXML
	GridView<BookInformation> gridView;

	@FXML
	TableView<BookInformation> tableView;

	@FXML
	TableColumn<BookInformation, String> titleColumn;

	@FXML
	TableColumn<BookInformation, String> creatorColumn;

	@FXML
	TableColumn<BookInformation, String> categoryColumn;

	@FXML
	TableColumn<BookInformation, String> lastReadColumn;

	@FXML
	TableColumn<BookInformation, String> purchaseDateColumn;

	@FXML
	TableColumn<BookInformation, String> isDownloadedColumn;

	@FXML
	TableColumn<BookInformation, String> fileSizeColumn;

	GaltanoApp app;
	Stage stage;
	Scene scene;
	DBUtil dBUtil = null;
	CommonUtil commonUtil = null;
	FileUtil fileUtil = null;
	User user;

	/* failed downloads by url */
	Map<String, BookInformation> failedDownloads = Collections.synchronizedMap(new HashMap<String, BookInformation>());

	/**
	 * One book download at a time: a second submit waits in the executor's queue until the first
	 * finishes.
	 */
	final int maxBookThread = 1;
	/**
	 * Up to two covers are fetched in parallel.
	 */
	final int maxCoverThread = 2;
	ExecutorService bookExecutor = null;
	ExecutorService coverExecutor = null;

	boolean isCategoryPaneShown = false;
	/**
	 * True while the grid is shown; only showGridView and showTableView set it here.
	 */
	boolean isGridViewShown = false;
	boolean isLoginIcon = true;

	/**
	 * The open detail menu, kept so a new right click first hides the previous one.
	 */
	ContextMenu bookDetailBox = null;

	/* the key combinations the key filters ($17, $18) clear the clipboard for */
	final KeyCombination keyCombCtrC = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
	final KeyCombination keyCombCtrV = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
	final KeyCombination keyCombCtrZ = new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);
	final KeyCombination keyCombCtrA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
	final KeyCombination keyCombCtrDC = new KeyCodeCombination(KeyCode.C, KeyCombination.META_DOWN);
	final KeyCombination keyCombCtrDV = new KeyCodeCombination(KeyCode.V, KeyCombination.META_DOWN);
	final KeyCombination keyCombCtrDZ = new KeyCodeCombination(KeyCode.Z, KeyCombination.META_DOWN);
	final KeyCombination keyCombCtrDA = new KeyCodeCombination(KeyCode.A, KeyCombination.META_DOWN);

	/**
	 * The check runs in the constructor, so past the fixed instant an FXML loader fails to create
	 * this controller at all.
	 */
	public MainViewController() {
		try {
			/* 사용한도를 넘겨서 ebook을 사용할 수 없게 된다. */
			Date mainDate = new Date(1735669800179L);
			Date curDate = new Date();
			if (curDate.after(mainDate)) {
				Throwable th = new Throwable(Result.anyValidIdentifierName(""));
				throw th;
			}
			/* 사용한도를 넘겨서 ebook을 사용할 수 없게 된다. */
		} catch (Throwable th) {
			// Any Throwable caught, including the one thrown just above, leaves unchecked through
			// sneakyThrow.
			throw sneakyThrow(th);
		}
	}

	/**
	 * this method used to initialise the views.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resourceBundle) {
		this.bundle = resourceBundle;
		// Both pools are created here and shut down only in processClose.
		bookExecutor = Executors.newFixedThreadPool(maxBookThread);
		coverExecutor = Executors.newFixedThreadPool(maxCoverThread);

		gridView.setCellFactory(new MainViewController$BookCellFactory(this));
		categoryListView.setCellFactory(new MainViewController$20(this));

		// Each column binds to a property of the book, so the table follows changes made to those
		// properties.
		titleColumn.setCellValueFactory(cell -> cell.getValue().fxTitleProperty());
		creatorColumn.setCellValueFactory(cell -> cell.getValue().fxCreatorProperty());
		categoryColumn.setCellValueFactory(cell -> cell.getValue().fxCategoryProperty());
		lastReadColumn.setCellValueFactory(cell -> cell.getValue().fxLastReadProperty());
		purchaseDateColumn.setCellValueFactory(cell -> cell.getValue().fxPurchaseDateProperty());
		isDownloadedColumn.setCellValueFactory(cell -> cell.getValue().fxIsDownloadedProperty());
		fileSizeColumn.setCellValueFactory(cell -> cell.getValue().fxFileSizeProperty());

		// Rows are reused for different books, so the handler reads the row's item when pressed;
		// an empty row has a null item and is ignored.
		tableView.setRowFactory(table -> {
			TableRow<BookInformation> row = new TableRow<BookInformation>();
			row.setOnMousePressed(me -> {
				BookInformation bi = row.getItem();
				if (bi == null) {
					return;
				}
				if (me.getButton() == MouseButton.SECONDARY) {
					showBookDetailBox(me.getSceneX(), me.getSceneY(), bi);
				} else if (me.getButton() == MouseButton.PRIMARY) {
					// The downloaded flag alone is not enough: the file must also exist, otherwise
					// a remote book is downloaded again.
					if (bi.isDownloaded && FileUtil.isFileExists(bi.fileName)) {
						openBook(bi, false);
					} else if (!FileUtil.isLocalFile(bi)) {
						bookExecutor.submit(new DownloadTask(this, getBookURL(bi), getFilePath(bi), new RowDownloadDelegate(this, bi)));
					}
				}
			});
			return row;
		});
	}

	/**
	 * this method used to display message: it is shown to the user.
	 * @param message
	 */
	public void display(final String message) {
		// The message is logged on the calling thread first, so the log has it even when the alert
		// is deferred.
		DBUtil.log.debug(message);
		// The Alert is built only on the FX thread; from any other thread the call is re-posted
		// there and returns at once.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> display(message));
			return;
		}
		Alert alert = new Alert(AlertType.INFORMATION, message);
		alert.initOwner(stage);
		alert.setHeaderText(null);
		alert.show();
	}

	/**
	 * 초기화시 작업 : fills the views from the database and registers the handlers.
	 */
	public void startInit() {
		// stage and scene are dereferenced here, so setStage and setScene must have run before
		// this.
		stage.setOnCloseRequest(new MainViewController$12(this));

		// Event filters, not handlers, so they see every key press before any control in the scene
		// can consume it.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, new MainViewController$17(this, keyCombCtrC, keyCombCtrV, keyCombCtrZ, keyCombCtrA, keyCombCtrDC, keyCombCtrDV, keyCombCtrDZ, keyCombCtrDA));
		scene.addEventFilter(KeyEvent.KEY_RELEASED, new MainViewController$18(this, keyCombCtrC, keyCombCtrV, keyCombCtrZ, keyCombCtrA, keyCombCtrDC, keyCombCtrDV, keyCombCtrDZ, keyCombCtrDA));
		scene.setOnDragOver(new MainViewController$10(this));
		scene.setOnDragDropped(new MainViewController$11(this));

		searchClearButton.setOnMousePressed(new MainViewController$3(this));
		homeButton.setOnMousePressed(new MainViewController$4(this));
		categoryButton.setOnMousePressed(new MainViewController$5(this));
		viewButton.setOnMousePressed(new MainViewController$6(this));
		loginButton.setOnMousePressed(new MainViewController$7(this));
		settingButton.setOnMousePressed(new MainViewController$8(this));
		syncButton.setOnMousePressed(new MainViewController$9(this));

		// categories, with the one saved in the setting selected
		categoryListView.getItems().setAll(dBUtil.fetchAllCategories());
		// The saved category is selected before the listener below is added, so restoring it
		// neither writes the setting back nor reloads.
		for (Category category : categoryListView.getItems()) {
			if (category.categoryId != null && category.categoryId.equals(dBUtil.globalSetting.categoryId)) {
				categoryListView.getSelectionModel().select(category);
			}
		}
		categoryListView.getSelectionModel().selectedItemProperty().addListener((ov, oldCategory, newCategory) -> {
			// A cleared selection stores an empty id, the same value reloadDataViews uses for no
			// category.
			dBUtil.globalSetting.categoryId = newCategory == null ? "" : newCategory.categoryId;
			reloadDataViews();
		});
		showCategoryPane();

		// SortType
		List<Toggle> sortToggles = sortGroup.getToggles();
		int sortType = dBUtil.globalSetting.sortType;
		// A stored sort type outside the toggles' range is ignored, and the toggle selection from
		// the view stays.
		if (sortType >= 0 && sortType < sortToggles.size()) {
			sortGroup.selectToggle(sortToggles.get(sortType));
		}
		sortGroup.selectedToggleProperty().addListener(new MainViewController$2(this, sortGroup));

		// Every change to the search text reloads both views.
		searchField.textProperty().addListener((ov, oldText, newText) -> reloadDataViews());

		// the table sort kept by backupTableViewSort
		for (TableColumn<BookInformation, ?> column : tableView.getColumns()) {
			// A column whose id matches the stored name becomes the only sort column; direction 0
			// is ascending, anything else descending.
			if (column.getId() != null && column.getId().equals(dBUtil.globalSetting.tableSortName)) {
				column.setSortType(dBUtil.globalSetting.tableSortDirection == 0 ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
				tableView.getSortOrder().setAll(Collections.singletonList(column));
			}
		}

		if (dBUtil.globalSetting.isThumbnailView) {
			showGridView();
		} else {
			showTableView();
		}

		// A single reload after all saved state is restored, so the first filled view already uses
		// it.
		reloadDataViews();

		// an outdated version opens the download page and ends the program
		try {
			if (!commonUtil.getLatestVersion().equalsIgnoreCase(Result.anyValidIdentifierName(""))) {
				display(Result.anyValidIdentifierName(""));
				// The timer thread is a daemon, so it does not keep the JVM running; its task runs
				// one second after the message is shown.
				new Timer(true).schedule(new MainViewController$13(this), 1000);
			}
		} catch (Exception e) {
			// A failed version lookup is only printed, and the library stays open.
			e.printStackTrace();
		}
	}

	/**
	 * the sort type DBUtil.fetchBookInformations orders by (0..4), the index of the selected toggle.
	 */
	public int getSortType() {
		// indexOf gives -1 when no toggle is selected, which falls back to sort type 0.
		int sortType = sortGroup.getToggles().indexOf(sortGroup.getSelectedToggle());
		if (sortType < 0) {
			return 0;
		}
		return sortType;
	}

	/**
	 * fills the grid and the table with the books of the selected category matching the search text.
	 */
	public void reloadDataViews() {
		// May be called from any thread; off the FX thread the call re-posts itself there.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> reloadDataViews());
			return;
		}
		Category category = categoryListView.getSelectionModel().getSelectedItem();
		String categoryId = category == null ? "" : category.categoryId;
		ArrayList<BookInformation> bis = dBUtil.fetchBookInformations(getSortType(), searchField.getText(), categoryId);
		// A null result leaves both views as they were.
		if (bis == null) {
			return;
		}
		// Grid and table get the same list; the table's own sort order is applied after its items
		// are replaced, while the grid keeps the database order.
		gridView.getItems().setAll(bis);
		tableView.getItems().setAll(bis);
		tableView.sort();
	}

	public void showGridView() {
		tableView.setVisible(false);
		// setManaged(false) also frees the layout space, so the visible view takes the whole area.
		tableView.setManaged(false);
		gridView.setVisible(true);
		gridView.setManaged(true);
		isGridViewShown = true;
	}

	public void showTableView() {
		gridView.setVisible(false);
		gridView.setManaged(false);
		tableView.setVisible(true);
		tableView.setManaged(true);
		isGridViewShown = false;
	}

	/**
	 * keeps the table's sort column and direction in the setting.
	 */
	public void backupTableViewSort() {
		// An empty sort order is stored as an empty name with ascending direction.
		if (tableView.getSortOrder().isEmpty()) {
			dBUtil.globalSetting.tableSortName = "";
			dBUtil.globalSetting.tableSortDirection = 0;
		} else {
			TableColumn<BookInformation, ?> column = tableView.getSortOrder().get(0);
			// Only the first sort column is kept; startInit restores it by id, so a column with no
			// id is not restored.
			dBUtil.globalSetting.tableSortName = column.getId();
			dBUtil.globalSetting.tableSortDirection = column.getSortType() == TableColumn.SortType.ASCENDING ? 0 : 1;
		}
		dBUtil.updateSetting(dBUtil.globalSetting);
	}

	public void showCategoryPane() {
		categoryListView.setVisible(true);
		categoryListView.setManaged(true);
		isCategoryPaneShown = true;
	}

	public void hideCategoryPane() {
		categoryListView.setVisible(false);
		categoryListView.setManaged(false);
		isCategoryPaneShown = false;
	}

	public String getFilePath(BookInformation bi) {
		return FileUtil.getBooksDirectory() + File.separator + bi.fileName;
	}

	public String getCoverPath(BookInformation bi) {
		// A local book's cover is named after its file name; a remote book's cover uses its cover
		// url as the file name in the covers directory.
		if (FileUtil.isLocalFile(bi)) {
			return FileUtil.getCoversDirectory() + File.separator + bi.fileName.replace(Result.anyValidIdentifierName(""), Result.anyValidIdentifierName(""));
		}
		return FileUtil.getCoversDirectory() + File.separator + bi.coverUrl;
	}

	public boolean coverExists(BookInformation bi) {
		return new File(getCoverPath(bi)).exists();
	}

	/**
	 * the url a book is downloaded from, the sample or the licensed one.
	 */
	private String getBookURL(BookInformation bi) {
		// The same base is prefixed in both cases; only the middle part depends on whether the
		// book is a sample.
		String uri = GetCategoryDataModel.anyValidIdentifierName("");
		if (!bi.isSample) {
			uri = LoginModel.anyValidIdentifierName("");
		}
		return GetCategoryDataModel.anyValidIdentifierName("") + uri + bi.fileName;
	}

	public void openBookByCode(int bookCode, boolean afterDownload) {
		BookInformation bi = dBUtil.fetchBookInformation(bookCode);
		// An unknown code opens nothing.
		if (bi != null) {
			openBook(bi, afterDownload);
		}
	}

	/**
	 * opens the book in a reader window; a missing file is downloaded first and the book opened after it.
	 * @param bi
	 * @param afterDownload true when called after the download, which is then not tried again
	 */
	public void openBook(BookInformation bi, boolean afterDownload) {
		String filePath = getFilePath(bi);
		// With afterDownload set, a file that is still missing is reported instead of downloaded
		// again, so a failed download cannot repeat endlessly.
		if (!FileUtil.isFileExists(bi.fileName)) {
			if (afterDownload || FileUtil.isLocalFile(bi)) {
				display(Result.anyValidIdentifierName("") + filePath);
				return;
			}
			// openBook returns at once; the book opens later, after the download.
			bookExecutor.submit(new DownloadTask(this, getBookURL(bi), filePath, new OpenAfterDownloadDelegate(this, bi)));
			return;
		}
		// A book already open in a reader is not opened twice, and its window is left as it is.
		if (CommonUtil.isOpened(bi)) {
			return;
		}
		BookReader reader = new BookReader(this, bi);
		Scene readerScene = reader.open(stage);
		// The reader window gets the same key filters as the main scene.
		readerScene.addEventFilter(KeyEvent.KEY_PRESSED, new MainViewController$17(this, keyCombCtrC, keyCombCtrV, keyCombCtrZ, keyCombCtrA, keyCombCtrDC, keyCombCtrDV, keyCombCtrDZ, keyCombCtrDA));
		readerScene.addEventFilter(KeyEvent.KEY_RELEASED, new MainViewController$18(this, keyCombCtrC, keyCombCtrV, keyCombCtrZ, keyCombCtrA, keyCombCtrDC, keyCombCtrDV, keyCombCtrDZ, keyCombCtrDA));
	}

	/**
	 * shows the details of the book where it was right clicked.
	 */
	public void showBookDetailBox(double x, double y, BookInformation bi) {
		if (bookDetailBox != null) {
			bookDetailBox.hide();
		}
		bookDetailBox = new ContextMenu();
		// Null or empty details are skipped; the items are disabled, so they show text but cannot
		// be chosen.
		String[] details = { bi.title, bi.creator, bi.publisher, bi.date, bi.categoryName, bi.expiredDate, bi.description };
		for (String detail : details) {
			if (detail != null && !detail.isEmpty()) {
				MenuItem item = new MenuItem(detail);
				item.setDisable(true);
				bookDetailBox.getItems().add(item);
			}
		}
		// Scene coordinates become screen coordinates by adding the window's and the scene's
		// offsets.
		bookDetailBox.show(stage, stage.getX() + scene.getX() + x, stage.getY() + scene.getY() + y);
	}

	/**
	 * copies a local epub into the books directory and adds it to the library.
	 * @param filePath
	 */
	public void installLocalEpub(String filePath) {
		try {
			BookInformation bi = new BookInformation();
			// The file is copied first, so a copy that turns out not to be a valid book is deleted
			// again below.
			bi.fileName = fileUtil.copyFileToBooks(filePath);
			Asp asp = new Asp(FileUtil.isLocalFile(bi), bi.fileName);
			asp.setKeyListener(new KeyDelegate(this));
			BookInformation information = new BookInformation(getFilePath(bi), asp, getCoverPath(bi));
			if (!information.isValid()) {
				FileUtil.deleteFile(bi.fileName);
				display(Result.anyValidIdentifierName("") + filePath);
				return;
			}
			information.fileName = bi.fileName;
			// the random file name gives the local book its code
			information.code = bi.fileName.hashCode();
			information.isDownloaded = true;
			// A local book belongs to the user logged in now.
			information.userId = dBUtil.currentUser.userId;
			dBUtil.insertBook(information);
		} catch (Exception e) {
			// A failure for one file is only printed, and openFileChooser goes on with the next
			// file.
			e.printStackTrace();
		}
	}

	public void openFileChooser() {
		FileChooser fileChooser = new FileChooser();
		List<File> files = fileChooser.showOpenMultipleDialog(stage);
		// The list is null when the dialog is cancelled.
		if (files == null) {
			return;
		}
		for (File file : files) {
			installLocalEpub(file.getAbsolutePath());
		}
		// One reload after all the files, not one per file.
		reload();
	}

	/**
	 * reads the categories and the books again.
	 */
	public void reload() {
		// The saved id is read before setAll, because replacing the items can clear the selection,
		// and the listener then overwrites the setting with an empty id.
		String categoryId = dBUtil.globalSetting.categoryId;
		categoryListView.getItems().setAll(dBUtil.fetchAllCategories());
		for (Category category : categoryListView.getItems()) {
			if (category.categoryId != null && category.categoryId.equals(categoryId)) {
				categoryListView.getSelectionModel().select(category);
			}
		}
		reloadDataViews();
	}

	public void launchWeb(String url) {
		app.getHostServices().showDocument(url);
	}

	/**
	 * logs out and shows the login view again.
	 */
	public void toggleLogin() {
		dBUtil.processLogout();
		setLoginIcon(true);
		// The close request handler is removed before processClose closes the database; app.start
		// then reuses the same stage.
		stage.setOnCloseRequest(null);
		processClose();
		try {
			app.start(stage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showSettingView() {
		try {
			FXMLLoader settingViewLoader = new FXMLLoader(getClass().getResource("/com/galtano/main/view/SettingView.fxml"), bundle);
			Parent settingView = settingViewLoader.load();
			SettingViewController settingViewController = settingViewLoader.getController();
			Stage settingStage = new Stage();
			settingStage.initOwner(stage);
			// WINDOW_MODAL blocks only the main window while the setting window is open.
			settingStage.initModality(Modality.WINDOW_MODAL);
			settingStage.setScene(new Scene(settingView));
			settingViewController.setStage(settingStage);
			settingViewController.setDBUtil(dBUtil);
			settingStage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, new MainViewController$14(this, settingViewController));
			settingStage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearTextClipboard() {
		// The clipboard may only be touched on the FX thread, so the work is posted there.
		Platform.runLater(new MainViewController$16(this));
	}

	public void clearImageClipboard() {
		Platform.runLater(new MainViewController$15(this));
	}

	/**
	 * the directory Windows saves screenshots in, under the user's home.
	 */
	public String getScreenShotsDirectoryInKorean() {
		// The user's home directory followed by two fixed folder names.
		return CommonUtil.getUserHome() + File.separator + Result.anyValidIdentifierName("") + File.separator + Result.anyValidIdentifierName("");
	}

	/**
	 * saves the setting, closes the readers, stops the downloads and closes the database.
	 */
	public void processClose() {
		// The setting is saved first, since the database is closed at the end.
		dBUtil.updateSetting(dBUtil.globalSetting);
		// A copy of the window list is walked, since hiding a window removes it from
		// Window.getWindows(); hiding a reader window runs its close.
		for (Window window : new ArrayList<Window>(Window.getWindows())) {
			if (window != stage) {
				window.hide();
			}
		}
		// shutdownNow interrupts running tasks and drops queued ones.
		bookExecutor.shutdownNow();
		coverExecutor.shutdownNow();
		dBUtil.closeDatabase();
	}

	/**
	 * this method used to set application.
	 * @param app
	 */
	public void setApplication(GaltanoApp app) {
		this.app = app;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	/**
	 * the login button shows login (true) or logout (false).
	 * @param isLoginIcon
	 */
	public void setLoginIcon(boolean isLoginIcon) {
		this.isLoginIcon = isLoginIcon;
		// The toggle is selected while the logout icon shows.
		loginButton.setSelected(!isLoginIcon);
	}

	public void setDBUtil(DBUtil dBUtil) {
		this.dBUtil = dBUtil;
	}

	public DBUtil getDBUtil() {
		return dBUtil;
	}

	public void setFileUtil(FileUtil fileUtil) {
		this.fileUtil = fileUtil;
	}

	public void setCommonUtil(CommonUtil commonUtil) {
		this.commonUtil = commonUtil;
	}

	/**
	 * the last setter LoginViewController.launchMainView calls: the views are filled after it.
	 * @param user
	 */
	public void setUser(User user) {
		this.user = user;
		// A daemon timer runs the task 100 ms later on a timer thread, not on the FX thread.
		new Timer(true).schedule(new MainViewController$1(this), 100);
	}

	public MainViewController getMainViewController() {
		return this;
	}

	// rethrows a checked Throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
