package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class ReflowableControl$32 extends TimerTask {
	ReflowableControl$32(ReflowableControl control) {
		this.control = control;
	}

	public final void run() {
		Platform.runLater(new Runnable() {
			public final void run() {
				// The count is stored first, so it is already set when searchInChapter runs.
				control.searchChapterCount = control.fetchTotalPageCount();
				control.searchInChapter();
				control.searchNextChapter();
			}
		});
	}

	private ReflowableControl control;
}
