/*
 * Controls the login window and chains the steps that follow a successful login. initialize calls
 * processInit, which fills in the saved user, creates a single-thread executor and wires the
 * buttons. A login press builds the user and submits LoginTask; each task reports through its
 * delegate listener to a handler here on the FX thread. The chain runs onFinishLogin, then
 * checkVersion and onFinishCheckVersion, then categoryUpdate and onFinishCategory, which saves the
 * books and categories, deletes stray book files and opens the main view on the same stage. The
 * shared user field is replaced on each press and read by every later step.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.BookInformation;
import com.galtano.main.GaltanoApp;
import com.galtano.util.CommonUtil;
import com.galtano.util.DBUtil;
import com.galtano.util.FileUtil;
import com.galtano.util.HardwareAddress;
import com.galtano.vo.AppVersion;
import com.galtano.vo.Category;
import com.galtano.vo.GetCategoryBookModel;
import com.galtano.vo.GetCategoryDataModel;
import com.galtano.vo.GetCategoryModel;
import com.galtano.vo.Response;
import com.galtano.vo.Result;
import com.galtano.vo.User;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.codehaus.jettison.json.JSONObject;

public final class LoginViewController implements Initializable {
	
	/**
	 * Set in initialize; checkFields looks its messages up here and launchMainView passes it to
	 * the main view's FXMLLoader.
	 */
	ResourceBundle bundle;
	
	@FXML
	Button loginButton;
	
	
	@FXML
	Button cancelButton;
	
	@FXML
	TextField userIdTextField;
	
	@FXML
	TextField passwordTextField;
	
	String appVersion;
	
	@FXML
	CheckBox autoCheckBox;
	
	@FXML
	Label messageLabel;
	
	GaltanoApp app;
	
	MainViewController mainViewController;
	
	DBUtil dBUtil=null;
	CommonUtil commonUtil=null;
	FileUtil fileUtil=null;
	
	/**
	 * A pool of one thread runs the login, device, version and category tasks one at a time, in
	 * the order they are submitted.
	 */
	final int maxLoginTread = 1;
	private ExecutorService loginService = null;

	Scene scene;
	Stage stage;
	/**
	 * categories and newBooks are rebuilt by processCategory from the latest category reply.
	 */
	ArrayList<Category> categories;
	ArrayList<BookInformation> newBooks;
	/**
	 * Filled from HardwareAddress.getMacAddress in processInit and copied into each user and login
	 * request; it is null before that.
	 */
	private String deviceId = null;
	/**
	 * Replaced by makeUser on each login press; onFinishLogin later sets its id, which
	 * categoryRequest sends.
	 */
	User user;

	/**
	 * Throws from construction once the fixed expiry instant has passed, so FXMLLoader cannot
	 * create the controller after that point.
	 */
	public LoginViewController() {
		try {
			appVersion = Result.anyValidIdentifierName("");
			// the build stops working after its expiry date
			Date expiryDate = new Date(1735669800179L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(GetCategoryModel.anyValidIdentifierName(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * this method used to make user.
	 * @return
	 */
	public User makeUser(){
		// The field values are stored untrimmed; only the request builders trim them.
		user = new User();
		user.userId=userIdTextField.getText();
		user.password=passwordTextField.getText();
		user.deviceId=deviceId;
		return user;
	}
	
	/**
	 * this method used to check text filed.
	 * @return
	 */
	public boolean checkFields(){
		// Checks run in order and stop at the first empty field, so only one message is shown and
		// only that field gets focus.
		if(userIdTextField.getText().isEmpty()){
			userIdTextField.requestFocus();
			displayMessage(bundle.getString(GetCategoryModel.anyValidIdentifierName("")));
			return false;
		}
		if(passwordTextField.getText().isEmpty()){
			passwordTextField.requestFocus();
			displayMessage(bundle.getString(Result.anyValidIdentifierName("")));
			return false;
		}
		
		return true;
	}
	
	public void display(final String message) {
		
	}
	
	/**
	 * This method used for clear the message.
	 */
	public void clearMessage(){
		// Hides the label as well as emptying it, so displayMessage has to make it visible again.
		messageLabel.setText("");
		messageLabel.setVisible(false);
		
	}
	
	/**
	 * this method used to display message on UI.
	 * @param msg
	 */
	public void displayMessage(String msg){
		messageLabel.setText(msg);
		messageLabel.setVisible(true);
	}
	
	/**
	 * this method used to set application.
	 * @param app
	 */
	public void setApplication(GaltanoApp app){
		this.app=app;
	}
	
	public void processInit(){
		dBUtil=new DBUtil();
		commonUtil = new CommonUtil();
		fileUtil = new FileUtil();
		deviceId = HardwareAddress.getMacAddress();
		loginService = Executors.newFixedThreadPool(maxLoginTread);
		User savedUser;
		// A saved user fills both fields only when its user id is non-null and non-empty.
		if ((savedUser = dBUtil.fetchUser()) != null) {
			if (savedUser.userId != null && !savedUser.userId.equalsIgnoreCase("")) {
				userIdTextField.setText(savedUser.userId);
				passwordTextField.setText(savedUser.password);
			}
			
		}
		
		// Bound to mouse press rather than the button's action, so activating the button from the
		// keyboard does not start a login.
		loginButton.setOnMousePressed(new EventHandler<MouseEvent>() {

			{
				// the build stops working after its expiry date
				try {
					Date expiryDate = new Date(1735669800179L);
					if (new Date().after(expiryDate)) {
						throw new Throwable("Your e-book version has been EXPIRED!.Please contact Northwind support.");
					}
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			@Override
			public void handle(MouseEvent me) {
				// An old message is cleared first so that a failed check shows only the new one.
				clearMessage();
				if(!checkFields()){
					return;
				}
				user = makeUser();
				checkLogin();
				
			}
		});
		
		cancelButton.setOnMousePressed(new EventHandler<MouseEvent>(){

			{
				// the build stops working after its expiry date
				try {
					Date expiryDate = new Date(1735669800179L);
					if (new Date().after(expiryDate)) {
						throw new Throwable("Your e-book version has been EXPIRED!.Please contact Northwind support.");
					}
				} catch (Throwable thrown) {
					throw rethrow(thrown);
				}
			}

			@Override
			public void handle(MouseEvent me) {
				// Closes the stage given through setStage.
				stage.close();
			}
			
		});
		
	}
	
	/**
	 * this method used to check login
	 */
	public void checkLogin() {
		// Builds the JSON twice; concatenating with "" turns each object into its text, or into
		// "null" when loginRequest returns null. DeviceDelegateListener also calls this method to
		// retry with the current user.
		LoginViewController$LoginDelegateListener loginDelegateListener = new LoginViewController$LoginDelegateListener(
				this, loginRequest(user) + "", user);
		LoginViewController$LoginTask loginTask = new LoginViewController$LoginTask(this,
				GetCategoryModel.anyValidIdentifierName(""), loginRequest(user) + "",
				loginDelegateListener);
		loginService.submit(loginTask);
	}

	/**
	 * this method used to check remove book file.
	 * @param newBooks
	 */
	private void removeOtherBooks(ArrayList<BookInformation> newBooks) {
		// Deletes plain files in the books directory whose names are not among the downloaded
		// books; subdirectories are left alone. For example, books [a.epub, b.epub] and a
		// directory with a.epub, c.epub and x.txt give a leftover list [c.epub, x.txt], and both
		// files are deleted. An empty or null book list deletes nothing.
		if (newBooks != null && newBooks.size() > 0) {
			List<String> fileNameList = new ArrayList<String>();
			List<String> dirctoryFileList = new ArrayList<String>();
			for (BookInformation information : newBooks) {
				if (information != null && information.fileName != null	&& !information.fileName.isEmpty())
					fileNameList.add(information.fileName);
			}
			File[] files = new File(FileUtil.getBooksDirectory()).listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					if (file.isFile()) {
						dirctoryFileList.add(file.getName());
					}
				}
			}
			dirctoryFileList.removeAll(fileNameList);
			if (dirctoryFileList != null && dirctoryFileList.size() > 0) {
				for (File file : files) {
					for (String fileName : dirctoryFileList) {
						if (file.isFile()) {
							if (fileName.equalsIgnoreCase(file.getName())) {
								file.delete();
							}
						}
					}
				}
			}
		}
	}
	/**
	 * this method used to handle the login response from server.
	 * @param user
	 * @param response
	 */
	public void onFinishLogin(final User user, final Response response) {
		// On success it stores the server's id and the auto-connect choice, saves the user and
		// moves on to the version check. On failure the response data is compared with a set of
		// code strings to choose the alert text, and one code turns the alert into a YES/NO
		// confirmation. Pressing YES submits a DeviceTask whose successful reply runs checkLogin
		// again. Runs on the FX thread, so showAndWait blocks further UI handling until the dialog
		// closes.
		Alert alert = new Alert(AlertType.INFORMATION);
		String message = Result.anyValidIdentifierName("");
		if (response != null) {
			if (response.isStatus()) {
				user.id=response.getData();
				user.keepConnection = autoCheckBox.isSelected();
				dBUtil.setAutoEnabled(user);
				dBUtil.setUser(user);
				checkVersion();
			}
			else {
				boolean isConfirmDialog = false;
				// When no branch matches, message keeps its initial value and a plain information
				// alert is shown.
				if(response != null && response.getData() != null && response.getData().equals(GetCategoryModel.anyValidIdentifierName(""))) {
					message = Result.anyValidIdentifierName("");	
				}
				else if(response != null && response.getData() != null && response.getData().equals(GetCategoryModel.anyValidIdentifierName(""))) {
					message = Result.anyValidIdentifierName("");	
				}
				else if(response != null && response.getData() != null && response.getData().equals(GetCategoryModel.anyValidIdentifierName(""))) {
					message = Result.anyValidIdentifierName("");	
				}
				else if(response != null && response.getData() != null && response.getData().equals(GetCategoryModel.anyValidIdentifierName(""))) {
					alert = new Alert(AlertType.INFORMATION,"",ButtonType.YES, ButtonType.NO);
					message = Result.anyValidIdentifierName("");	
					isConfirmDialog = true;
				}
				alert.getDialogPane() .setMinHeight(Region.USE_PREF_SIZE);
				alert.setTitle(GetCategoryModel.anyValidIdentifierName(""));
				alert.setHeaderText(null);
				alert.setContentText(message);
				if(!isConfirmDialog) {
					alert.showAndWait();
				}
				else if(alert.showAndWait().get() == ButtonType.YES) {
					LoginViewController$DeviceDelegateListener deviceDelegateListener = new LoginViewController$DeviceDelegateListener(
							this, loginRequest(user) + "", user);
					LoginViewController$DeviceTask deviceTask = new LoginViewController$DeviceTask(this,
							Result.anyValidIdentifierName(""), deviceRequest(user) + "",
							deviceDelegateListener);
					loginService.submit(deviceTask);
				}
			}

		} else {
			// A null Response gets its own alert text and title, and no further step runs.
			message = GetCategoryModel.anyValidIdentifierName("");
			alert.getDialogPane() .setMinHeight(Region.USE_PREF_SIZE);
			alert.setTitle(Result.anyValidIdentifierName(""));
			alert.setHeaderText(null);
			alert.setContentText(message);
			alert.showAndWait();
		}
	}
	
	/**
	 * login request string
	 * @param user
	 * @return
	 */
	public JSONObject loginRequest(User user) {
		// Returns a JSON object with the trimmed user id, the trimmed password and the device id.
		// Any exception, such as a null user id failing on trim, yields null instead of throwing.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(GetCategoryModel.anyValidIdentifierName(""), user.userId.trim());
			jsonObject.put(Result.anyValidIdentifierName(""),
					user.password.trim());
			jsonObject.put(GetCategoryModel.anyValidIdentifierName(""), deviceId);
			return jsonObject;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * deviceRequest string
	 * @param user
	 * @return
	 */
	public JSONObject deviceRequest(User user) {
		// Builds the same three fields as loginRequest and, like it, returns null on any
		// exception.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(GetCategoryModel.anyValidIdentifierName(""), user.userId.trim());
			jsonObject.put(Result.anyValidIdentifierName(""),
					user.password.trim());
			jsonObject.put(GetCategoryModel.anyValidIdentifierName(""), deviceId);
			return jsonObject;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * this method used to check version app.
	 */
	public void checkVersion() {
		// The task sends a GET, so the request text is left empty.
		LoginViewController$AppVersionDelegateListener delegateListener = new LoginViewController$AppVersionDelegateListener(
				this, "", user);
		LoginViewController$AppVersionTask versionTask = new LoginViewController$AppVersionTask(
				this, Result.anyValidIdentifierName(""),
				"", delegateListener);
		loginService.submit(versionTask);
	}
	/**
	 * this method used to handle the version check response.
	 * @param user
	 * @param response
	 */
	public void onFinishCheckVersion(final User user, final AppVersion[] response) {
		// Acts on every entry whose application type matches. A version mismatch shows an alert
		// and stops there; a match calls categoryUpdate. So two matching entries that both carry
		// the expected version would start two category updates. A null or empty array only shows
		// an alert.
		Alert alert = new Alert(AlertType.INFORMATION);
		String message = Result.anyValidIdentifierName("");
		if (response != null && response.length > 0) {
			for (AppVersion version : response) {
				if (version.applicationType.equalsIgnoreCase(GetCategoryModel.anyValidIdentifierName(""))) {
					if (!version.versionNumber.equalsIgnoreCase(Result.anyValidIdentifierName(""))) {
						message = GetCategoryModel.anyValidIdentifierName("");
						alert.getDialogPane() .setMinHeight(Region.USE_PREF_SIZE);
						alert.setTitle(Result.anyValidIdentifierName(""));
						alert.setHeaderText(null);
						alert.setContentText(message);
						alert.showAndWait();
					}
					else {
						categoryUpdate();
					}
				}
			}
		}
		else {
			message = GetCategoryModel.anyValidIdentifierName("");
			alert.getDialogPane() .setMinHeight(Region.USE_PREF_SIZE);
			alert.setTitle(Result.anyValidIdentifierName(""));
			alert.setHeaderText(null);
			alert.setContentText(message);
			alert.showAndWait();
		}
	}
	
	/**
	 * this method used to update the category.
	 */
	public void categoryUpdate() {
		// categoryRequest reads user.id, which onFinishLogin set from the login response.
		LoginViewController$CategoryListner categoryListner = new LoginViewController$CategoryDelegateListener(this);
		LoginViewController$CategoryTask categoryTask = new LoginViewController$CategoryTask(this,
				Result.anyValidIdentifierName(""), categoryRequest(user) + "", categoryListner);
		loginService.submit(categoryTask);
	}
	
	/**
	 * builds the category request from the device id and the user id
	 * @param user
	 * @return
	 */
	public JSONObject categoryRequest(User user) {
		// Sends the device id stored on the user, not the deviceId field, along with the
		// server-assigned id; any exception returns null, which becomes "null" in the request
		// text.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(GetCategoryModel.anyValidIdentifierName(""), user.deviceId);
			jsonObject.put(Result.anyValidIdentifierName(""), user.id);
			return jsonObject;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * this method used to category finish for server.
	 * @param response
	 */
	public void onFinishCategory(GetCategoryModel response) {
		// Success saves the categories and books, runs dBUtil.processSync and replaces the login
		// scene on the same stage. A false status shows the initial message, and a null model
		// shows a different one.
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.getDialogPane() .setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(GetCategoryModel.anyValidIdentifierName(""));
		alert.setHeaderText(null);
		String message = Result.anyValidIdentifierName("");
		if(response != null) {
			if (response.isStatus()) {
				processCategory(response);
				dBUtil.processSync();
				launchMainView(stage);
			}
			else {
				alert.setContentText(message);
				alert.showAndWait();
			}
		}
		else {
			message = GetCategoryModel.anyValidIdentifierName("");
			alert.setContentText(message);
			alert.showAndWait();
		}
	}
	/**
	 * this method used to process category response.
	 * @param response
	 */
	public void processCategory(GetCategoryModel response) {
		// Runs only when the reply has category data; an empty or null list leaves the previous
		// lists, the database and the book files untouched. Categories with a null link, or a link
		// equal to a code string, are skipped with all their books. The book and category lists
		// are saved first, then stray files are deleted.
		if (response != null && response.data != null && !response.data.isEmpty()) {
			newBooks=new ArrayList<BookInformation>();
			categories = new ArrayList<Category>();
			for(GetCategoryDataModel categoryModel : response.data){
				if(categoryModel!=null && categoryModel.getCategoryLink()!=null && !categoryModel.getCategoryLink().equalsIgnoreCase(GetCategoryModel.anyValidIdentifierName(""))){
					Category category = new Category();
					category.categoryId=categoryModel.getCategoryId();
					category.categoryName=categoryModel.getCategoryName();
					category.type=Result.anyValidIdentifierName("");
					category.userId=user.userId;
					categories.add(category);
					ArrayList<GetCategoryBookModel> books=categoryModel.books;
					if(books!=null && !books.isEmpty()){
					for(GetCategoryBookModel book:books){
						if(book!=null){
							BookInformation information=new BookInformation();
							information.categoryId=categoryModel.getCategoryId();
							information.categoryName=categoryModel.getCategoryName();
							// Integer.parseInt throws NumberFormatException for a non-numeric book
							// id, and nothing here catches it.
							information.bookCode=Integer.parseInt(book.getBookId());
							information.code=Integer.parseInt(book.getBookId());
							// Keeps the text after the last separator. If the separator is absent,
							// lastIndexOf returns -1 and the +1 makes it 0, so the whole string is
							// kept.
							information.coverUrl=book.getBookImage().substring(book.getBookImage().lastIndexOf(GetCategoryModel.anyValidIdentifierName(""))+1);
							information.creator=book.getBookAuthor();
							information.description=book.getBookDescription();
							information.expiredDate=book.getBookExpiry();
							information.fileName=book.getBooFileName();
							information.title=book.getBookName();
							information.url=book.getBooFileName();
							information.userId=user.userId;
							information.subject=book.getBookSubjectname();
							information.publisher=book.getBookAuthor();
							information.date=book.getBookPublish();
							information.language=Result.anyValidIdentifierName("");
							information.type=book.getIsCourse();
							// A book counts as a sample when its licence key is null or empty.
							if(book.getBookLicencekey()!=null && !book.getBookLicencekey().equalsIgnoreCase("")){
								information.isSample=false;
							}else{
								information.isSample=true;
							}
							newBooks.add(information);
						}
					}
					}
				}
			}
			dBUtil.setBookList(newBooks);
			dBUtil.setCategoryList(categories);
			removeOtherBooks(newBooks);
		}
	}
	
	/**
	 * this method used to initialise.
	 */
	public void initialize(URL Location,ResourceBundle resourceBundle){
		// FXMLLoader calls this after injecting the @FXML fields, so processInit can use them.
		this.bundle=resourceBundle;
		processInit();
	}

	/**
	 * this method used to set scene.
	 * @param scene
	 */
	public void setScene(Scene scene){
		this.scene=scene;
	}
	
	/**
	 * this method used to set stage
	 * @param stage
	 */
	public void setStage(Stage stage){
		this.stage=stage;
	}
	
	/**
	 * this method used to set main view controller.
	 * @param mainViewController
	 */
	public void setMainViewController(MainViewController mainViewController){
		this.mainViewController=mainViewController;
	}
	
	/**
	 * this method used to launch main view.
	 * @param stage
	 */
	public void launchMainView(Stage stage){
		try{
			// Loads the main view with the same resource bundle and hands it the shared utilities
			// and the user. Any exception is printed, and if loading fails before setScene the
			// stage keeps the login scene.
			FXMLLoader mainViewLoader=new FXMLLoader(getClass().getResource(Result.anyValidIdentifierName("")),bundle);
			Parent mainView=mainViewLoader.load();
			mainViewController= mainViewLoader.getController();
			mainViewController.setApplication(app);
			Scene scene=new Scene(mainView);
			stage.setScene(scene);
			mainViewController.setStage(stage);
			mainViewController.setScene(scene);
			mainViewController.setLoginIcon(false);
			mainViewController.setDBUtil(dBUtil);
			mainViewController.setFileUtil(fileUtil);
			mainViewController.setCommonUtil(commonUtil);
			mainViewController.setUser(user);
			stage.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Rethrows the Throwable unchanged; the erased generic cast removes the need for a throws
		// clause.
		throw (T) thrown;
	}
	
}
