package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class ReflowableControl$32 extends TimerTask {
	ReflowableControl$32(ReflowableControl control) {
		this.thisc = control;
	}

	public final void run() {
		Platform.runLater(new Runnable() {
			public final void run() {
				// The count is stored first, so it is already set when searchInChapter runs.
				thisc.searchChapterCount = thisc.fetchTotalPageCount();
				thisc.searchInChapter();
				thisc.searchNextChapter();
			}
		});
	}

	private ReflowableControl thisc;
}
