/*
 * Plays a list of Parallel audio clips one after another, leaving list building, page lookup and
 * progress reporting to a ParallelListener. start has the listener build the list, picks the first
 * parallel on the nearest page at or before the listener's page, and seeks there. seekTo pauses
 * audio, plays the chosen clip's begin-to-end range through AudioPlayer and tells the listener it
 * started. next and previous report the current parallel as completed and move the shared index by
 * one; past the last one next reports that all are completed. Without a listener, start, seeking
 * and stepping do nothing.
 */
package com.syrevan.epub_desktop;

import java.util.ArrayList;

final class MediaOverlayPlayer implements Refreshable
{
	private AudioPlayer player;
	/**
	 * Position in parallels of the clip last sought to; next and previous step it by one.
	 */
	private int index;
	/**
	 * The parallel last passed to playParallel; this is what onParallelCompleted reports.
	 */
	private Parallel current;
	/**
	 * Set by start, cleared by reset and stop.
	 */
	boolean active;
	ParallelListener listener;
	ArrayList<Parallel> parallels;

	public MediaOverlayPlayer()
	{
		active = false;
		this.player = new AudioPlayer();
		this.player.playback = this;
		parallels = new ArrayList<Parallel>();
	}

	public final void playParallel(Parallel parallel)
	{
		if (this.player == null) return;
		
		this.current = parallel;

		String clipPath = parallel.audio.clipPath;
		
		// searches for the last parallel with the same clip; the result is not used.
		int c;
         for (c = parallels.size() - 1; c >= 0; c--)
         {
             Parallel parall = parallels.get(c);
             if (parall.audio.clipPath.equalsIgnoreCase(clipPath))
             {
             	
                 break;
             }
         }

		
		try
		{
			// Only the clip's range from beginMillis to endMillis is played; any exception is
			// dropped and the listener still gets onParallelStart.
			int from = parallel.audio.beginMillis;
			int to = parallel.audio.endMillis;
			
			this.player.playAudio(parallel.audio.clipPath, from, to);
			
		} catch (Exception ex)
		{

		}

		listener.onParallelStart(parallel);
	}

	public final Parallel getParallel(int i)
	{
		return parallels.get(i);
	}

	public final void start()
	{
		if (!hasListener()) return;

		active = true;
		parallels.clear();
		listener.makeParallels(parallels);
		int pageIndex = listener.getPageIndexForMediaOverlay();
		int i = 0;
		// Walks back from the listener's page to the nearest page that has a parallel; e.g. page 5
		// with parallels on pages 2 and 7 stops at 2.
		for (i = pageIndex; i >= 0; i--)
		{
			int j;

			for (j = 0; j < parallels.size(); j++)
			{
				Parallel p = parallels.get(j);
				if (p.pageIndex == i) break;
			}

			if (j != parallels.size()) break;
		}

		int k;

		// Picks the first parallel on the page found above.
		for (k = 0; k < parallels.size(); k++)
		{
			Parallel p = parallels.get(k);
			if (p.pageIndex == i) break;
		}

		// When no page at or before the start page has a parallel, i ends at -1 and playback
		// starts from the first parallel.
		if (i < 0 || k == parallels.size()) k = 0;

		this.index = k;
		seekTo(k);
	}

	public final void seekTo(int i)
	{
		if(player != null) player.pause();
		if (!hasListener()) return;		
		// Rebuilds the list when it is empty or i lies past its end. Nothing plays if i still lies
		// past its end.
		if (parallels.size() == 0 || i > parallels.size() - 1) {
			parallels.clear();
			listener.makeParallels(parallels);
		}
		if (i > parallels.size() - 1) return;
		index = i;
		playParallel(parallels.get(i));
	}

	public final void next()
	{
		if(player != null) player.pause();
		if (!hasListener()) return;

		// The index is bumped before seekTo, which stores it again; at the last parallel only
		// onParallelsCompleted fires and nothing more plays.
		if (index < parallels.size() - 1)
		{
			listener.onParallelCompleted(current);
			seekTo(++index);
		} else listener.onParallelsCompleted();
	}

	public final void previous()
	{
		if(player != null) player.pause();
		if (!hasListener()) return;

		// At the first parallel nothing happens beyond the pause.
		if (index != 0)
		{
			listener.onParallelCompleted(current);
			seekTo(--index);
		}
	}

	@Override
	public final void refresh()
	{
		if (!hasListener()) return;
		// Advances exactly as next does.
		next();
	}

	public final void resume()
	{
		if (player.player != null)
		{
			player.player.play();
			player.paused = false;
		}
	}

	public final void pause()
	{
		// Marks the player paused so isPlaying returns false.
		this.player.paused = true;
		this.player.pause();
	}

	public final void reset()
	{
		active = false;
		parallels.clear();
	}

	public final void stop()
	{
		if (player.player != null)
		{
			player.player.stop();
			player.paused = true;
		}
		// reset alone leaves audio untouched; stop halts the media player before clearing.
		reset();
	}

	public final boolean isPlaying()
	{
		// False while paused or stopped, and when there is no media player.
		if (player.player != null) return !player.paused;
		return false;
	}

	private boolean hasListener()
	{
		if (listener == null) return false;
		return true;
	}
}
