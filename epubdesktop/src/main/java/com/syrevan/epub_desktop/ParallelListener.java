/*
 * Callbacks MediaOverlayPlayer uses to build its parallel list, find the starting page, and report
 * progress.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

interface ParallelListener
{
	void makeParallels(ArrayList<Parallel> parallels);

	int getPageIndexForMediaOverlay();

	void onParallelStart(Parallel parallel);

	void onParallelCompleted(Parallel parallel);

	void onParallelsCompleted();
}
