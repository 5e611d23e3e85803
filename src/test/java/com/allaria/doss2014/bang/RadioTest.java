/*
 * Checks the radio screens against the simulated speaker, which holds the stored stations, the
 * tuned frequency and the volume. Taps are given in the radio view's design coordinates and turned
 * into screen points. The tests check the commands the speaker records and the frequency and
 * volume the view shows. The last group works on RadioMainView and WheelView alone, to pin down
 * how progress becomes a frequency and how a wheel stops at its ends.
 */
package com.allaria.doss2014.bang;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allaria.doss2014.bang.WheelView.NumericWheelAdapter;
import com.allaria.doss2014.bang.WheelView.WheelView;
import com.allaria.doss2014.bang.myutils.RadioMainView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The radio screens, the frequency wheel and their rules. */
public class RadioTest extends AppTest {

	private RadioMainView radio() {
		return (RadioMainView) host.find("radio_view");
	}

	/** Home, with stations stored in the speaker tuned to 98.5 MHz, then the radio key. */
	private void openRadio(int freq) {
		// The speaker counts in tenths of a MHz and the view in hundredths, hence freq * 10: 985
		// is shown as 9850.
		host.speaker.stations.addAll(Arrays.asList(900, 985, 1015));
		host.speaker.freq = freq;
		linkedHome();
		homeKey(3);
		assertEquals("RadioActivity", host.screen());
		assertTrue(speakerGot("get frequency"));
		assertTrue(host.waitFor(() -> radio().getFreq() == freq * 10, 3000));
	}

	/** Taps the radio view at a point of its 480x707 design. */
	private void tapRadio(float x, float y) {
		// designPoint maps the design point to screen coordinates for the view's laid-out size.
		float[] point = designPoint(radio(), 480, 707, x, y);
		host.touch(point[0], point[1]);
	}

	private void tapSetZone() {
		// Opens the frequency wheel dialog that the wheel tests use.
		tapRadio(240, 182);
	}

	@Test
	public void frequencyComesFromTheSpeakerAndTheStationKeysAndSeekMoveIt() {
		openRadio(985);
		tapRadio(401, 620); // next station
		assertTrue(speakerGot("next"));
		// next goes from 98.5 to the following stored station, 101.5, and previous comes back to
		// 98.5.
		assertTrue(host.waitFor(() -> radio().getFreq() == 10150, 3000));
		tapRadio(95, 620); // previous station
		assertTrue(host.waitFor(() -> radio().getFreq() == 9850, 3000));
		tapRadio(445, 180); // seek up
		assertTrue(speakerGot("seek up"));
		assertTrue(host.waitFor(() -> radio().getFreq() == 10150, 3000));
		// A seek shows a ProgressDialog, which must no longer be showing once the new frequency
		// arrives.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertNull(host.dialog());
		tapRadio(35, 180); // seek down
		assertTrue(speakerGot("seek down"));
		assertTrue(host.waitFor(() -> radio().getFreq() == 9850, 3000));
	}

	@Test
	public void aCancelledPressOnTheSaveKeyLeavesTheNextTapItsOwn() {
		openRadio(985);
		float[] save = designPoint(radio(), 480, 707, 249, 620);
		// A cancelled press on the save key must not arm it; the following release on the next key
		// sends next and opens no save question.
		press(save[0], save[1], MotionEvent.ACTION_CANCEL);
		float[] next = designPoint(radio(), 480, 707, 401, 620);
		press(next[0], next[1], MotionEvent.ACTION_UP);
		assertTrue(speakerGot("next"));
		assertNull(host.dialog());
	}

	@Test
	public void radioScreenShowsTheFrequencyTheAppKnowsAtOnce() {
		host.speaker.mode = 1;
		host.speaker.freq = 985;
		linkedHome();
		assertTrue(host.waitFor(() -> app().getFreq() == 9850, 3000));
		host.speaker.freq = 1015; // tuned on the speaker, not yet reported
		homeKey(3);
		// The radio screen shows the 9850 the app already holds instead of waiting for a new
		// report.
		assertEquals(9850, radio().getFreq());
	}

	@Test
	public void saveKeyStoresTheFrequencyAfterTheQuestion() {
		openRadio(985);
		tapRadio(249, 620);
		// The question shows the frequency after three spaces; yes sends save station 98.5, while
		// the app's own radio list stays empty.
		assertTrue(host.texts().contains("   98.5MHz"));
		host.answer(true);
		assertTrue(speakerGot("save station 98.5"));
		assertTrue(app().getMyRadiolist().isEmpty());
	}

	/** Drags a wheel of the showing dialog by that many items, up for a positive count. */
	private void turn(String wheel, int items) {
		WheelView view = (WheelView) host.find(wheel);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		// a finger stays on the wheel: at most two items a stroke
		for (int left = items; left != 0; left -= Math.max(-2, Math.min(2, left))) {
			// One item is taken as 1.5 times TEXT_SIZE, and each stroke covers the clamped count
			// plus a third of an item, centred on the wheel and moving up for a positive count.
			// Three items become strokes of 2 and then 1.
			float move = (Math.max(-2, Math.min(2, left)) + Math.signum(left) / 3) * view.TEXT_SIZE * 3 / 2f;
			host.drag(x, y + move / 2, x, y - move / 2);
		}
	}

