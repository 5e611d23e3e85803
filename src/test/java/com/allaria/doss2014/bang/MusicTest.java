/*
 * Checks music played from the phone through the music screens, the song list, the media library
 * queries and MusicService itself. Songs are added to the harness's library, then driven by
 * clicks, drags, media-button broadcasts or intents sent straight to the service. The tests check
 * the service's state, current path, position and play mode, plus the texts, icons and preferences
 * the screens show. The last group starts the service only through intents, to pin down its rules
 * at the ends of the list and at the end of a song.
 */
package com.allaria.doss2014.bang;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allaria.doss2014.bang.music.MusicInfoController;
import com.allaria.doss2014.bang.music.MusicService;
import com.allaria.doss2014.bang.myutils.myMusicView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Music from the phone: the music screens, the song list and the player. */
public class MusicTest extends AppTest {

	/**
	 * Looked up anew on each call rather than kept in a field.
	 */
	private MusicService music() {
		return host.service(MusicService.class);
	}

	/** Three songs, listed by title: 后来, 晴天, 童话. */
	private void addThreeSongs() {
		// The last argument is the length in seconds: 341 is shown as 05:41, and each song's file
		// is named after its title, which the playing check relies on.
		host.addSong("后来", "刘若英", "我等你", 341);
		host.addSong("晴天", "周杰伦", "叶惠美", 269);
		host.addSong("童话", "光良", "童话", 245);
	}

	private boolean playing(String title) {
		// True once, within three seconds, the service is playing and its path ends in /title.mp3.
		return host.waitFor(() -> music().isPlaying() && music().getMusicPath().endsWith("/" + title + ".mp3"), 3000);
	}

	private void send(String action, int id) {
		// Builds an explicit intent in the app's music action namespace, carrying EXTRA_ID, and
		// starts the service directly without any screen; settle lets the service act before the
		// caller checks.
		Intent intent = new Intent("com.dossav.doss2014.music.bang.action." + action).setPackage(host.app.getPackageName());
		intent.putExtra("EXTRA_ID", id);
		host.app.startService(intent);
		host.settle();
	}

	private int drawable(View view) {
		// Gives the resource id the ImageView's drawable was made from, so icons can be compared
		// with R.drawable values.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playButtonPlaysAndPausesAndTheKeysChangeSong() {
		addThreeSongs();
		host.start(com.allaria.doss2014.bang.music.MusicMainActivity.class);
		host.click("play_button");
		assertTrue(playing("后来"));
		host.pass(1200);
		// After a second the screen shows artist--title and the length 05:41 (341 s), and the
		// artist--title line is gone again once paused.
		assertTrue(host.texts().contains("刘若英--后来"));
		assertTrue(host.texts().contains("05:41"));
		host.click("next_button");
		assertTrue(playing("晴天"));
		host.click("prev_button");
		assertTrue(playing("后来"));
		host.click("play_button");
		assertTrue(host.waitFor(() -> music().getState() == MusicService.State.Paused, 3000));
		assertFalse(host.texts().contains("刘若英--后来"));
	}

