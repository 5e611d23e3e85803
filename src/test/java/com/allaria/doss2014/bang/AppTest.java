package com.allaria.doss2014.bang;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.allaria.doss2014.bang.host.Host;
import com.allaria.doss2014.bang.music.MusicInfoController;
import com.allaria.doss2014.bang.music.MusicMainActivity;
import com.allaria.doss2014.bang.music.Music_ListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The app in its host with the speaker linked up, as the tests start it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	// home keys of MyMainView on the 320x470 screen: music, TF, Bluetooth settings, radio
	static final float[][] HOME_KEYS = { { 94, 312 }, { 197, 380 }, { 89, 150 }, { 188, 226 } };

	protected Host host;
	private final List<String> got = new ArrayList<String>();

	@Before
	public void newProcess() {
		// one app process a test: the statics the app keeps across screens start empty
		ReflectionHelpers.setStaticField(MusicInfoController.class, "mInstance", null);
		ReflectionHelpers.setStaticField(MusicMainActivity.class, "mMusicPlayerService", null);
		ReflectionHelpers.setStaticField(MuicMainActivity1.class, "mMusicPlayerService", null);
		ReflectionHelpers.setStaticField(Music_ListActivity.class, "mMusicPlayerService", null);
		ReflectionHelpers.setStaticField(Music_ListActivity.class, "Items", null);
		// A new host after the reset, so it starts with the emptied statics.
		host = new Host();
	}

	@After
	public void endProcess() {
		host.quit();
	}

	protected MainApplication app() {
		return (MainApplication) host.app;
	}

	/** Home, with the speaker linked and its mode known to the app. */
	protected void linkedHome() {
		host.start(MainActivity.class);
		// Waits up to 10 s for the mode to leave CUR_MODE_NULL.
		assertTrue("speaker linked", host.waitFor(() -> app().getCurMode() != MainApplication.CUR_MODE_NULL, 10000));
		// Startup traffic is let pass and then dropped, so speakerGot() sees only what the test
		// sent.
		host.pass(200);
		got.clear();
		host.speaker.takeGot();
	}

	protected void homeKey(int key) {
		host.touch(HOME_KEYS[key][0], HOME_KEYS[key][1]);
	}

	/** Waits until the speaker got that command; tells whether it did. */
	protected boolean speakerGot(String words) {
		return host.waitFor(() -> {
			got.addAll(host.speaker.takeGot());
			// remove() takes one match, so a command sent twice can be awaited twice, and
			// unmatched commands stay for later calls.
			return got.remove(words);
		}, 8000);
	}

	/**
	 * The window point of (x, y) on a view drawn on a design of dw by dh, which the view scales to
	 * the largest box of that shape it holds, from its top left.
	 */
	protected float[] designPoint(View view, float dw, float dh, float x, float y) {
		float w = view.getWidth(), h = view.getHeight();
		// For a 320 by 470 design on a 640 by 1000 view: 0.5 >= 0.47, so h = 940, and the point
		// (160, 235) lands 320, 470 from the view's top left.
		if (dw / w >= dh / h)
			h = w / dw * dh;
		else
			w = h / dh * dw;
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new float[] { at[0] + x / dw * w, at[1] + y / dh * h };
	}

	/**
	 * A finger down at (x, y) on the top screen and not moved, then lifted (ACTION_UP) or its gesture
	 * cancelled (ACTION_CANCEL), as a parent that takes it over does.
	 */
	protected void press(float x, float y, int end) {
		View window = host.top().getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events share the down time, so they form one gesture; the end comes 50 ms later at
		// the same point.
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, end, x, y, 0));
		host.settle();
	}

	/** Taps a view at fractions of its size. */
	protected void tap(View view, float fx, float fy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Fractions 0.5, 0.5 tap the centre.
		host.touch(at[0] + fx * view.getWidth(), at[1] + fy * view.getHeight());
	}
}
