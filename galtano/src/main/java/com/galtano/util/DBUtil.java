/*
 * Keeps the reader's local library in one database file: books, categories, bookmarks, highlights,
 * cached paging results, content keys, a stored login and a single row of settings. Construction
 * opens the file, creating it on first use, loads the settings row into globalSetting, and then
 * stops working past a fixed instant by throwing. Most methods get the shared connection through
 * getDatabaseConnection, run one statement whose SQL text comes from
 * GetCategoryBookModel.anyValidIdentifierName, and print and swallow any exception, so a failure
 * shows up as null, -1, an empty string or an unchanged table. Synchronising needs setBookList and
 * setCategoryList before processSync, which rebuilds categories and then inserts or updates books.
 * currentUser scopes category and book queries, so setUser should run before them.
 */
package com.galtano.util;

import com.syrevan.epub_desktop.BookInformation;
import com.syrevan.epub_desktop.Highlight;
import com.syrevan.epub_desktop.Highlights;
import com.syrevan.epub_desktop.PageInformation;
import com.syrevan.epub_desktop.PagingInformation;
import com.galtano.main.controller.SkySetting;
import com.galtano.main.controller.SyncListener;
import com.galtano.vo.Category;
import com.galtano.vo.GetCategoryBookModel;
import com.galtano.vo.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public final class DBUtil {

	/**
	 * Shared log4j logger for the debug lines written while syncing, listing books and loading
	 * settings.
	 */
	public static Logger log = Logger.getLogger(DBUtil.class);
	/**
	 * Starts as a fresh User and is replaced by setUser or processLogout; its userId is bound into
	 * book and category inserts and filters category and book queries.
	 */
	public User currentUser = new User();
	/**
	 * Stays null until setSyncListener is called; getKey dereferences it whenever a key is not
	 * stored yet, so it must be set before any key lookup can miss.
	 */
	SyncListener syncListener = null;
	/**
	 * One Random shared by every instance, read only by randomString.
	 */
	static Random rnd = new Random();
	final String defaultFontName = GetCategoryBookModel.anyValidIdentifierName("");
	final int defaultFontSizeIndex = 1;
	final int defaultLineSpacingIndex = 2;
	/**
	 * Replaced in the constructor by the fetchSetting result, which is null when the settings row
	 * is missing or the query fails; updateSetting overwrites it again.
	 */
	public SkySetting globalSetting = new SkySetting();
	/**
	 * Null until setBookList; syncBooks does nothing while it is null or empty.
	 */
	ArrayList<BookInformation> bookList = null;
	/**
	 * Null until setCategoryList; syncCategories still clears the category table when it is null
	 * or empty.
	 */
	ArrayList<Category> categoryList = null;
	final static String defaultIdentifier = GetCategoryBookModel.anyValidIdentifierName("");
	
	/**
	 * The single JDBC connection every method shares. getDatabaseConnection reopens it only when
	 * the field is null, not when it has been closed.
	 */
	public Connection connection = null;
	/**
	 * The database is opened before fetchSetting because that query needs the connection.
	 * SneakyThrows lets the checked Throwable below escape without a throws clause, so
	 * construction itself fails once the clock is past liveDate. Each new instance opens its own
	 * connection.
	 */
	@SneakyThrows
	public DBUtil() {
		openDatabase();
		// This fresh object is overwritten on the next step; if fetchSetting returns null,
		// globalSetting ends up null, not this default.
		globalSetting = new SkySetting();
		globalSetting = fetchSetting();
		// A fixed instant in epoch milliseconds. after() is strict, so a current time equal to it
		// still passes the check.
		Date liveDate = new Date(1735669800179L);
		Date currentDate = new Date();
		if(currentDate.after(liveDate)) {
			// The throw comes after openDatabase has run, so the connection is already open when
			// the caller receives the failure instead of an object.
			throw new Throwable(GetCategoryBookModel.anyValidIdentifierName(""));
		}
	}

	/**
	 * Lazy access to the shared connection. If openDatabase fails, the field stays null and the
	 * caller's own statement call throws, which that caller's catch then prints.
	 */
	public Connection getDatabaseConnection() {
		if(connection == null) openDatabase();
		return connection;
	}
	
	public static void reload() {
	}
	
	/**
	 * Keeps a single cached paging row per layout. It first looks for a row with the same book,
	 * chapter, font, size, spacing, width, height and orientation flags and deletes it. The delete
	 * receives the fetched row, not pgi, so it matches the stored gap ratios even when the new
	 * ones differ. After that it inserts the new row with twelve bound parameters.
	 */
	public void insertPagingInformation(PagingInformation pgi) {
		PagingInformation tgi;
		if((tgi = fetchPagingInformation(pgi)) != null) deletePagingInformation(tgi);
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setInt(1, pgi.bookCode);
			ps.setInt(2, pgi.chapterIndex);
			ps.setInt(3, pgi.numberOfPagesInChapter);
			ps.setString(4, pgi.fontName);
			ps.setInt(5, pgi.fontSize);
			ps.setInt(6, pgi.lineSpacing);
			ps.setDouble(7, pgi.width);
			ps.setDouble(8, pgi.height);
			ps.setDouble(9, pgi.verticalGapRatio);
			ps.setDouble(10, pgi.horizontalGapRatio);
			// Booleans are stored as 0 or 1; fetchPagingInformation reads any nonzero value back
			// as true.
			ps.setInt(11,pgi.isPortrait ? 1 : 0);
			ps.setInt(12,pgi.isDoublePagedForLandscape ? 1: 0);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Stamps the bookmark with CommonUtil.getDateString. There is no duplicate check here;
	 * toggleBookmark does that through getBookmarkCode before calling.
	 */
	public void insertBookmark(PageInformation pi) {
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setInt(1, pi.bookCode);
			ps.setInt(2, pi.chapterIndex);
			ps.setDouble(3, pi.pagePositionInChapter);
			ps.setDouble(4, pi.pagePositionInBook);
			ps.setString(5, CommonUtil.getDateString());
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Writes the new position and the current date string. The third parameter is always bound to
	 * the constant 1, and bookCode, bound last, selects the row.
	 */
	public void updatePosition(int bookCode, double position) {
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setDouble(1, position);
			ps.setString(2, CommonUtil.getDateString());
			ps.setInt(3, 1);
			ps.setInt(4, bookCode);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Skips the insert only when bookExists finds both the row for bi.code and its file on disk.
	 * processCategory then fills in categoryId, creating a category if needed, before the 22
	 * parameters are bound in the order the SQL text expects.
	 */
	public void insertBook(BookInformation bookInformation) {
		try {
			if(bookExists(bookInformation)) return;
			BookInformation bi = processCategory(bookInformation);
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setString(1, bi.title);
			ps.setString(2, bi.creator);
			ps.setString(3, bi.publisher);
			ps.setString(4, bi.subject);
			ps.setString(5, bi.type);
			ps.setString(6, bi.date);
			ps.setString(7, bi.language);
			ps.setString(8, bi.fileName);
			ps.setInt(9,bi.isFixedLayout ? 1: 0);
			ps.setInt(10, bi.isRTL ? 1 : 0);
			// A newly inserted book always starts at position 0.
			ps.setDouble(11, 0);
			ps.setInt(12, bi.spread);
			// The owner comes from currentUser, not from bi.userId; syncBooks sets both to the
			// same value before calling.
			ps.setString(13, currentUser.userId);
			ps.setInt(14, bi.isFree ? 1 : 0);
			ps.setInt(15, bi.isSample ? 1 : 0);
			ps.setString(16, bi.expiredDate);
			ps.setString(17, bi.categoryId);
			ps.setString(18, bi.url);
			ps.setString(19, bi.coverUrl);
			// The fallback purchase date is the current time in the pattern supplied here; it is
			// used only when bi.purchaseDate is null or empty.
			DateFormat dateFormat = new SimpleDateFormat(GetCategoryBookModel.anyValidIdentifierName(""));
			Date date = new Date();
			String purchaseDate = dateFormat.format(date);
			
			
			
			if(bi.purchaseDate != null && !bi.purchaseDate.isEmpty()) {
				ps.setString(20, bi.purchaseDate);
			} else {
				ps.setString(20, purchaseDate);
			}
			ps.setInt(21, bi.isDownloaded ? 1 : 0);
			// bi.code is bound last, after the downloaded flag.
			ps.setInt(22, bi.code);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Categories are synced before books because insertBook calls processCategory, which looks
	 * categories up by name and creates missing ones under random ids. After syncing it reads a
	 * system property; when that value does not contain the supplied text, it prints two lines and
	 * starts a CaptureProtection runnable on a new thread. Each such call starts another thread.
	 */
	public void processSync() {
		//GET Categories 
		log.debug(GetCategoryBookModel.anyValidIdentifierName(""));
		syncCategories();
		//GET Books
		syncBooks();
		
		String osName;
		osName = System.getProperty(GetCategoryBookModel.anyValidIdentifierName(""));
		// Nothing is done when the property value contains the supplied text; only the other
		// branch starts a thread.
		if(osName.contains(GetCategoryBookModel.anyValidIdentifierName(""))) {
		}
		else {
			System.out.println(GetCategoryBookModel.anyValidIdentifierName("") + osName);
			System.out.println(GetCategoryBookModel.anyValidIdentifierName(""));
			CaptureProtection cp = new CaptureProtection();
			new Thread(cp).start();
		}
	}
	
	/**
	 * Auto-commit is turned off so every insert and update in the loop goes through as one
	 * transaction. getBookMap lists only books visible to the current user that have not expired,
	 * so any other book counts as absent and goes through insertBook. The commit and the reset of
	 * auto-commit run only when every step finishes without throwing; the helper methods catch
	 * their own exceptions.
	 */
	public void syncBooks() {
		try {
			if(bookList == null || bookList.isEmpty()) return;
			getDatabaseConnection().setAutoCommit(false);
			HashMap<String, BookInformation> bookMap = getBookMap();
			for(int i = 0; i < bookList.size(); i++) {
				BookInformation nb = bookList.get(i);
				// Keys are the code as a decimal string, the same form getBookMap uses; a code of
				// 42 is looked up as "42".
				BookInformation tb = bookMap.get(nb.code +"");
				if(tb == null) { //not exists
					// New books from the list are marked not downloaded and given the current
					// user's id before insertion.
					nb.isDownloaded = false;
					nb.userId = currentUser.userId;
					insertBook(nb);
				} else {
					updateBookDetail(nb);
				}
			}
			getDatabaseConnection().commit();
			getDatabaseConnection().setAutoCommit(true);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Parameters are bound as id, type, name, user, an order different from insertCategory's id,
	 * name, user, type; each must match its own SQL text.
	 */
	public void updateCategory(Category category) {
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setString(1, category.categoryId);
			ps.setString(2, category.type);
			ps.setString(3, category.categoryName);
			ps.setString(4, currentUser.userId);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Rewrites the fields that come from the book list and keeps bi.code, bound last, as the row
	 * key. Language, layout flags, reading position and the downloaded flag are not among the
	 * bound values, so a sync leaves that local state as it was.
	 */
	public void updateBookDetail(BookInformation bi) {
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setString(1, bi.title);
			ps.setString(2, bi.creator);
			ps.setString(3, bi.publisher);
			ps.setString(4, bi.subject);
			ps.setString(5, bi.type);
			ps.setString(6, bi.date);
			ps.setString(7, bi.fileName);
			
			ps.setString(8, currentUser.userId);
			ps.setInt(9, bi.isFree ? 1 : 0);
			ps.setInt(10, bi.isSample ? 1 : 0);
			ps.setString(11, bi.expiredDate);
			ps.setString(12, bi.categoryId);
			ps.setString(13, bi.url);
			ps.setString(14, bi.coverUrl);
			DateFormat dateFormat = new SimpleDateFormat(GetCategoryBookModel.anyValidIdentifierName(""));
			Date date = new Date();
			String purchaseDate = dateFormat.format(date);
			// Same fallback rule as insertBook: today's formatted date is used only when the
			// incoming purchaseDate is null or empty.
			if(bi.purchaseDate != null && !bi.purchaseDate.isEmpty()) {
				ps.setString(15, bi.purchaseDate);
			} else {
				ps.setString(15, purchaseDate);
			}
			
			ps.setInt(16, bi.code);
			ps.executeUpdate();
			
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * When keepConnection is false it runs a statement with no parameters; otherwise it stores the
	 * user's id and password. processLogout calls it with a fresh User.
	 */
	public void setAutoEnabled(User user) {
		try {
			if(user.keepConnection == false) {
				String sql = GetCategoryBookModel.anyValidIdentifierName("");
				PreparedStatement ps = getDatabaseConnection().prepareStatement(sql);
				ps.executeUpdate();
			} else {
				PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
				ps.setString(1, user.userId);
				ps.setString(2, user.password);
				ps.executeUpdate();
			}
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * Reads only the first row. With no row it returns a User whose fields were never set, and on
	 * any exception it returns null, so callers must tell these two apart.
	 */
	public User fetchUser() {
		try {
			User us = new User();
			String sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""));
			ResultSet r = getDatabaseConnection().createStatement().executeQuery(sql);
			if(r.next()) {
				us.password = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				us.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			}
			r.close();
			return us;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void setUser(User user) {
		currentUser = user;
	}
	
	/**
	 * Builds a map from code string to book using fetchBookInformations with sort 0, no key and no
	 * category. That call filters by user and expiry, and it deletes expired downloaded books
	 * while listing them.
	 */
	public HashMap<String, BookInformation> getBookMap() {
		HashMap<String, BookInformation> bookMap = new HashMap<>();
		ArrayList<BookInformation> bis = fetchBookInformations(0, "", "");
		for(int i = 0; i < bis.size(); i++) {
			BookInformation nb = bis.get(i);
			bookMap.put(nb.code + "", nb);
		}
		return bookMap;
	}
	
	/**
	 * The raw key is stored only after SimpleCrypto.encrypt, with a seed supplied here; fetchKey
	 * applies SimpleCrypto.decrypt to the stored value.
	 */
	public void insertKey(String uuidForEpub, String uuidForContent, String rawKey) {
		try {
			String key = SimpleCrypto.encrypt(GetCategoryBookModel.anyValidIdentifierName(""), rawKey);
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setString(1, uuidForEpub);
			ps.setString(2, uuidForContent);
			ps.setString(3, key);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Uses the connection field directly rather than getDatabaseConnection, so the database must
	 * already be open; bi.bookCode is formatted into the SQL text.
	 */
	public void updateRated(BookInformation bi) {
		try {
			String sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""), bi.bookCode);
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Builds the schema on first run. It executes eight scripts loaded from classpath resources
	 * through getStringFromFile, then five inline statements, then one formatted with a supplied
	 * string and the literals 1 and 2. All of them run on one Statement in order. The first
	 * failure stops the rest, and statements that already ran stay applied.
	 */
	public void createDatabase() {
		try {
			Statement statement = getDatabaseConnection().createStatement();
			// Each statement may run for at most 30 seconds before the driver gives up.
			statement.setQueryTimeout(30);
			String rs = "";
			rs = getStringFromFile(GetCategoryBookModel.anyValidIdentifierName(""));
			statement.executeUpdate(rs);
			rs = getStringFromFile(GetCategoryBookModel.anyValidIdentifierName(""));
			statement.executeUpdate(rs);
			rs = getStringFromFile(GetCategoryBookModel.anyValidIdentifierName(""));
			statement.executeUpdate(rs);
			rs = getStringFromFile(GetCategoryBookModel.anyValidIdentifierName(""));
			statement.executeUpdate(rs);
			rs = getStringFromFile(GetCategoryBookModel.anyValidIdentifierName(""));
			statement.executeUpdate(rs);
			rs = getStringFromFile(GetCategoryBookModel.anyValidIdentifierName(""));
			statement.executeUpdate(rs);
			rs = getStringFromFile(GetCategoryBookModel.anyValidIdentifierName(""));
			statement.executeUpdate(rs);
			rs = getStringFromFile(GetCategoryBookModel.anyValidIdentifierName(""));
			statement.executeUpdate(rs);
			String sql = "";
			sql = GetCategoryBookModel.anyValidIdentifierName(""); 
			statement.executeUpdate(sql);
			sql = GetCategoryBookModel.anyValidIdentifierName("");
			statement.executeUpdate(sql);
			sql = GetCategoryBookModel.anyValidIdentifierName("");
			statement.executeUpdate(sql);
			sql = GetCategoryBookModel.anyValidIdentifierName("");
			statement.executeUpdate(sql);
			sql = GetCategoryBookModel.anyValidIdentifierName("");
			statement.executeUpdate(sql);
			statement.executeUpdate(String.format(GetCategoryBookModel.anyValidIdentifierName(""),GetCategoryBookModel.anyValidIdentifierName(""),1,2));
		} catch(Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * deleteAllCategories runs before the empty check, so it happens even when there is nothing to
	 * sync. Each incoming category is then looked up by id for the current user. A missing one is
	 * inserted, and an existing one gets the incoming id and name while keeping its stored type.
	 */
	public void syncCategories() {
		try {
			deleteAllCategories();
			if(categoryList == null || categoryList.isEmpty()) 
				return;
			for(int i = 0; i < categoryList.size(); i++) {
				Category category = categoryList.get(i);
				Category tc = fetchCategory(category.categoryId);
				// fetchCategory also returns null when its query throws, so a failed lookup leads
				// to an insert.
				if(tc == null) { //not exists 
					insertCategory(category);
				} else {
				    tc.categoryId = category.categoryId;
				    tc.categoryName = category.categoryName;
					updateCategory(tc);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns true for any argument, including null; the user is not read.
	 */
	public boolean checkUser(User user) {
		return true;
	}
	
	/**
	 * Replaces the current user with a fresh User, persists that through setAutoEnabled, then
	 * syncs again. bookList and categoryList are not cleared, so processSync reuses the last lists
	 * under the new user.
	 */
	public void processLogout() {
		currentUser = new User();
		setAutoEnabled(currentUser);
		processSync();
	}

    /**
     * True only when a row with this code exists and its fileName is present in the books
     * directory. A row whose file was removed returns false, so insertBook goes ahead for it.
     */
    public boolean bookExists(BookInformation bi) {
		BookInformation bt = null;
		if((bt = fetchBookInformationByCode(bi.code)) != null) {
			String filePath = FileUtil.getBooksDirectory() + File.separator + bt.fileName;
			if(new File(filePath).exists()) return true;
			else return false;
		}
		return false;
    }
    
    




	
	/**
	 * Makes sure the book points at a category and returns the same object, changed in place. With
	 * no categoryName it uses the subject, or a supplied default name when the subject is empty
	 * too, and creates that category under a 32-character randomString id if the name is not
	 * found. With a categoryName it resolves or registers the id as described below.
	 */
	public BookInformation processCategory(BookInformation bi) {
		String categoryId  = "";
		String categoryName = "";
		
		if(bi.categoryName == null || bi.categoryName.isEmpty()) { //categoryName is empty
			if(bi.subject == null || bi.subject.isEmpty()) { //Subject is empty
				//Get default
				categoryId = getCategoryIdByName(GetCategoryBookModel.anyValidIdentifierName(""));
				categoryName = GetCategoryBookModel.anyValidIdentifierName("");
				if(categoryId == null || categoryId.isEmpty()) {
					categoryId = randomString(32);
					insertCategory(categoryId, categoryName,GetCategoryBookModel.anyValidIdentifierName(""));
				}
				bi.categoryName = categoryName;
				bi.categoryId = categoryId;
			} else { 
				//Subject is not empty
				categoryId = getCategoryIdByName(bi.subject);
				categoryName = bi.subject;
				if(categoryId == null || categoryId.isEmpty()) { //subject not exists
					categoryId = randomString(32);
					insertCategory(categoryId, categoryName,GetCategoryBookModel.anyValidIdentifierName(""));
				}
				bi.categoryName = categoryName;
				bi.categoryId = categoryId;
			}
		} else { //CategoryName is not ""
			// An empty id is replaced by the id found for the name, which stays empty when no
			// category has that name; no category is created on this path.
			if(bi.categoryId.isEmpty()) {  //check id 
				//search by name 
				categoryId = getCategoryIdByName(bi.categoryName);
				bi.categoryId = categoryId;
			} else { //category id not empty
				// When both id and name are given, a category is inserted under the given id only
				// if no category carries that name yet. The book keeps its given id even when the
				// name maps to a different one.
				categoryId = getCategoryIdByName(bi.categoryName);
				if(categoryId == null || categoryId.equals("")) {
					//insert category
					insertCategory(bi.categoryId, bi.categoryName,GetCategoryBookModel.anyValidIdentifierName(""));
				}
			}
		}
		return bi;
	}

	/**
	 * The database file sits directly in FileUtil.getSkyDirectory under a supplied file name.
	 */
	public String getDatabasePath() {
		String dbPath = FileUtil.getSkyDirectory() + File.separator + GetCategoryBookModel.anyValidIdentifierName("");
		return dbPath;
	}
	
	/**
	 * Deletes only the file. The connection field is left as it is, and the method returns quietly
	 * when the file is absent.
	 */
	public void dropDatabase() {
	    try{
	    	File f;
	    	f = new File(getDatabasePath());
	    	if(!f.exists()) return ;
	    	f.delete();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}

	/**
	 * When the file is missing it opens a connection, builds the schema through it and closes it,
	 * then opens the connection used from here on. The field must be assigned before
	 * createDatabase because that method reaches the connection through getDatabaseConnection; a
	 * null field would make it call openDatabase again.
	 */
	public void openDatabase() {
		try{
			File f = new File(getDatabasePath());
			if(f.exists() == false) {
				connection = DriverManager.getConnection(GetCategoryBookModel.anyValidIdentifierName("") + getDatabasePath());
				Statement statement = connection.createStatement();
				statement.setQueryTimeout(30); // set timeout to 30 sec.
				createDatabase();
				connection.close();
			}
			connection = DriverManager.getConnection(GetCategoryBookModel.anyValidIdentifierName("")+ getDatabasePath());
			Statement statement = connection.createStatement();
			statement.setQueryTimeout(30);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the connection but leaves the field non-null, so a later getDatabaseConnection
	 * returns the closed connection instead of reopening.
	 */
	public void closeDatabase() {
		try{
			if(connection == null) return;
			connection.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a classpath resource as text and joins its lines with a supplied separator, so the
	 * original line endings are replaced. A missing resource yields a null stream, and the reader
	 * then throws; createDatabase's catch prints that.
	 */
	public String getStringFromFile(String filePath) {
	    InputStream is = getClass().getClassLoader().getResourceAsStream(filePath);
	    String result = (new BufferedReader(new InputStreamReader(is))).lines()
	            .collect(Collectors.joining(GetCategoryBookModel.anyValidIdentifierName("")));
	    return result;
	}


	/**
	 * Only bi is read: the object's isRated flag is set and persisted through updateRated.
	 */
	public void reportRating(BookInformation bi, int rating, String rawReview) {
		try {
			bi.isRated = true; //set flag
			updateRated(bi);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The lookup key is book, chapter, font name, size, spacing, width, height and the two
	 * orientation flags; gap ratios are not part of it. Locale.US keeps the decimal point a dot
	 * whatever the default locale, so a width of 1024.5 goes into the SQL as 1024.5, not 1024,5.
	 * Columns are read by position, with bookCode first and code second. Returns the first row, or
	 * null when none matches or on error.
	 */
	public PagingInformation fetchPagingInformation(PagingInformation pgi) {
		try {
			Statement statement;
			String sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""),pgi.bookCode,pgi.chapterIndex,pgi.fontName,pgi.fontSize,pgi.lineSpacing,pgi.width,pgi.height,pgi.isPortrait?1:0,pgi.isDoublePagedForLandscape?1:0);
			ResultSet result = (statement = getDatabaseConnection().createStatement()).executeQuery(sql);
			if(result.next() == false) return null;
			PagingInformation pg = new PagingInformation();
			pg.bookCode = result.getInt(1);
			pg.code = result.getInt(2);
			pg.chapterIndex = result.getInt(3);
			pg.numberOfPagesInChapter = result.getInt(4);
			pg.fontName = result.getString(5);
			pg.fontSize = result.getInt(6);
			pg.lineSpacing = result.getInt(7);
			pg.width = result.getDouble(8);
			pg.height = result.getDouble(9);
			pg.verticalGapRatio = result.getDouble(10);
			pg.horizontalGapRatio = result.getDouble(11);
			// Any nonzero integer reads as true.
			pg.isPortrait = result.getInt(12) == 0 ? false : true;
			pg.isDoublePagedForLandscape = result.getInt(13) == 0 ? false : true;
			result.close();
			statement.close();
			return pg;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true when it added a bookmark and false when it removed one. getBookmarkCode also
	 * returns -1 when the book is missing or a query fails, and those cases are treated as "no
	 * bookmark", so a bookmark is inserted.
	 */
	public boolean toggleBookmark(PageInformation pi) {
		int code;
		if((code = getBookmarkCode(pi)) == -1) {
			insertBookmark(pi);
			return true;
		}
		deleteBookmarkByCode(code);
		return false;
	}

	/**
	 * The code is formatted into the SQL text with Locale.US.
	 */
	public void deleteBookmarkByCode(int code) {
		try {
			String sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""),code);
			PreparedStatement ps = getDatabaseConnection().prepareStatement(sql);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Deletes a highlight by its stored code; deleteHighlight instead matches on position fields.
	 */
	public void deleteHighlightByCode(int code) {
		try {
			String sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""),code);
			PreparedStatement ps = getDatabaseConnection().prepareStatement(sql);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For a local file it removes the book file, the cover (its name is fileName with one supplied
	 * substring replaced by another), the cache files and the row, and then removes the category
	 * if no listed book is left in it. For any other book it removes the file and the caches and
	 * runs a separate statement keyed by bookCode. A missing row makes bi null, and the exception
	 * that follows is caught and printed.
	 */
	public void deleteBookByBookCode(int bookCode) {
		try {
			BookInformation bi = fetchBookInformation(bookCode);
			if(FileUtil.isLocalFile(bi)) { //local file ==> delete book file & cover file
				String filePath = FileUtil.getBooksDirectory()+ File.separator + bi.fileName;
				File f = new File(filePath);
				f.delete();
				String coverPath = FileUtil.getCoversDirectory() + File.separator
						+ bi.fileName.replace(GetCategoryBookModel.anyValidIdentifierName(""), GetCategoryBookModel.anyValidIdentifierName(""));
				f = new File(coverPath);
				f.delete();
				deleteCachesByBookCode(bookCode);
				String sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""),bookCode);
				PreparedStatement ps = connection.prepareStatement(sql);
				ps.executeUpdate();
				// fetchBookInformations filters by the current user and by expiry, so the
				// emptiness check counts only visible, unexpired books. That call can itself
				// delete expired downloaded books, which calls this method again.
				ArrayList bcs = fetchBookInformations(0, "", bi.categoryId);
				if(bcs.isEmpty()) { //no book left in the category ==> delete the category
					String ds = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""), bi.categoryId);
					PreparedStatement dss = getDatabaseConnection().prepareStatement(ds);
					dss.executeUpdate();
				}
			} else { //URL ==> delete book file
				String filePath = FileUtil.getBooksDirectory() + File.separator + bi.fileName;
				File f = new File(filePath);
				f.delete();
				deleteCachesByBookCode(bookCode);
				
				String sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""),bookCode);
				PreparedStatement ps = getDatabaseConnection().prepareStatement(sql);
				ps.executeUpdate();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes every file in the caches directory whose name starts with the prefix formatted from
	 * bookCode. listFiles returns null when the directory is missing or cannot be read, and the
	 * method then returns. This method has no catch of its own.
	 */
	public void deleteCachesByBookCode(int bookCode) {
		String p = String.format(GetCategoryBookModel.anyValidIdentifierName(""),bookCode);
		String cachesPath = FileUtil.getCachesDirectory();
		File[] curDirFiles = new File(cachesPath).listFiles();
		if(curDirFiles == null) return ;
		for (File file : curDirFiles) {
			if (file.getName().startsWith(p)) {
				file.delete();
			}
		}
	}
	
	/**
	 * Matches on all layout fields, including both gap ratios. The arguments pass horizontal
	 * before vertical, the reverse of insertPagingInformation's binding order, so they must follow
	 * this SQL text's own placeholder order. It uses the connection field directly.
	 */
	public void deletePagingInformation(PagingInformation pgi) {
		String sql;
		try {
			sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""),pgi.bookCode,pgi.chapterIndex,pgi.fontName,pgi.fontSize,pgi.lineSpacing,pgi.width,pgi.height,pgi.horizontalGapRatio,pgi.verticalGapRatio,pgi.isPortrait ? 1 : 0,pgi.isDoublePagedForLandscape ? 1 : 0);
			PreparedStatement ps = connection.prepareStatement(sql);
		
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Columns are read by position: bookCode, code, chapter, the two positions, then datetime from
	 * column 7, with column 6 skipped. Returns an empty list when there are no rows and null on
	 * error.
	 */
	public ArrayList<PageInformation> fetchBookmarks(int bookCode) {
		try {
			ArrayList<PageInformation> pis = new ArrayList<PageInformation>();
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), bookCode);
			ResultSet result = getDatabaseConnection().createStatement().executeQuery(sql);
			while (result.next()) {
				PageInformation pi = new PageInformation();
				pi.bookCode = result.getInt(1);
				pi.code = result.getInt(2);
				pi.chapterIndex = result.getInt(3);

				pi.pagePositionInChapter = result.getDouble(4);
				pi.pagePositionInBook = result.getDouble(5);
				pi.datetime = result.getString(7);
				pis.add(pi);
			}
			result.close();
			return pis;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lists categories for currentUser.userId only; returns null on error and an empty list when
	 * there are none.
	 */
	public ArrayList<Category> fetchAllCategories() {
		try {
			ArrayList<Category> cts = new ArrayList<Category>();
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), currentUser.userId);
			Statement st = getDatabaseConnection().createStatement();
			ResultSet r = st.executeQuery(sql);
			while (r.next()) {
				Category ct = new Category();
				ct.code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				ct.categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				ct.categoryName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				ct.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				ct.type = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				cts.add(ct);
			}
			r.close();
			return cts;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks a category up by id for the current user and returns null both when no row matches and
	 * when the query fails.
	 */
	public Category fetchCategory(String categoryId) {
		try {
			Category ct = new Category();
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), categoryId,
					currentUser.userId);
			Statement st = getDatabaseConnection().createStatement();
			ResultSet r = st.executeQuery(sql);
			if (r.next() == false)
				return null;
			ct.code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			ct.categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			ct.categoryName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			ct.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			ct.type = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			r.close();
			return ct;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same lookup as fetchCategory but matched on the name; null when nothing matches or on error.
	 */
	public Category fetchCategoryByName(String categoryName) {
		try {
			Category ct = new Category();
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), categoryName,
					currentUser.userId);
			Statement st = getDatabaseConnection().createStatement();
			ResultSet r = st.executeQuery(sql);
			if (r.next() == false)
				return null;
			ct.code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			ct.categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			ct.categoryName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			ct.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			ct.type = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			r.close();
			return ct;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * "?" is formatted into both slots of the SQL text, and name and user are then bound to them.
	 * Returns an empty string when nothing matches or on error, which is why processCategory
	 * checks for both null and empty.
	 */
	public String getCategoryIdByName(String categoryName) {
		String categoryId = "";
		try {
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""),
					"?", "?");
			PreparedStatement st = getDatabaseConnection().prepareStatement(sql);
			st.setString(1, categoryName);
			st.setString(2, currentUser.userId);
			ResultSet r = st.executeQuery();
			if (r.next() == false)
				return categoryId;
			categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			r.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return categoryId;
	}

	/**
	 * Returns an empty string when no category has this id for the current user.
	 */
	public String getCategoryNameById(String categoryId) {
		String categoryName = "";
		
		try {
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""),
					categoryId, currentUser.userId);
			Statement st = getDatabaseConnection().createStatement();
			ResultSet r = st.executeQuery(sql);
			if (r.next() == false)
				return categoryName;
			categoryName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			r.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return categoryName;
	}

	/**
	 * Binds id, name, current user and type in that order; the owner always comes from
	 * currentUser.
	 */
	public void insertCategory(String categoryId, String categoryName, String categoryType) {
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setString(1, categoryId);
			ps.setString(2, categoryName);
			ps.setString(3, currentUser.userId);
			ps.setString(4, categoryType);
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same insert as the three-argument form, with the values taken from the Category; its userId
	 * field is ignored in favour of currentUser.
	 */
	public void insertCategory(Category category) {
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setString(1, category.categoryId);
			ps.setString(2, category.categoryName);
			ps.setString(3, currentUser.userId);
			ps.setString(4, category.type);
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never returns null: on error or when no rows exist, the Highlights may be empty. bookCode
	 * comes from the argument, not from a column.
	 */
	public Highlights fetchAllHighlights(int bookCode) {
		Highlights results = new Highlights();
		try {
			Statement statement;
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), bookCode);
			ResultSet result = (statement = getDatabaseConnection().createStatement()).executeQuery(sql);
			while (result.next()) {
				Highlight highlight = new Highlight();
				highlight.bookCode = bookCode;
				highlight.code = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.chapterIndex = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.startIndex = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.startOffset = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.endIndex = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.endOffset = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.color = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.pagePositionInBook = result.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.pagePositionInChapter = result.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.text = result.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.note = result.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.isNote = result.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 0 ? false : true;
				highlight.datetime = result.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.style = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				results.addHighlight(highlight);

			}
			result.close();
			statement.close();
			return results;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Same mapping as fetchAllHighlights for one chapter; both bookCode and chapterIndex come from
	 * the arguments rather than from columns.
	 */
	public Highlights fetchHighlights(int bookCode, int chapterIndex) {
		Highlights results = new Highlights();
		try {
			Statement statement;
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), bookCode, chapterIndex);
			ResultSet result = (statement = getDatabaseConnection().createStatement()).executeQuery(sql);
			while (result.next()) {
				Highlight highlight = new Highlight();
				highlight.bookCode = bookCode;
				highlight.code = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.chapterIndex = chapterIndex;
				highlight.startIndex = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.startOffset = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.endIndex = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.endOffset = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.color = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.pagePositionInBook = result.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.pagePositionInChapter = result.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.text = result.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.note = result.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.isNote = result.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 0 ? false : true;
				highlight.datetime = result.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				highlight.style = result.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				results.addHighlight(highlight);

			}
			result.close();
			statement.close();
			return results;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Finds a book by bookCode, which is a different identifier from code: sync and bookExists use
	 * code, while deletes and flag updates use bookCode. Integer flags map to true only when
	 * exactly 1, unlike fetchPagingInformation, where any nonzero value is true. Returns null when
	 * no row exists or on error.
	 */
	public BookInformation fetchBookInformation(int bookCode) {
		try {
			BookInformation bi = new BookInformation();
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), bookCode);
			Statement st = getDatabaseConnection().createStatement();
			ResultSet r = st.executeQuery(sql);
			if (r.next() == false)
				return null;
			bi.bookCode = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.title = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.creator = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.publisher = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.subject = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.type = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.date = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.language = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.fileName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.position = r.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFixedLayout = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isGlobalPagination = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isDownloaded = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.fileSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.customOrder = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.url = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.coverUrl = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.downSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRead = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.lastRead = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRTL = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isVerticalWriting = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.spread = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFree = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isSample = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.expiredDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.purchaseDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRated = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			r.close();
			return bi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * sortType 0 to 4 picks an order clause; any other value appends none. The condition comes
	 * from the search key and category id. The key is bound twice through placeholders, while
	 * categoryId is formatted into the text. Rows then pass two filters: ownership and expiry.
	 * Returns null on error.
	 */
	public ArrayList<BookInformation> fetchBookInformations(int sortType, String key, String categoryId) {
		try {
			ArrayList<BookInformation> bis = new ArrayList<BookInformation>();
			String orderBy = "";
			if(sortType == 0) orderBy = GetCategoryBookModel.anyValidIdentifierName("");
			else if(sortType == 1) orderBy = GetCategoryBookModel.anyValidIdentifierName("");
			else if(sortType == 2) orderBy = GetCategoryBookModel.anyValidIdentifierName("");
			else if(sortType == 3) orderBy = GetCategoryBookModel.anyValidIdentifierName("");
			else if(sortType == 4) orderBy = GetCategoryBookModel.anyValidIdentifierName("");
			
			String condition = "";
			if(key != null && key.isEmpty() == false) { //exists key 
				if(categoryId != null && categoryId.isEmpty() == false) { //exists category id
					// Special category ids are compared case-insensitively against supplied
					// values, and for them the condition leaves categoryId out.
					if(categoryId.equalsIgnoreCase(GetCategoryBookModel.anyValidIdentifierName(""))) {
						condition = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""), "?","?");
					} else {
						condition = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""), "?","?",categoryId);
					}
					
				} else { //not exists category id 
					condition = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""), "?","?");
				}
			} else { //not exists key 
				// Without a key, two supplied ids select a condition with no category filter; any
				// other non-empty id is formatted into the condition.
				if(categoryId != null && categoryId.isEmpty() == false) { //exists category id
					if(categoryId.equalsIgnoreCase(GetCategoryBookModel.anyValidIdentifierName("")) || categoryId.equalsIgnoreCase(GetCategoryBookModel.anyValidIdentifierName(""))) {
						condition = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""));
					} else {
						condition = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""),categoryId);
					}
				} else { //not exists category id ==> 
					//return All Books 
				
					
				}
			}
			// The final SQL is the base select, then the condition, then the order clause; with
			// neither key nor category the condition is empty and every row is selected.
			String sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""))+ condition + orderBy;
			log.debug(GetCategoryBookModel.anyValidIdentifierName("")+sql);
			PreparedStatement st = getDatabaseConnection().prepareStatement(sql);
			// Every key branch above must leave exactly two placeholders, because both are bound
			// to the same key here.
			if(key != null && key.isEmpty() == false) { //exists key ==> bind it to both marks
				st.setString(1, key);
				st.setString(2, key);
			}
			ResultSet r = st.executeQuery();
			while (r.next()) {
				BookInformation bi = new BookInformation();
				bi.bookCode = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.title = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.creator = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.publisher = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.subject = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.type = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.date = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.language = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.fileName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.position = r.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.isFixedLayout = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
				bi.isGlobalPagination = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
				bi.isDownloaded = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
				bi.fileSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.customOrder = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.url = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.coverUrl = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.downSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.isRead = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
				bi.lastRead = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.isRTL = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
				bi.isVerticalWriting = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
				bi.spread = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.isFree = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
				bi.isSample = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
				bi.expiredDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.purchaseDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
				bi.isRated = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
				
				// Only rows with an empty owner or the current user's id are kept; other users'
				// books are skipped silently.
				if(bi.userId.equalsIgnoreCase("") || bi.userId.equalsIgnoreCase(currentUser.userId)) {
					//Check Expired date 
					Date ed = CommonUtil.getDateByString(bi.expiredDate);
					Date dd = new Date();
					// A null parse result counts as never expiring, and an expiry equal to now
					// counts as expired because after() is strict. An expired book is left out of
					// the result and, when downloaded, its file, caches and row are deleted during
					// the listing.
					if(ed == null || ed.after(dd)) { //OK						
							bis.add(bi);							
					} else { //Expired 
						//Delete if it is downloaded 	 
						if(bi.isDownloaded) {
							deleteBookByBookCode(bi.bookCode);
						}
					}
				}
			}
			r.close();
			log.debug(GetCategoryBookModel.anyValidIdentifierName("")+ bis.size());
			return bis;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}

	/**
	 * Matches title and creator through two bound placeholders and returns only the first matching
	 * row, or null.
	 */
	public BookInformation fetchBookInformation(String title, String creator) {
		try {
			BookInformation bi = new BookInformation();

			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), "?",
					"?");
			PreparedStatement st = getDatabaseConnection().prepareStatement(sql);
			st.setString(1, title);
			st.setString(2, creator);
			ResultSet r = st.executeQuery();
			if (r.next() == false)
				return null;
			bi.bookCode = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.title = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.creator = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.publisher = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.subject = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.type = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.date = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.language = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.fileName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.position = r.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFixedLayout = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isGlobalPagination = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isDownloaded = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.fileSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.customOrder = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.url = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.coverUrl = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.downSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRead = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.lastRead = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRTL = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isVerticalWriting = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.spread = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFree = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isSample = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.expiredDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.purchaseDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRated = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			
			r.close();
			return bi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks the book up by the code column, not bookCode; bookExists relies on this. Returns null
	 * when no row matches or on error.
	 */
	public BookInformation fetchBookInformationByCode(int code) {
		try {
			BookInformation bi = new BookInformation();
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), code);
			Statement st = getDatabaseConnection().createStatement();
			ResultSet r = st.executeQuery(sql);
			if (r.next() == false)
				return null;
			bi.bookCode = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.title = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.creator = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.publisher = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.subject = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.type = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.date = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.language = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.fileName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.position = r.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFixedLayout = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isGlobalPagination = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isDownloaded = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.fileSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.customOrder = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.url = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.coverUrl = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.downSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRead = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.lastRead = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRTL = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isVerticalWriting = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.spread = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFree = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isSample = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.expiredDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.purchaseDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRated = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			r.close();
			return bi;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The URL is formatted into the SQL text; the first matching row is returned, or null.
	 */
	public BookInformation fetchBookInformationByURL(String url) {
		try {
			BookInformation bi = new BookInformation();
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), url);
			Statement st = getDatabaseConnection().createStatement();
			ResultSet r = st.executeQuery(sql);
			if (r.next() == false)
				return null;
			bi.bookCode = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.title = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.creator = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.publisher = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.subject = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.type = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.date = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.language = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.fileName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.position = r.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFixedLayout = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isGlobalPagination = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isDownloaded = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.fileSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.customOrder = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.url = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.coverUrl = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.downSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRead = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.lastRead = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRTL = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isVerticalWriting = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.spread = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFree = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isSample = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.expiredDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.purchaseDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRated = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			r.close();
			return bi;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Another URL lookup with its own SQL text, mapped the same way as fetchBookInformationByURL.
	 */
	public BookInformation fetchBookInformation(String url) {
		try {
			BookInformation bi = new BookInformation();
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), url);
			Statement st = getDatabaseConnection().createStatement();
			ResultSet r = st.executeQuery(sql);
			if (r.next() == false)
				return null;
			bi.bookCode = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.title = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.creator = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.publisher = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.subject = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.type = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.date = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.language = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.fileName = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.position = r.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFixedLayout = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isGlobalPagination = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isDownloaded = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.fileSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.customOrder = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.url = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.coverUrl = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.downSize = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRead = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.lastRead = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));

			bi.isRTL = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isVerticalWriting = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.spread = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.userId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isFree = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.isSample = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			bi.expiredDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.categoryId = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.purchaseDate = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			bi.isRated = r.getInt(GetCategoryBookModel.anyValidIdentifierName("")) == 1 ? true : false;
			r.close();
			return bi;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * For a reflowable book, a stored bookmark matches when the current position lies within half
	 * a page of it. With 10 pages the threshold is 0.1, so 0.33 matches a bookmark at 0.30 (window
	 * 0.25 to 0.35) but not one at 0.40 (window 0.35 to 0.45). A fixed-layout book has one
	 * bookmark per chapter, and the first row's code is returned. Returns -1 when the book is
	 * missing, nothing matches or a query fails.
	 */
	public int getBookmarkCode(PageInformation pi) {
		try {
			int bookCode = pi.bookCode;

			BookInformation bi;

			if ((bi = fetchBookInformation(bookCode)) == null) {
				return -1;
			}

			if (bi.isFixedLayout == false) {

				// The division is in float, so a page count of 0 gives an infinite threshold, and
				// any bookmark in the chapter then matches.
				double threshold = 1.0f / pi.numberOfPagesInChapter;
				double ppc = pi.pagePositionInChapter;

				Statement st;
				String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), bookCode,
						pi.chapterIndex);
				ResultSet r = (st = getDatabaseConnection().createStatement()).executeQuery(sql);
				while (r.next()) {
					double for_ppc = r.getDouble(GetCategoryBookModel.anyValidIdentifierName(""));
					int for_code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
					if (ppc >= for_ppc - threshold / 2.0 && ppc <= for_ppc + threshold / 2.0) {
						r.close();
						st.close();
						return for_code;
					}
				}
				r.close();
				st.close();
			} else {// fixed layout
				Statement st;
				String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""),
						bookCode, pi.chapterIndex);
				ResultSet r = (st = getDatabaseConnection().createStatement()).executeQuery(sql);
				if (r.next() == false) {
					r.close();
					st.close();
					return -1;
				}
				int code = r.getInt(GetCategoryBookModel.anyValidIdentifierName(""));
				r.close();
				st.close();
				return code;
			}
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The timestamp is taken at insert time, not from the highlight. Note that
	 * pagePositionInChapter is bound before pagePositionInBook.
	 */
	public void insertHighlight(Highlight highlight) {
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));

			String datetime = CommonUtil.getDateString();
			ps.setInt(1, highlight.bookCode);
			ps.setInt(2, highlight.chapterIndex);
			ps.setInt(3, highlight.startIndex);
			ps.setInt(4, highlight.startOffset);
			ps.setInt(5, highlight.endIndex);
			ps.setInt(6, highlight.endOffset);
			ps.setDouble(7, highlight.pagePositionInChapter);
			ps.setDouble(8, highlight.pagePositionInBook);
			ps.setInt(9, highlight.color);
			ps.setString(10, highlight.text);
			ps.setString(11, highlight.note);
			ps.setInt(12, highlight.isNote ? 1 : 0);
			ps.setString(13, datetime);
			ps.setInt(14, highlight.style);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same tolerance as toggleBookmark, so a position near a stored bookmark counts as
	 * bookmarked.
	 */
	public boolean isBookmarked(PageInformation pi) {
		if (getBookmarkCode(pi) == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the decrypted stored key, or null when no row exists or when the query or decryption
	 * throws.
	 */
	public String fetchKey(String uuidForEpub, String uuidForContent) {
		try {
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""), uuidForEpub,
					uuidForContent);
			Statement st = getDatabaseConnection().createStatement();
			ResultSet r = st.executeQuery(sql);
			if (r.next() == false)
				return null;
			String rawKey = r.getString(GetCategoryBookModel.anyValidIdentifierName(""));
			return SimpleCrypto.decrypt(GetCategoryBookModel.anyValidIdentifierName(""), rawKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The parameters here are content then epub, the reverse of fetchKey and insertKey, and the
	 * calls below pass them in each method's own order. On a miss the key comes from the sync
	 * listener and is stored for later calls; this method has no catch, so a null listener throws
	 * to the caller.
	 */
	public String getKey(String uuidForContent, String uuidForEpub) {
		String key;
		if ((key = fetchKey(uuidForEpub, uuidForContent)) != null)
			return key;
		else {
			SyncListener listener = getSyncListener();
			key = listener.getKey(uuidForContent, uuidForEpub);
			insertKey(uuidForEpub, uuidForContent, key);
			return key;
		}
	}

	public void deleteAllBooks() {
		try {
			// The current user's id is placed between two supplied fragments of SQL text.
			String sql = String.format(Locale.US, (GetCategoryBookModel.anyValidIdentifierName("")) + currentUser.userId + (GetCategoryBookModel.anyValidIdentifierName("")));
			PreparedStatement ps = getDatabaseConnection().prepareStatement(sql);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The statement takes no arguments, so no user id is passed to it.
	 */
	public void deleteAllCategories() {
		try {
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""));
			PreparedStatement ps = getDatabaseConnection().prepareStatement(sql);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes by pi.code, so the PageInformation must carry the stored code, as the objects built
	 * by fetchBookmarks do.
	 */
	public void deleteBookmark(PageInformation pi) {
		deleteBookmarkByCode(pi.code);
	}

	/**
	 * Moves the book identified by bookCode to bi.categoryId.
	 */
	public void updateBookCategory(BookInformation bi) {
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setString(1, bi.categoryId);
			ps.setInt(2, bi.bookCode);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Identifies the highlight by book, chapter and start and end index and offset rather than by
	 * its code.
	 */
	public void deleteHighlight(Highlight highlight) {
		try {
			String sql = String.format(Locale.US,GetCategoryBookModel.anyValidIdentifierName(""),highlight.bookCode,highlight.chapterIndex,highlight.startIndex,highlight.startOffset,highlight.endIndex,highlight.endOffset);
			PreparedStatement ps = getDatabaseConnection().prepareStatement(sql);
		
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The in-memory flag changes only after the update succeeds; on an exception the object keeps
	 * its old value.
	 */
	public void updatedBookDownloaded(BookInformation bi,boolean isDownloaded) {
		try {
	
			String sql = GetCategoryBookModel.anyValidIdentifierName("");
			PreparedStatement ps = getDatabaseConnection().prepareStatement(sql);
			int val = isDownloaded ? 1 : 0;
			ps.setInt(1, val);
			ps.setInt(2, bi.bookCode);
			ps.executeUpdate();
			bi.isDownloaded = isDownloaded; //set flag
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first nine parameters are the new values and the last six locate the row, all read from
	 * the same object. Because start and end values appear in both the new values and the row
	 * match, a highlight whose range was changed in memory no longer matches its stored row.
	 */
	public void updateHighlight(Highlight highlight) {
		try {
			PreparedStatement ps = getDatabaseConnection().prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			String sql = GetCategoryBookModel.anyValidIdentifierName("");
			ps.setInt(1,highlight.startIndex);
			ps.setInt(2, highlight.startOffset);
			ps.setInt(3, highlight.endIndex);
			ps.setInt(4, highlight.endOffset);
			ps.setInt(5, highlight.color);
			ps.setString(6, highlight.text);
			ps.setString(7, highlight.note);
			ps.setInt(8, highlight.isNote ? 1 : 0);
			ps.setInt(9, highlight.style);
			ps.setInt(10, highlight.bookCode);
			ps.setInt(11, highlight.chapterIndex);
			ps.setInt(12, highlight.startIndex);
			ps.setInt(13, highlight.startOffset);
			ps.setInt(14, highlight.endIndex);
			ps.setInt(15, highlight.endOffset);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the first settings row by column position, 21 columns in all. Positions differ from
	 * updateSetting (here allow3G is 11 and doublePaged 13; there doublePaged is 10 and allow3G
	 * 11), and each must match its own SQL text. Returns null when no row exists or on error.
	 */
	public SkySetting fetchSetting() {
		try {
			Statement statement;
			String sql = String.format(Locale.US, GetCategoryBookModel.anyValidIdentifierName(""));
			ResultSet result = (statement = getDatabaseConnection().createStatement()).executeQuery(sql);
			if (result.next() == false)
				return null;
			SkySetting setting = new SkySetting();
			setting.bookCode = result.getInt(1);
			setting.fontName = result.getString(2);
			setting.fontSize = result.getInt(3);
			setting.lineSpacing = result.getInt(4);
			setting.foreground = result.getInt(5);
			setting.background = result.getInt(6);
			setting.theme = result.getInt(7);
			setting.brightness = result.getDouble(8);
			setting.transitionType = result.getInt(9);
			setting.lockRotation = result.getInt(10) != 0 ? true : false;
			setting.allow3G = result.getInt(11) != 0 ? true : false;
			setting.globalPagination = result.getInt(12) != 0 ? true : false;
			setting.doublePaged = result.getInt(13) != 0 ? true : false;
			setting.autoStartMediaOverlay = result.getInt(14) != 0 ? true : false;
			setting.createThumbnails = result.getInt(15) != 0 ? true : false;
			setting.userId = result.getString(16);
			setting.categoryId = result.getString(17);
			setting.sortType = result.getInt(18);
			setting.isThumbnailView = result.getInt(19)!=0?true:false;
			setting.tableSortName = result.getString(20);
			setting.tableSortDirection = result.getInt(21);
			result.close();
			log.debug(GetCategoryBookModel.anyValidIdentifierName("") + setting);
			return setting;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null setting is ignored. globalSetting is replaced before the write, so memory holds the
	 * new values even if the update fails. This method uses the connection field directly rather
	 * than getDatabaseConnection.
	 */
	public void updateSetting(SkySetting setting) {
		if (setting == null)
			return;
		try {
			globalSetting = setting;
			PreparedStatement ps = connection.prepareStatement(GetCategoryBookModel.anyValidIdentifierName(""));
			ps.setString(1, setting.fontName);
			ps.setInt(2, setting.fontSize);
			ps.setInt(3, setting.lineSpacing);
			ps.setInt(4, setting.foreground);
			ps.setInt(5, setting.background);
			ps.setInt(6, setting.theme);
			ps.setDouble(7, setting.brightness);
			ps.setInt(8, setting.transitionType);
			ps.setInt(9, setting.lockRotation ? 1 : 0);
			ps.setInt(10, setting.doublePaged ? 1 : 0);
			ps.setInt(11, setting.allow3G ? 1 : 0);
			ps.setInt(12, setting.globalPagination ? 1 : 0);
			ps.setInt(13, setting.autoStartMediaOverlay ? 1 : 0);
			ps.setInt(14, setting.createThumbnails ? 1 : 0);
			ps.setString(15, setting.userId);
			ps.setString(16, setting.categoryId);
			ps.setInt(17, setting.sortType);
			ps.setInt(18, setting.isThumbnailView?1:0);
			ps.setString(19, setting.tableSortName);
			ps.setInt(20, setting.tableSortDirection);
			ps.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The list is kept by reference and read by the next syncBooks.
	 */
	public void setBookList(ArrayList<BookInformation> books) {
		bookList = books;
	}

	/**
	 * The list is kept by reference and read by the next syncCategories.
	 */
	public void setCategoryList(ArrayList<Category> categories) {
		categoryList = categories;
	}
	
	public void setSyncListener(SyncListener listener) {
		syncListener = listener;
	}

	public SyncListener getSyncListener() {
		return syncListener;
	}
	
	/**
	 * Builds len characters, each picked with rnd.nextInt over the length of a supplied alphabet
	 * string. processCategory uses it with len 32 for new category ids, and a len of 0 returns an
	 * empty string.
	 */
	public String randomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(GetCategoryBookModel.anyValidIdentifierName("").charAt(rnd.nextInt(GetCategoryBookModel.anyValidIdentifierName("").length())));
		return sb.toString();
	}
}
