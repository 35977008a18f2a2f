/*
 * Runs on the FX thread to finish a chapter load: it calls onChapterLoadFinished first, then
 * clears isChapterLoading.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$36$1$1 implements Runnable {
	ReflowableControl$36$1$1(ReflowableControl$36$1 task) {
		this.task = task;
	}

	public final void run() {
		this.task.owner.control.onChapterLoadFinished();
		this.task.owner.control.isChapterLoading = false;
	}

	private ReflowableControl$36$1 task;
}