	@Test
	public void wheelDialogSendsTheChosenFrequency() {
		openRadio(985);
		tapSetZone();
		WheelView hi = (WheelView) host.find("freq_hi");
		// At 98.5 MHz the high wheel is at item 11, so its items are whole MHz from 87; three
		// items up gives 101, and 101.5 is sent.
		assertEquals(11, hi.getCurrentItem());
		turn("freq_hi", 3);
		host.answer(true);
		assertTrue(speakerGot("frequency 101.5"));
		assertEquals(10150, radio().getFreq());
	}

	@Test
	public void wheelDialogAt87And108MHz() {
		openRadio(877);
		tapSetZone();
		// At 87.7 MHz the high wheel sits at 0 and the low wheel at item 2. Turning the high wheel
		// one item down from 0 wraps to 21, which is 108, and 108.0 is sent.
		assertEquals(0, ((WheelView) host.find("freq_hi")).getCurrentItem());
		assertEquals(2, ((WheelView) host.find("freq_lo")).getCurrentItem());
		host.answer(true);
		assertTrue(speakerGot("frequency 87.7"));
		tapSetZone();
		turn("freq_hi", -1);
		assertEquals(21, ((WheelView) host.find("freq_hi")).getCurrentItem());
		host.answer(true);
		assertTrue(speakerGot("frequency 108.0"));
	}

	@Test
	public void stationListComesFromTheSpeakerTunesAndDeletes() {
		openRadio(900);
		host.click("radio_main_playlist_button");
		// Opening the list asks the speaker for its stations, and its rows show them in MHz.
		// Tapping row 1 tunes to 98.5 and returns to the radio screen.
		assertTrue(speakerGot("get stations"));
		assertEquals("RadiolistActivity", host.screen());
		assertTrue(host.waitFor(() -> host.texts().containsAll(Arrays.asList("90.0 MHz", "98.5 MHz", "101.5 MHz")), 5000));
		host.row("playlist", 1);
		assertTrue(speakerGot("frequency 98.5"));
		assertEquals("RadioActivity", host.screen());
		assertEquals(9850, radio().getFreq());
		host.click("radio_main_playlist_button");
		host.click("edit_button");
		((ViewGroup) host.rowView("playlist", 0)).getChildAt(1).performClick();
		assertTrue(speakerGot("delete station 90.0"));
		host.settle();
		assertEquals(2, ((ListView) host.find("playlist")).getAdapter().getCount());
		assertFalse(host.texts().contains("90.0 MHz"));
	}

	@Test
	public void volumeSliderAndKeysReachTheSpeaker() {
		openRadio(985);
		// The view's volume must first reach the speaker's 8 before the up key sends 9.
		assertTrue(host.waitFor(() -> radio().getProgress() == 8, 3000));
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(speakerGot("volume 9"));
		// the slider's track runs from 105 to 375 of the design width, its ball at 505
		tapRadio(105 + 270 * 12 / 15f, 514);
		// 12/15 of the 270-unit track, counted from 105, is x 321, which selects volume 12.
		assertTrue(speakerGot("volume 12"));
	}

	// ---- the rules under the radio screen ----

	@Test
	public void radioBarRoundsToWholeTenthsOfMHz() {
		RadioMainView view = new RadioMainView(host.app, null);
		// Progress maps onto 2050 hundredths of a MHz from 8750: 6/2050 shows 8760, 5/2050 stays
		// at 8750, half shows 9770 and full shows 10800.
		view.setRadioProgress(6f / 2050);
		assertEquals(8760, view.getFreq());
		view.setRadioProgress(5f / 2050);
		assertEquals(8750, view.getFreq());
		view.setRadioProgress(0.5f);
		assertEquals(9770, view.getFreq());
		view.setRadioProgress(1f);
		assertEquals(10800, view.getFreq());
	}

	private static List<int[]> changes(WheelView wheel) {
		List<int[]> changes = new ArrayList<int[]>();
		// Records every old and new index the wheel reports.
		wheel.addChangingListener((w, oldValue, newValue) -> changes.add(new int[] { oldValue, newValue }));
		return changes;
	}

	private static void drag(WheelView wheel, float dy) {
		// Sends down, move and up at x 10 straight to the wheel, moving dy pixels.
		wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		wheel.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
		wheel.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
	}

	@Test
	public void plainWheelStopsAtItsEndsAndIgnoresAnIndexOutside() {
		WheelView wheel = new WheelView(host.app, null);
		NumericWheelAdapter digits = new NumericWheelAdapter(5, 9);
		wheel.setAdapter(digits);
		List<int[]> changes = changes(wheel);
		// At index 0, a drag down of 41 pixels must not go before the first item and reports no
		// change. A long drag up stops at the last item, index 4, and the indexes 5 and -1 are
		// ignored, so only that drag's change is recorded.
		drag(wheel, 36 + 5);
		assertEquals(0, wheel.getCurrentItem());
		assertTrue(changes.isEmpty());
		drag(wheel, -10 * 36 - 5);
		assertEquals(4, wheel.getCurrentItem());
		wheel.setCurrentItem(5);
		wheel.setCurrentItem(-1);
		assertEquals(4, wheel.getCurrentItem());
		assertEquals(1, changes.size());
	}
}