	@Test
	public void closingTheMusicScreenLetsGoOfThePlayer() {
		host.start(com.allaria.doss2014.bang.music.MusicMainActivity.class);
		// The music screen holds exactly one service binding while open, and back must release it.
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void playWithAnEmptyLibraryLiftsTheArmAgain() {
		host.start(com.allaria.doss2014.bang.music.MusicMainActivity.class);
		host.click("play_button");
		host.pass(2000);
		// With no songs nothing can play, so the turntable arm's angle must come back to 0 within
		// two seconds.
		assertEquals(0f, ((myMusicView) host.find("musicView")).getDegrees(), 0.01f);
	}

	@Test
	public void turntableArmAndSeekBarPlayAndSeek() {
		addThreeSongs();
		host.start(com.allaria.doss2014.bang.music.MusicMainActivity.class);
		// the arm at rest is taken at its right end and laid on the record at the left
		float[] from = designPoint(host.find("musicView"), 480, 603, 232, 497);
		// designPoint maps a point of the view's 480x603 design to screen coordinates, so the drag
		// stays on the arm at any laid-out size.
		float[] to = designPoint(host.find("musicView"), 480, 603, 82, 497);
		host.drag(from[0], from[1], to[0], to[1]);
		assertTrue(playing("后来"));
		SeekBar bar = (SeekBar) host.find("playing_seekBar");
		// Tapping the middle of the bar lands near 170 s of the 341 s first song, well past the
		// 100000 ms checked.
		tap(bar, 0.5f, 0.5f);
		assertTrue(music().getPosition() > 100000);
	}

	@Test
	public void songListShowsTheLongSongsAndPlaysTheTappedOne() {
		addThreeSongs();
		// A 90-second song is added to show that short songs are left out: the list holds only the
		// three longer ones.
		host.addSong("短歌", "某人", "短", 90);
		host.start(com.allaria.doss2014.bang.music.MusicMainActivity.class);
		host.click("tf_main_playlist_button");
		assertEquals("Music_ListActivity", host.screen());
		assertEquals(3, ((android.widget.ListView) host.find("list_localsong_all")).getAdapter().getCount());
		// Row 1 is 晴天 in title order; tapping it plays that song and returns to the music screen.
		host.row("list_localsong_all", 1);
		assertTrue(playing("晴天"));
		assertEquals("MusicMainActivity", host.screen());
	}

	@Test
	public void songListReadsTheLibraryEachTimeItOpens() {
		host.addSong("Rain", "Eve", "Storm", 150);
		host.start(com.allaria.doss2014.bang.music.MusicMainActivity.class);
		host.click("tf_main_playlist_button");
		assertEquals(1, ((android.widget.ListView) host.find("list_localsong_all")).getAdapter().getCount());
		host.key(KeyEvent.KEYCODE_BACK);
		host.addSong("Sun", "Fay", "Sky", 170);
		host.click("tf_main_playlist_button");
		// A count of 2 proves that reopening queries the library again instead of keeping the
		// first result.
		assertEquals(2, ((android.widget.ListView) host.find("list_localsong_all")).getAdapter().getCount());
	}

	@Test
	public void playModeKeysSetTheModeAndTheirIcons() {
		addThreeSongs();
		host.start(com.allaria.doss2014.bang.music.MusicMainActivity.class);
		// Turning shuffle on turns play-all's icon off. Pressing the repeat key goes to RepeatAll
		// and then to RepeatOne, changing its own icon each time, and play-all sets PlayAll.
		host.click("music_shufflie");
		assertEquals(MusicService.PlayMode.Shuffle, music().getPlayMode());
		assertEquals(R.drawable.music_shuffle_on, drawable(host.find("music_shufflie")));
		assertEquals(R.drawable.music_play_all_off, drawable(host.find("music_play_all")));
		host.click("music_repeat_all");
		assertEquals(MusicService.PlayMode.RepeatAll, music().getPlayMode());
		assertEquals(R.drawable.music_repeat_all_on, drawable(host.find("music_repeat_all")));
		host.click("music_repeat_all");
		assertEquals(MusicService.PlayMode.RepeatOne, music().getPlayMode());
		assertEquals(R.drawable.repeat_one_on, drawable(host.find("music_repeat_all")));
		host.click("music_play_all");
		assertEquals(MusicService.PlayMode.PlayAll, music().getPlayMode());
		assertEquals(R.drawable.music_play_all_on, drawable(host.find("music_play_all")));
	}

	@Test
	public void volumeFromTheScreenReachesTheSpeakerAndItsReportMovesTheBar() {
		linkedHome();
		homeKey(0);
		// The up key sends volume 1, so the app's volume was 0. After the speaker reports 6 the
		// turntable bar shows 6, and the down key then sends 5, one below the reported value.
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(speakerGot("volume 1"));
		myMusicView turntable = (myMusicView) host.find("musicView");
		host.speaker.pressVolume(6);
		assertTrue(host.waitFor(() -> turntable.getProgress() == 6, 3000));
		host.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(speakerGot("volume 5"));
	}

	@Test
	public void headsetButtonsDriveThePlayer() {
		addThreeSongs();
		host.start(com.allaria.doss2014.bang.music.MusicMainActivity.class);
		// PLAY starts the first song, NEXT and PREVIOUS move through the list, and HEADSETHOOK and
		// PLAY_PAUSE toggle between pause and play.
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(playing("后来"));
		mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertTrue(playing("晴天"));
		mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertTrue(playing("后来"));
		mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(host.waitFor(() -> music().getState() == MusicService.State.Paused, 3000));
		mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(playing("后来"));
		// Audio becoming noisy pauses rather than stops, and STOP then stops.
		host.app.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		host.settle();
		assertEquals(MusicService.State.Paused, music().getState());
		mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(MusicService.State.Stopped, music().getState());
	}

	/**
	 * Broadcasts ACTION_MEDIA_BUTTON twice, with a down and then an up KeyEvent for the same code,
	 * as a real button does, then lets the receivers run.
	 */
	private void mediaButton(int keyCode) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		host.app.sendBroadcast(intent);
		intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		host.app.sendBroadcast(intent);
		host.settle();
	}

