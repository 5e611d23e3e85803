package com.allaria.doss2014.bang.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.allaria.doss2014.bang.MainApplication;

import java.io.IOException;
import java.util.List;
import java.util.Random;

/**
 * Plays the phone's own songs with MediaPlayer. The screens bind it for its state and send it the
 * actions below; every state change is broadcast as play_change.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MusicFocusable {

	private static final String TAG = "MusicService";

	public static final String ACTION_TOGGLE_PLAYBACK = "com.dossav.doss2014.music.bang.action.TOGGLE_PLAYBACK";
	public static final String ACTION_PLAY = "com.dossav.doss2014.music.bang.action.PLAY";
	public static final String ACTION_PAUSE = "com.dossav.doss2014.music.bang.action.PAUSE";
	public static final String ACTION_STOP = "com.dossav.doss2014.music.bang.action.STOP";
	public static final String ACTION_SKIP = "com.dossav.doss2014.music.bang.action.SKIP";
	public static final String ACTION_REWIND = "com.dossav.doss2014.music.bang.action.REWIND";
	public static final String ACTION_PLAY_PRESET = "com.dossav.doss2014.music.bang.action.PLAY_PRESET";

	public static final String PLAY_CHANGE = "com.dossav.asimom.music1.play_change";

	// volume while another app holds the focus with ducking
	private static final float DUCK_VOLUME = 0.1f;

	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	public enum PlayMode {
		PlayAll, RepeatAll, Shuffle, RepeatOne
	}

	public class LocalBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	private MediaPlayer mPlayer = null;
	private MusicRetriever mRetriever;
	private AudioManager mAudioManager;
	private State mState = State.Stopped;
	private PlayMode mPlayMode = PlayMode.PlayAll;
	private final Random mRandom = new Random();

	// list row of the loaded song, -1 while none is loaded
	private int mCurrent = -1;

	/**
	 * Static so screens can read them without binding; stopPlaying() empties them.
	 */
	private static String mSinger = "";
	private static String mSongname = "";

	private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
				onGainedAudioFocus();
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
				onLostAudioFocus(true);
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
					|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				onLostAudioFocus(false);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mRetriever = new MusicRetriever((MainApplication) getApplication());
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
			if (mState == State.Playing)
				pause();
			else
				play();
		} else if (ACTION_PLAY.equals(action)) {
			play();
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stopPlaying();
			stopSelf();
		} else if (ACTION_SKIP.equals(action)) {
			// Marked as from the user, so RepeatOne moves on instead of repeating.
			playSong(nextIndex(true));
		} else if (ACTION_REWIND.equals(action)) {
			playSong(previousIndex());
		} else if (ACTION_PLAY_PRESET.equals(action)) {
			// A missing EXTRA_ID gives -1, which stops playing.
			playSong(intent.getIntExtra("EXTRA_ID", -1));
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stopPlaying();
		super.onDestroy();
	}

	/** The library's songs, read afresh; the player's list from then on. */
	public List<MusicRetriever.Item> getList() {
		// Rows may shift on a reread, while mCurrent keeps its row number.
		mRetriever.prepare();
		return mRetriever.getItems();
	}

	/** The list the player holds, read from the library while it is empty. */
	private List<MusicRetriever.Item> items() {
		// The library is read once, on the first use with an empty list.
		if (mRetriever.getItems().isEmpty())
			mRetriever.prepare();
		return mRetriever.getItems();
	}

	public State getState() {
		return mState;
	}

	public boolean isPlaying() {
		return mState == State.Playing;
	}

	public PlayMode getPlayMode() {
		return mPlayMode;
	}

	public void SetPlayMode(PlayMode mode) {
		mPlayMode = mode;
	}

	public static String getSinger() {
		return mSinger;
	}

	public static String getSongname() {
		return mSongname;
	}

	public String getMusicPath() {
		if (mCurrent < 0 || mCurrent >= items().size())
			return "";
		return items().get(mCurrent).getPath();
	}

	public int getDuration() {
		// Only a prepared player has a duration; Stopped and Preparing give 0.
		if (mState == State.Playing || mState == State.Paused)
			return mPlayer.getDuration();
		return 0;
	}

	public int getPosition() {
		if (mState == State.Playing || mState == State.Paused)
			return mPlayer.getCurrentPosition();
		return 0;
	}

	public void setPosition(int msec) {
		if (mState == State.Playing || mState == State.Paused)
			mPlayer.seekTo(msec);
	}

	/**
	 * Resumes a paused song, or starts the loaded song (the first one when none is) from its
	 * beginning.
	 */
	private void play() {
		if (mState == State.Paused) {
			// Focus is asked for again because a pause may follow a loss of it.
			requestFocus();
			mPlayer.start();
			setState(State.Playing);
		} else if (mState == State.Stopped) {
			// Preparing and Playing are left as they are.
			playSong(mCurrent < 0 ? 0 : mCurrent);
		}
	}

	private void pause() {
		if (mState == State.Playing) {
			mPlayer.pause();
			setState(State.Paused);
		}
	}

	public void stopPlaying() {
		if (mPlayer != null) {
			// Released rather than reset, so the next song makes a new player.
			mPlayer.release();
			mPlayer = null;
		}
		mCurrent = -1;
		mSinger = "";
		mSongname = "";
		mAudioManager.abandonAudioFocus(mFocusListener);
		// told even when nothing played, so that a screen that showed a play shows the stop
		setState(State.Stopped);
	}

	/**
	 * Loads and starts the song at row index; an index outside the list stops playing.
	 */
	private void playSong(int index) {
		List<MusicRetriever.Item> items = items();
		if (index < 0 || index >= items.size()) {
			stopPlaying();
			return;
		}
		MusicRetriever.Item item = items.get(index);
		// Listeners are set once, when the player is made; a reused player is only reset.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
		} else {
			mPlayer.reset();
		}
		// Set before preparing, so screens reading during Preparing see the new song.
		mCurrent = index;
		mSinger = item.getArtist();
		mSongname = item.getTitle();
		try {
			mPlayer.setDataSource(getApplicationContext(), item.getURI());
		} catch (IOException e) {
			Log.e(TAG, "cannot play " + item.getURI(), e);
			stopPlaying();
			return;
		}
		setState(State.Preparing);
		// onPrepared() starts the song; until then the state stays Preparing.
		mPlayer.prepareAsync();
	}

	/**
	 * The row after the current one by the play mode: Shuffle picks at random, RepeatOne keeps the
	 * song when it ended by itself, RepeatAll wraps, PlayAll gives -1 (stop) after the last.
	 */
	int nextIndex(boolean fromUser) {
		int size = items().size();
		if (size == 0)
			return -1;
		if (mPlayMode == PlayMode.Shuffle)
			return mRandom.nextInt(size);
		if (mPlayMode == PlayMode.RepeatOne && !fromUser)
			return mCurrent;
		// With 5 songs and the last playing, PlayAll gives -1 and RepeatAll gives 0; with none
		// loaded (-1) both give 0.
		if (mPlayMode == PlayMode.PlayAll && mCurrent + 1 >= size)
			return -1;
		return (mCurrent + 1) % size;
	}

	/**
	 * The row before the current one: Shuffle picks at random, PlayAll stays on the first song,
	 * the repeat modes wrap to the last.
	 */
	int previousIndex() {
		int size = items().size();
		if (size == 0)
			return -1;
		if (mPlayMode == PlayMode.Shuffle)
			return mRandom.nextInt(size);
		// Also taken when no song is loaded: PlayAll gives row 0, the repeat modes the last row.
		if (mCurrent <= 0)
			return mPlayMode == PlayMode.PlayAll ? 0 : size - 1;
		return mCurrent - 1;
	}

	private void requestFocus() {
		mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	private void setState(State state) {
		mState = state;
		// The broadcast carries no data; receivers read the state from the bound service.
		sendBroadcast(new Intent(PLAY_CHANGE));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		requestFocus();
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the end of the list in PlayAll the index is -1, which stops playing.
		playSong(nextIndex(false));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
		stopPlaying();
		// Returning true marks the error handled, so onCompletion does not follow it.
		return true;
	}

	@Override
	public void onGainedAudioFocus() {
		if (mPlayer != null)
			mPlayer.setVolume(1.0f, 1.0f);
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		if (canDuck) {
			if (mPlayer != null)
				mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
		} else {
			// A later gain of focus restores the volume but does not resume.
			pause();
		}
	}
}
