package com.syrevan.epub_desktop;

import javafx.scene.media.MediaPlayer;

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

}