	@Test
	public void withoutSdCardNothingPlaysAndEjectingItStopsPlayback() {
		addThreeSongs();
		host.start(com.allaria.doss2014.bang.music.MusicMainActivity.class);
		// With storage removed, a play press only shows the no-SD-card toast; after remounting
		// play works, and an eject broadcast for the card stops the player.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.click("play_button");
		host.pass(1000);
		assertEquals(host.app.getString(R.string.nosdcard), host.toast());
		assertFalse(music().isPlaying());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.click("play_button");
		assertTrue(playing("后来"));
		host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		host.settle();
		assertEquals(MusicService.State.Stopped, music().getState());
	}

	@Test
	public void secondMusicScreenStoresAndShowsTheChosenBackground() {
		host.start(MuicMainActivity1.class);
		// The settings button opens play_setting, and grid cell 2 stores 2 under play_background
		// and sets the layout to background_image_3, so cell indexes start at 0 while the image
		// names start at 1.
		host.click("tf_play_setting_button");
		assertEquals("play_setting", host.screen());
		host.row("background_grid", 2);
		assertEquals("MuicMainActivity1", host.screen());
		assertEquals(2, host.app.getSharedPreferences("setting", 0).getInt("play_background", -1));
		View layout = host.find("TFmainLinearLayout");
		assertEquals(R.drawable.background_image_3, shadowOf(layout.getBackground()).getCreatedFromResId());
	}

	@Test
	public void secondMusicScreenRefreshesAfterAPlainTouchOfTheBar() {
		addThreeSongs();
		host.start(MuicMainActivity1.class);
		host.click("play_button");
		assertTrue(playing("后来"));
		TextView progress = (TextView) host.find("playing_progress");
		SeekBar bar = (SeekBar) host.find("playing_seekBar");
		// The bar's listener is called directly to imitate a touch that starts and stops with no
		// movement. The progress text must keep updating afterwards, so it changes within the next
		// 1.5 s.
		SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
		finger.onStartTrackingTouch(bar);
		host.pass(500);
		finger.onStopTrackingTouch(bar);
		host.pass(300);
		String shown = progress.getText().toString();
		host.pass(1500);
		assertFalse(shown.equals(progress.getText().toString()));
	}

	@Test
	public void secondMusicScreenWithoutItsPlayerShowsStopped() {
		host.start(MuicMainActivity1.class);
		// Reports the player service as disconnected before the play-change broadcast arrives; the
		// screen must then show the stopped play icon.
		shadowOf(host.app).getBoundServiceConnections().get(0)
				.onServiceDisconnected(new ComponentName(host.app, MusicService.class));
		host.app.sendBroadcast(new Intent("com.dossav.asimom.music1.play_change"));
		host.settle();
		assertEquals(R.drawable.play_ico1, drawable(host.find("play_button")));
	}

	@Test
	public void mediaLibraryCalls() {
		addThreeSongs();
		host.addSong("短歌", "周杰伦", "短", 90);
		host.addSong("稻香", "周杰伦", "魔杰座", 223);
		MusicInfoController library = MusicInfoController.getInstance(app());
		// Five songs are added but the 90-second one never shows up. That gives 4 in all, 2 for
		// the artist shared by three songs, 3 artist groups whose count(*) values sum to 4, and 4
		// in the /sdcard/Music/ folder.
		assertEquals(4, count(library.getAllSongs()));
		assertEquals(2, count(library.getAllSongsByArtist("周杰伦")));
		Cursor grouped = library.getAllSongsSortByArtist();
		assertEquals(3, grouped.getCount());
		int songs = 0;
		while (grouped.moveToNext())
			songs += grouped.getInt(grouped.getColumnIndex("count(*)"));
		assertEquals(4, songs);
		assertEquals(1, count(library.getSingleSongByURL("/sdcard/Music/后来.mp3")));
		assertEquals(4, count(library.getAllSongFolder("/sdcard/Music/")));
		// For a path matching one song, both the update and the delete are expected to return 1;
		// the new title reads back, and after the delete 3 songs remain.
		assertEquals(1, library.updateSongInfo("/sdcard/Music/童话.mp3", "童话.mp3", "童话2", "光良", "童话"));
		Cursor song = library.getSingleSongByURL("/sdcard/Music/童话.mp3");
		song.moveToFirst();
		assertEquals("童话2", song.getString(song.getColumnIndex("title")));
		assertEquals(1, library.deleteByURL("/sdcard/Music/后来.mp3"));
		assertEquals(3, count(library.getAllSongs()));
	}

