package com.allaria.doss2014.bang.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Turns noisy-audio and media-button broadcasts into action intents for the playback service; the
 * action strings must match what that service handles.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Sent when audio is about to move to the speaker, for example when headphones are
        // unplugged, so playback pauses.
        if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // send an intent to the playback service telling it to pause the audio
            ctx.startService(new Intent("com.dossav.doss2014.music.bang.action.PAUSE").setPackage(ctx.getPackageName()));
            return;
        }else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
        	KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        	
        	// One press delivers both a down and an up event; acting only on down handles each
        	// press once.
        	if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
        		return;
        	
                Log.w("mainactivity", "MusicIntentReceiver:"+keyEvent.getKeyCode());
                
        	// Keys not listed here are ignored.
        	switch (keyEvent.getKeyCode()) {
        	// A single-button headset hook toggles playback, the same as play/pause.
        	case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // send an intent to the playback service telling it to toggle playback
                ctx.startService(new Intent("com.dossav.doss2014.music.bang.action.TOGGLE_PLAYBACK").setPackage(ctx.getPackageName()));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // send an intent to the playback service telling it to start playback
                ctx.startService(new Intent("com.dossav.doss2014.music.bang.action.PLAY").setPackage(ctx.getPackageName()));
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // send an intent to the playback service telling it to stop playback
                ctx.startService(new Intent("com.dossav.doss2014.music.bang.action.STOP").setPackage(ctx.getPackageName()));
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // send an intent to the playback service telling it to pause playback
                ctx.startService(new Intent("com.dossav.doss2014.music.bang.action.PAUSE").setPackage(ctx.getPackageName()));
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // send an intent to the playback service telling it to go to the previous place
                // in the playlist
                ctx.startService(new Intent("com.dossav.doss2014.music.bang.action.REWIND").setPackage(ctx.getPackageName()));
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                ctx.startService(new Intent("com.dossav.doss2014.music.bang.action.SKIP").setPackage(ctx.getPackageName()));
                break;            	
        	}
        }
    }

}
