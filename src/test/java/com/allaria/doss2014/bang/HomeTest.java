/*
 * Drives the app through the inherited host harness, which starts screens, touches, presses keys,
 * lets time pass and answers system prompts. The tests cover starting with Bluetooth on, off or
 * absent, linking to a simulated speaker that records each command it receives, the keys of both
 * home screens, the key images, leaving home and the sleep timer. Each test then checks the
 * current screen name, the running services, the speaker's recorded commands or the state the
 * application object holds.
 */
package com.allaria.doss2014.bang;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.allaria.doss2014.bang.host.Host;
import com.allaria.doss2014.bang.music.MusicService;
import com.allaria.doss2014.bang.myutils.MyMainView;
import com.allaria.doss2014.bang.myutils.MyTFMainView;
import com.allaria.doss2014.bang.myutils.RadioMainView;
import com.allaria.doss2014.bang.myutils.XuanfengMainView;
import com.allaria.doss2014.bang.myutils.myMusicView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screens, the speaker link and the sleep timer. */
public class HomeTest extends AppTest {

	@Test
	public void startWithBluetoothOnRunsMainServiceAtFullVolume() {
		host.start(MainActivity.class);
		assertNotNull(host.service(MainService.class));
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// Starting home must raise the music stream to its maximum, so current and maximum volume
		// are equal.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void startWithBluetoothOffAsksFirst() {
		// A Host built with false starts with Bluetooth off, so MainActivity first asks to enable
		// it and MainService must not run yet.
		host = new Host(false);
		host.start(MainActivity.class);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.screen());
		assertNull(host.service(MainService.class));
		// Accepting the request brings back MainActivity, and only then does MainService start.
		host.answer(true);
		assertEquals("MainActivity", host.screen());
		assertNotNull(host.service(MainService.class));
	}

	@Test
	public void refusingBluetoothLeavesMainServiceUnstarted() {
		host = new Host(false);
		host.start(MainActivity.class);
		// Refusing leaves MainService unstarted.
		host.answer(false);
		assertNull(host.service(MainService.class));
	}

	@Test
	public void withoutBluetoothBothHomeScreensOpenAndMainServiceStaysStopped() {
		// A null adapter stands for a device with no Bluetooth at all: both home screens still
		// open, but MainService is never started.
		app().setmAdapter(null);
		host.start(MainActivity.class);
		assertEquals("MainActivity", host.screen());
		host.start(MainActivity2.class);
		assertEquals("MainActivity2", host.screen());
		assertNull(host.service(MainService.class));
	}

	@Test
	public void speakerLinkAnswersTheGreetingAndReadsTheSpeaker() {
		// The speaker's raw values are translated by the app: mode 3 reads as the TF mode, eq 6 as
		// 2 and play mode 7 as shuffle, while volume 11 comes through unchanged.
		host.speaker.mode = 3;
		host.speaker.volume = 11;
		host.speaker.eq = 6;
		host.speaker.playMode = 7;
		host.speaker.songs.add("月光");
		host.speaker.playing = true;
		host.start(MainActivity.class);
		assertTrue(speakerGot("sync"));
		assertTrue(speakerGot("get mode"));
		assertTrue(speakerGot("get title"));
		// The title comes back only after get title is sent, so it is waited for rather than
		// checked at once.
		assertTrue(host.waitFor(() -> "月光".equals(app().getCurTitle()), 3000));
		assertEquals(MainApplication.CUR_MODE_TF, app().getCurMode());
		assertEquals(11, app().getCurVolume());
		assertEquals(2, app().getCurEq());
		assertEquals(MainApplication.CUR_PLAY_MODE_SHUFFLE, app().getCurPlayMode());
		assertTrue(app().isPlay_status());
		// By the time the link is read, the speaker must also have been given a date.
		assertNotNull(host.speaker.date);
	}

	@Test
	public void speakerWhoseA2dpComesUpLaterIsLinkedThen() {
		// With the speaker removed from the A2DP profile, no command may reach it in two seconds;
		// only a connected-state broadcast naming that device starts the link.
		shadowOf(host.a2dp).removeDevice(host.speakerDevice);
		host.start(MainActivity.class);
		host.pass(2000);
		assertTrue(host.speaker.takeGot().isEmpty());
		Intent connected = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		connected.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
		connected.putExtra(BluetoothDevice.EXTRA_DEVICE, host.speakerDevice);
		host.app.sendBroadcast(connected);
		assertTrue(speakerGot("sync"));
		assertTrue(speakerGot("get mode"));
	}

	@Test
	public void homeKeysSwitchTheSpeakerAndOpenTheirScreens() {
		linkedHome();
		// Key 0 opens the music screen and sends mode BT, key 1 the TF screen, key 3 the radio
		// screen with mode FM, and key 2 the Bluetooth settings. TF is confirmed from the app's
		// state once the speaker answers.
		homeKey(0);
		assertEquals("MusicMainActivity", host.screen());
		assertTrue(speakerGot("mode BT"));
		host.pass(300);
		host.key(KeyEvent.KEYCODE_BACK);
		homeKey(1);
		assertEquals("TF_MainActivity", host.screen());
		assertTrue(host.waitFor(() -> app().getCurMode() == MainApplication.CUR_MODE_TF, 3000));
		host.key(KeyEvent.KEYCODE_BACK);
		homeKey(3);
		assertEquals("RadioActivity", host.screen());
		assertTrue(speakerGot("mode FM"));
		host.key(KeyEvent.KEYCODE_BACK);
		homeKey(2);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.screen());
	}

	@Test
	public void secondHomeKeysSwitchTheSpeakerAndOpenTheirScreens() {
		host.start(MainActivity2.class);
		// The second home screen is touched only after the app has learned some mode from the
		// speaker, waiting up to ten seconds.
		assertTrue(host.waitFor(() -> app().getCurMode() != MainApplication.CUR_MODE_NULL, 10000));
		// All four keys share this y; x 247, 112, 178 and 41 pick music, TF, radio and Bluetooth
		// settings.
		float y = 418;
		host.touch(247, y);
		assertEquals("MusicMainActivity", host.screen());
		host.key(KeyEvent.KEYCODE_BACK);
		host.touch(112, y);
		assertEquals("TF_MainActivity", host.screen());
		assertTrue(host.waitFor(() -> app().getCurMode() == MainApplication.CUR_MODE_TF, 3000));
		host.key(KeyEvent.KEYCODE_BACK);
		host.touch(178, y);
		assertEquals("RadioActivity", host.screen());
		host.key(KeyEvent.KEYCODE_BACK);
		host.touch(41, y);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, host.screen());
	}

	@Test
	public void aCancelledPressOnAHomeKeyLeavesTheNextTapItsOwn() {
		linkedHome();
		// A press ended by ACTION_CANCEL must open nothing, and must not stay armed so that the
		// next release on another key opens the first key's screen.
		press(HOME_KEYS[0][0], HOME_KEYS[0][1], MotionEvent.ACTION_CANCEL);
		assertEquals("MainActivity", host.screen());
		press(HOME_KEYS[3][0], HOME_KEYS[3][1], MotionEvent.ACTION_UP);
		assertEquals("RadioActivity", host.screen());
		host.key(KeyEvent.KEYCODE_BACK);
		host.start(MainActivity2.class);
		press(247, 418, MotionEvent.ACTION_CANCEL);
		press(178, 418, MotionEvent.ACTION_UP);
		assertEquals("RadioActivity", host.screen());
	}

	@Test
	public void keyImagesScaledToTheirOwnSizeStayUsable() {
		Bitmap image = keyImage();
		// Scaling an image to its own size must return a bitmap that is not recycled; each view
		// gets a freshly decoded image so no view receives one an earlier call has handled.
		assertFalse(new MyMainView(host.app, null).zoomBitmap(image, image.getWidth(), image.getHeight()).isRecycled());
		image = keyImage();
		assertFalse(new XuanfengMainView(host.app, null).zoomBitmap(image, image.getWidth(), image.getHeight()).isRecycled());
		image = keyImage();
		assertFalse(new MyTFMainView(host.app, null).zoomBitmap(image, image.getWidth(), image.getHeight()).isRecycled());
		image = keyImage();
		assertFalse(new RadioMainView(host.app, null).zoomBitmap(image, image.getWidth(), image.getHeight()).isRecycled());
		image = keyImage();
		assertFalse(new myMusicView(host.app, null).zoomBitmap(image, image.getWidth(), image.getHeight()).isRecycled());
	}

	/**
	 * Decodes bt_ico anew on every call.
	 */
	private Bitmap keyImage() {
		return BitmapFactory.decodeResource(host.app.getResources(), R.drawable.bt_ico);
	}

	@Test
	public void modeScreenFollowsTheSpeakersModeKey() {
		linkedHome();
		homeKey(0);
		assertEquals("MusicMainActivity", host.screen());
		// pressMode acts as the speaker's own mode key; the open screen must follow, to the TF
		// screen for 3 and the radio screen for 1.
		host.speaker.pressMode(3);
		assertTrue(host.waitFor(() -> "TF_MainActivity".equals(host.screen()), 5000));
		host.speaker.pressMode(1);
		assertTrue(host.waitFor(() -> "RadioActivity".equals(host.screen()), 5000));
	}

	@Test
	public void leavingHomeStopsMainServiceAndTheMusicPlayer() {
		host.addSong("晴天", "周杰伦", "叶惠美", 269);
		linkedHome();
		homeKey(0);
		host.click("play_button");
		MusicService music = host.service(MusicService.class);
		assertTrue(host.waitFor(music::isPlaying, 3000));
		// The first back leaves the music screen and the second leaves home, which must stop
		// MainService and leave the player Stopped.
		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_BACK);
		assertNull(host.service(MainService.class));
		assertEquals(MusicService.State.Stopped, music.getState());
	}

	@Test
	public void sleepTimerTurnsTheSpeakerOffWhenItsTimeIsUp() {
		linkedHome();
		app().startSleepService(app());
		host.settle();
		// One second short of SLEEP_TIME_MS no mode off may be sent; two more seconds pass the
		// deadline, after which the speaker gets mode off and sleepService is gone.
		ShadowLooper.idleMainLooper(sleepService.SLEEP_TIME_MS - 1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		host.pass(500);
		assertFalse(host.speaker.takeGot().contains("mode off"));
		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(speakerGot("mode off"));
		assertNull(host.service(sleepService.class));
	}

	@Test
	public void stoppedSleepTimerLeavesTheSpeakerOn() {
		linkedHome();
		app().startSleepService(app());
		host.settle();
		// Stopping the timer early must drop the pending switch-off, even when the looper runs a
		// second past the deadline.
		app().stopSleepService();
		host.settle();
		assertNull(host.service(sleepService.class));
		ShadowLooper.idleMainLooper(sleepService.SLEEP_TIME_MS + 1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		host.pass(500);
		assertFalse(host.speaker.takeGot().contains("mode off"));
	}
}
