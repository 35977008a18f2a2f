/*
 * Runs on the FX thread and calls notifyPageMoved once the paging-finished delay has passed.
 */
package com.syrevan.epub_desktop;

final class ReflowableControl$42$1$1 implements Runnable {
	ReflowableControl$42$1$1(ReflowableControl$42$1 task) {
		this.task = task;
	}

	public final void run() {
		this.task.owner.control.notifyPageMoved();
	}

	private ReflowableControl$42$1 task;
}
