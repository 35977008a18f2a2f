/*
 * Grid cell that renders one book through a view loaded once from an FXML resource and reused as
 * the cell is recycled. Each update hands the book to the view's controller, queues a cover
 * download when no cover file exists and no earlier cover download failed, and sets the download
 * state from the book's flag. Mouse presses reach the filter added when the view is built.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.BookInformation;
import com.galtano.vo.RegisterDataModel;
import com.galtano.vo.Result;

import java.util.Date;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.GridCell;

final class MainViewController$BookCell extends GridCell<BookInformation> {
	final MainViewController mainViewController;
    /**
     * Built by makeCell on the first non-empty update; later updates reuse it with the new book
     * instead of loading FXML again.
     */
    Parent root = null;
    BookCellController bookCellController = null;

    @Override
    protected void updateItem(BookInformation item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or null items clear text and graphic so a recycled cell shows nothing.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
        	try {
	            if (root == null) {
	                root = makeCell(item);
	            } else {
	                bookCellController.setBookInformation(item);
	            }
	            String coverPath;
	            
	            // A cover is fetched only when no file exists, its URL is not in failedDownloads
	            // and it is not empty; the cover delegate records failures there, so a failed
	            // cover is not queued again.
	            if (!mainViewController.coverExists(item) && mainViewController.failedDownloads.get(item.coverUrl) == null && !item.coverUrl.isEmpty()) {
					coverPath = mainViewController.getCoverPath(item);
					
	          		MainViewController$CoverDownloadDelegate cd = new MainViewController$CoverDownloadDelegate(mainViewController, this, item);
	          		// Covers go through coverExecutor, apart from bookExecutor, which carries book
	          		// files.
	          		mainViewController.coverExecutor.submit(new DownloadTask(mainViewController, (Result.anyValidIdentifierName("") + item.coverUrl), coverPath, cd));                                     
	          	}
	            
	            if (!item.isDownloaded) {
	    			bookCellController.setState(BookCellState.NotDownloaded);
	    		}
	    		else {
	    			bookCellController.setState(BookCellState.Downloaded);    		
	    		}
	            
	            bookCellController.update();
	            
	            setGraphic(root);
        	}
        	catch (Exception ex) {
        		
        	}
        }
    }

    /**
     * Returns null when the FXML cannot be loaded, after printing the stack trace.
     */
    private Parent makeCell(BookInformation item) {
        Parent p = null;
        
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(RegisterDataModel.anyValidIdentifierName("")));
			p = fxmlLoader.load();
            bookCellController = fxmlLoader.getController();
            bookCellController.setBookInformation(item);
            bookCellController.setMainViewController(mainViewController.getMainViewController());
            // As an event filter it sees presses before any handler inside the view.
            p.addEventFilter(MouseEvent.MOUSE_PRESSED, new MainViewController$BookCell$1(this, this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return p;
    }
    
    MainViewController$BookCell(MainViewController mainViewController) {
    	super();
        this.mainViewController = mainViewController;
        // The e-book stops working after a fixed date
        if (new Date().after(new Date(1735669800179L))) {
        	throw sneakyThrow(new Throwable(Result.anyValidIdentifierName("")));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    	throw (T) thrown;
    }
}