	/**
	 * Reads the row count, then closes the cursor so no query is left open.
	 */
	private static int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	// ---- the rules MusicService plays by ----

	@Test
	public void skipAtTheLastSongFollowsThePlayMode() {
		addThreeSongs();
		send("PLAY_PRESET", 2);
		assertTrue(playing("童话"));
		// In the starting play mode, skipping past the last song stops. RepeatAll wraps to the
		// first song, and an explicit skip in RepeatOne also moves on to the first song rather
		// than replaying. In Shuffle some song plays.
		send("SKIP", 0);
		assertEquals(MusicService.State.Stopped, music().getState());
		music().SetPlayMode(MusicService.PlayMode.RepeatAll);
		send("PLAY_PRESET", 2);
		send("SKIP", 0);
		assertTrue(playing("后来"));
		music().SetPlayMode(MusicService.PlayMode.RepeatOne);
		send("PLAY_PRESET", 2);
		send("SKIP", 0);
		assertTrue(playing("后来"));
		music().SetPlayMode(MusicService.PlayMode.Shuffle);
		send("SKIP", 0);
		assertTrue(host.waitFor(music()::isPlaying, 3000));
	}

	@Test
	public void rewindAtTheFirstSongFollowsThePlayMode() {
		addThreeSongs();
		send("PLAY_PRESET", 0);
		// Rewinding at the first song replays it in the starting mode; in RepeatAll it wraps to
		// the last song, 童话, and a second rewind steps back to 晴天.
		send("REWIND", 0);
		assertTrue(playing("后来"));
		music().SetPlayMode(MusicService.PlayMode.RepeatAll);
		send("REWIND", 0);
		assertTrue(playing("童话"));
		send("REWIND", 0);
		assertTrue(playing("晴天"));
	}

	@Test
	public void endOfSongRepeatsInRepeatOneAndStopsAfterTheLastInPlayAll() {
		addThreeSongs();
		music().SetPlayMode(MusicService.PlayMode.RepeatOne);
		send("PLAY_PRESET", 1);
		assertTrue(playing("晴天"));
		// Jumping to 268.5 s of the 269 s song lets it end within the pass, and RepeatOne restarts
		// it near 0. In PlayAll the end of the last song stops the player and clears its path.
		music().setPosition(268500);
		host.pass(1000);
		assertTrue(playing("晴天"));
		assertTrue(music().getPosition() < 5000);
		music().SetPlayMode(MusicService.PlayMode.PlayAll);
		send("PLAY_PRESET", 2);
		assertTrue(playing("童话"));
		music().setPosition(244500);
		assertTrue(host.waitFor(() -> music().getState() == MusicService.State.Stopped, 3000));
		assertEquals("", music().getMusicPath());
	}

	@Test
	public void losingAudioFocusPausesAndDuckingLowersTheVolume() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Keeps each MediaPlayer's shadow as it is created, so the first player's volume can be
		// read.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		addThreeSongs();
		send("PLAY", 0);
		assertTrue(playing("后来"));
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// The listener of the last focus request is called directly. A duckable loss lowers the
		// volume to 0.1 while play goes on, a gain restores 1, and a transient loss pauses.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, players.get(0).getLeftVolume(), 0.001f);
		assertTrue(music().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, players.get(0).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(MusicService.State.Paused, music().getState());
	}

	@Test
	public void emptyLibraryPlaysNothing() {
		// With no songs, none of the three actions finds a track: the state stays Stopped, and the
		// path and the list stay empty.
		send("PLAY", 0);
		send("SKIP", 0);
		send("REWIND", 0);
		assertEquals(MusicService.State.Stopped, music().getState());
		assertEquals("", music().getMusicPath());
		assertTrue(music().getList().isEmpty());
	}
}
