package com.syrevan.epub_desktop;

import java.util.Timer;

final class ReflowableControl$42 implements Runnable {
	ReflowableControl$42(ReflowableControl control) {
		this.thisc = control;
	}

	public final void run() {
		// Does nothing unless paging is active. Without a listener the flags still reset, but
		// cachePageIndexInBook is skipped and no page move is notified.
		if (this.thisc.isPaging) {
			if (this.thisc.pagingListener != null) {
				this.thisc.cachePageIndexInBook();
				this.thisc.pagingListener.onPagingFinished(this.thisc.bookCode, this.thisc.pagedCount, this.thisc.chaptersToPage.size());
				(new Timer(true)).schedule(new ReflowableControl$42$1(this), 300L);
			}

			this.thisc.isPaging = false;
			this.thisc.isWaitingForPaging = false;
		}

	}

	ReflowableControl thisc;
}
