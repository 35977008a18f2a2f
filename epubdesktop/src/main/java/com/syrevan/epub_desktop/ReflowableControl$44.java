/*
 * Runnable that runs a movePage script in the active web view with the captured page index; for
 * example, index 3 builds "movePage(3);".
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$44 implements Runnable {
	ReflowableControl$44(ReflowableControl control, int pageIndex) {
		this.control = control;
		this.pageIndex = pageIndex;
	}

	public final void run() {
		String script = "movePage(" + this.pageIndex + ");";
		ReflowableControl.runScript(this.control.activeWebView, script);
	}

	private ReflowableControl control;
	private int pageIndex;
}
