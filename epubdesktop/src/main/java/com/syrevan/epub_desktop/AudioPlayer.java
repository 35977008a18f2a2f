package com.syrevan.epub_desktop;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

final class AudioPlayer {


    MediaPlayer player;
    public boolean paused=false;
    Refreshable playback;


    /**
     * Does nothing, and leaves paused unchanged, when no player is set.
     */
    public final void pause() {
        if (player != null) {
            player.pause();
            paused = true;
        }
    }

    /**
     * Plays url from fromMs to toMs; at the clip's end the playback is refreshed, which moves the
     * overlay on to the next parallel.
     */
    public final void playAudio(String url, int fromMs, int toMs) {
        if (player != null) {
            player.dispose();
        }
        player = new MediaPlayer(new Media(url));
        player.setStartTime(Duration.millis(fromMs));
        player.setStopTime(Duration.millis(toMs));
        player.setOnEndOfMedia(new Runnable() {
            @Override
            public final void run() {
                playback.refresh();
            }
        });
        paused = false;
        player.play();
    }

}
