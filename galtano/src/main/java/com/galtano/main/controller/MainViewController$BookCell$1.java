/*
 * Mouse-press filter for one grid cell. For a downloaded book whose file exists, a primary press
 * opens it and a secondary press shows a detail box at the pointer; otherwise a primary press
 * starts a background download whose progress flows back through a book download delegate tied to
 * this cell.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.BookInformation;
import com.galtano.util.FileUtil;
import com.galtano.vo.GetCategoryDataModel;
import com.galtano.vo.LoginModel;

import java.util.Date;

import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class MainViewController$BookCell$1 implements EventHandler<MouseEvent> {
	final MainViewController$BookCell bookCell;
  /**
   * makeCell passes the same cell for both arguments, so this and bookCell are one object.
   */
  final MainViewController$BookCell thisCell;

  public void handle(MouseEvent mouseEvent) {
  	BookInformation bi = bookCell.bookCellController.bookInformation;
  	
  	String targetPath = bookCell.mainViewController.getFilePath(bi);
    
    // The flag and the file on disk must both hold; a flagged book whose file is gone falls
    // through to the download path.
    if (bi.isDownloaded && FileUtil.isFileExists(bi.fileName)) {
    	if (mouseEvent.getButton() == MouseButton.PRIMARY) {
	      bookCell.mainViewController.openBookByCode(bi.bookCode, false);
    	}
    	else if (mouseEvent.getButton() == MouseButton.SECONDARY) {
    		bookCell.mainViewController.showBookDetailBox(mouseEvent.getSceneX(), mouseEvent.getSceneY(), bi);
    	}
    	
    	return;
    }
    
	if (mouseEvent.getButton() == MouseButton.PRIMARY) {
		bookCell.bookCellController.setState(BookCellState.BeingDownloaded);
		// Progress starts at 0.1 here, before the delegate raises it to 0.25 on start.
		bookCell.bookCellController.updateProgress(0.1f);
		
		MainViewController$BookDownloadDelegate bd = new MainViewController$BookDownloadDelegate(bookCell.mainViewController, thisCell, bi);
		
		String uri = GetCategoryDataModel.anyValidIdentifierName("");
		
		// Sample and full books use different path segments; the URI is a shared prefix, that
		// segment, then the file name.
		if (!bi.isSample) {
			uri = LoginModel.anyValidIdentifierName("");
		}
  	
		bookCell.mainViewController.bookExecutor.submit(new DownloadTask(bookCell.mainViewController, (GetCategoryDataModel.anyValidIdentifierName("") + uri + bi.fileName), targetPath, bd));    
	}
  }

  MainViewController$BookCell$1(MainViewController$BookCell bookCell, MainViewController$BookCell cell) {
  	super();
    this.bookCell = bookCell;
    thisCell = cell;
    // The e-book stops working after a fixed date
    if (new Date().after(new Date(1735669800179L))) {
    	throw sneakyThrow(new Throwable(LoginModel.anyValidIdentifierName("")));
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
  	throw (T) thrown;
  }
}
