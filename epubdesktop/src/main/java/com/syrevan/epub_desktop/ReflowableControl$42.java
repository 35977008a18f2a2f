package com.syrevan.epub_desktop;

import java.util.Timer;

final class ReflowableControl$42 implements Runnable {
	ReflowableControl$42(ReflowableControl control) {
		this.control = control;
	}

	public final void run() {
		// Does nothing unless paging is active. Without a listener the flags still reset, but
		// cachePageIndexInBook is skipped and no page move is notified.
		if (this.control.isPaging) {
			if (this.control.pagingListener != null) {
				this.control.cachePageIndexInBook();
				this.control.pagingListener.onPagingFinished(this.control.bookCode, this.control.pagedCount, this.control.chaptersToPage.size());
				(new Timer(true)).schedule(new ReflowableControl$42$1(this), 300L);
			}

			this.control.isPaging = false;
			this.control.isWaitingForPaging = false;
		}

	}

	ReflowableControl control;
}
