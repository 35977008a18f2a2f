/*
 * Timer task that, on the FX thread, goes to the page at the control's startPositionInBook and
 * then calls display with the label "start #2".
 */
package com.syrevan.epub_desktop;

import java.util.TimerTask;

import javafx.application.Platform;

final class ReflowableControl$30 extends TimerTask {
	ReflowableControl$30(ReflowableControl control) {
		this.control = control;
	}

	public final void run() {
		Platform.runLater(new Runnable() {
			public final void run() {
				control.gotoPageByPagePositionInBook(control.startPositionInBook);
				control.display("start #2");
			}
		});
	}

	private ReflowableControl control;
}
