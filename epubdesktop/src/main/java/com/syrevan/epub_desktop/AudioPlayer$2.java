/*
 * Runnable that asks the given AudioPlayer's playback object to refresh when run.
 */
package com.syrevan.epub_desktop;

final class AudioPlayer$2
		implements Runnable {

	AudioPlayer$2(AudioPlayer audioplayer) {
		audioPlayer = audioplayer;
	}

	@Override
	public final void run() {
		audioPlayer.playback.refresh();
	}

	private AudioPlayer audioPlayer;

}
