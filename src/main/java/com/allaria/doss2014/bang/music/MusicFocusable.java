package com.allaria.doss2014.bang.music;

/**
 * Callback target for audio focus changes; canDuck marks a loss that allows lowered volume.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    public void onGainedAudioFocus();

    /** Signals that audio focus was lost. */
    public void onLostAudioFocus(boolean canDuck);
}
