/*
 * Controls one book cell loaded from FXML. The grid sets the book and its MainViewController, then
 * update fills in the title and cover, while setState and updateProgress show the download state.
 * Constructing a cell throws once the current time is past a fixed instant, rethrowing a Throwable
 * unchecked through sneakyThrow.
 */
package com.galtano.main.controller;

import com.syrevan.epub_desktop.BookInformation;
import com.galtano.vo.Result;

import java.io.File;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * The controller of one book in the grid (MainViewController$BookCell): cover, title and download state.
 */
public final class BookCellController {

	@FXML
	ImageView coverImageView;

	@FXML
	Label titleLabel;

	@FXML
	ProgressBar progressBar;

	BookInformation bookInformation;
	MainViewController mainViewController;
	/**
	 * Starts as NotDownloaded; setState is the only writer in this class, and it updates the view
	 * at the same time.
	 */
	BookCellState state = BookCellState.NotDownloaded;

	public BookCellController() {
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
			throw sneakyThrow(th);
		}
	}

	public void setBookInformation(BookInformation bookInformation) {
		this.bookInformation = bookInformation;
	}

	public void setMainViewController(MainViewController mainViewController) {
		this.mainViewController = mainViewController;
	}

	/**
	 * a book not downloaded shows faded, one being downloaded shows its progress.
	 * @param state
	 */
	public void setState(BookCellState state) {
		this.state = state;
		progressBar.setVisible(state == BookCellState.BeingDownloaded);
		coverImageView.setOpacity(state == BookCellState.Downloaded ? 1.0 : 0.5);
	}

	public void updateProgress(float progress) {
		// ProgressBar takes a fraction, so 0.25 shows a quarter filled.
		progressBar.setProgress(progress);
	}

	/**
	 * shows the title and the cover of the book.
	 */
	public void update() {
		titleLabel.setText(bookInformation.title);
		// update needs both setters to have been called first; a null book or controller throws
		// NullPointerException here.
		if (mainViewController.coverExists(bookInformation)) {
			// With the true flag the cover loads in the background, so the cell shows before the
			// image is decoded.
			coverImageView.setImage(new Image(new File(mainViewController.getCoverPath(bookInformation)).toURI().toString(), true));
		} else {
			coverImageView.setImage(null);
		}
	}

	// rethrows a checked Throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the Throwable is thrown unchanged; the RuntimeException
		// return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
