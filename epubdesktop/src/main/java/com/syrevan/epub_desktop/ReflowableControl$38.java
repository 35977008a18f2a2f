package com.syrevan.epub_desktop;

final class ReflowableControl$38 implements Runnable {
	ReflowableControl$38(ReflowableControl control, int page) {
		this.control = control;
		this.page = page;
	}

	/**
	 * Calls gotoPageIndexInChapter with the page number captured at construction.
	 */
	public final void run() {
		this.control.gotoPageIndexInChapter(this.page);
	}

	private ReflowableControl control;
	private int page;
}
