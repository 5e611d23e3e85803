package com.allaria.doss2014.bang;

import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TF card screens: list, player and EQ. */
public class TfTest extends AppTest {

	/**
	 * Twelve names; the last and longest is checked at index 11 to show it arrives whole.
	 */
	static final String[] CARD = { "月光", "晴天", "后来", "童话", "稻香", "七里香", "夜曲", "青花瓷", "告白气球", "简单爱", "听妈妈的话",
			"一路上有你苦一点也愿意" };

	/** Home, with a card in the speaker, then the TF key. */
	private void openTf(String... songs) {
		host.speaker.songs.addAll(Arrays.asList(songs));
		linkedHome();
		homeKey(1);
		assertEquals("TF_MainActivity", host.screen());
		// the app reads the speaker's TF state, the title last
		assertTrue(speakerGot("get title"));
		host.pass(300);
	}

	private ListView list() {
		return (ListView) host.find("playlist");
	}

	@Test
	public void listComesFromTheCardAndATappedRowPlaysThatSong() {
		openTf(CARD);
		assertTrue(speakerGot("get TF list"));
		// The list fills only as the speaker's replies come in, so the test polls for up to 8 s
		// for all twelve rows instead of counting once.
		assertTrue(host.waitFor(() -> list().getAdapter().getCount() == CARD.length, 8000));
		assertEquals("月光", list().getAdapter().getItem(0));
		// a name longer than one packet comes whole
		assertEquals("一路上有你苦一点也愿意", list().getAdapter().getItem(11));
		// The app's own music list keeps a five-digit one-based number before each name, while the
		// adapter shows the bare name; row 11 is stored as 00012 plus the name.
		assertEquals("00012一路上有你苦一点也愿意", app().getMyMusiclist().get(11));
		host.row("playlist", 11);
		// Rows are zero-based and the speaker's songs one-based, so tapping row 11 must send song
		// 12.
		assertTrue(speakerGot("play TF song 12"));
		TextView title = (TextView) host.find("tf_main_music_title");
		assertTrue(host.waitFor(() -> "一路上有你苦一点也愿意".equals(title.getText().toString()), 3000));
	}

	@Test
	public void playerKeysReachTheSpeakerAndShowItsReports() {
		openTf("月光", "晴天", "后来");
		host.click("playing_button");
		host.click("next_button");
		assertTrue(speakerGot("next"));
		TextView title = (TextView) host.find("tf_main_music_title");
		assertTrue(host.waitFor(() -> "晴天".equals(title.getText().toString()), 3000));
		TextView playing = (TextView) host.find("playing_meassage");
		assertTrue(host.waitFor(() -> playing.getText().toString().startsWith("无线读卡播放中"), 3000));
		host.click("prev_button");
		assertTrue(speakerGot("previous"));
		host.click("play_button");
		assertTrue(speakerGot("play/pause"));
		// Play/pause toggles the app's play status off, and the play button then shows the
		// play_ico1 drawable.
		assertTrue(host.waitFor(() -> !app().isPlay_status(), 3000));
		assertEquals(R.drawable.play_ico1, shadowOf(((ImageView) host.find("play_button")).getDrawable()).getCreatedFromResId());
		host.click("shuffle_button");
		assertTrue(speakerGot("play mode shuffle"));
		ImageView shuffle = (ImageView) host.find("shuffle_button");
		assertTrue(host.waitFor(() -> shadowOf(shuffle.getDrawable()).getCreatedFromResId() == R.drawable.shuffle_onpng, 3000));
		host.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(speakerGot("volume 9"));
		host.click("tf_main_back_button");
		// Back from the player returns to the list, which still holds the card's three songs.
		assertEquals(3, list().getAdapter().getCount());
	}

	@Test
	public void closingThePlayerStopsItsPlayingAnimation() {
		host.speaker.playing = true;
		openTf("月光");
		host.click("playing_button");
		TextView playing = (TextView) host.find("playing_meassage");
		assertTrue(host.waitFor(() -> playing.getText().toString().startsWith("无线读卡播放中"), 3000));
		host.key(KeyEvent.KEYCODE_BACK);
		// The text is read right after back and again 2.5 s later; if the text is unchanged, the
		// animation has stopped updating it.
		String shown = playing.getText().toString();
		host.pass(2500);
		assertEquals(shown, playing.getText().toString());
	}

	@Test
	public void eqScreenShowsThePresetAndSendsTheChosenOne() {
		host.speaker.eq = 6;
		openTf("月光");
		host.click("playing_button");
		// The speaker's preset 6 must show in the app as current EQ 2, and the EQ screen must
		// check row 2 of its six presets.
		assertTrue(host.waitFor(() -> app().getCurEq() == 2, 4000));
		host.click("eq_button");
		assertEquals("eq_setting", host.screen());
		ListView presets = (ListView) host.find("eq_list");
		assertEquals(6, presets.getCount());
		assertEquals(2, presets.getCheckedItemPosition());
		host.row("eq_list", 3);
		// Tapping row 3 must send the classic preset, make it the current EQ and move the check to
		// row 3.
		assertTrue(speakerGot("EQ classic"));
		assertTrue(host.waitFor(() -> app().getCurEq() == 3, 3000));
		assertEquals(3, presets.getCheckedItemPosition());
	}
}
