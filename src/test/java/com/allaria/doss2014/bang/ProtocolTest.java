/*
 * Tests the byte-level link between the app and the simulated speaker. Replies are fed as framed
 * bytes, then the test lets time pass and checks the state the application object took from them
 * or the commands the speaker recorded. The cases cover the text protocol chosen by a Hello
 * greeting, frames split or joined across reads, names sent as uXXXX text or as checksummed
 * UTF-16, escaping of frame bytes, and how BluetoothChatService reports failed and lost
 * connections.
 */
package com.allaria.doss2014.bang;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.allaria.doss2014.bang.host.Speaker;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the speaker link: MainService's two protocols and BluetoothChatService. */
public class ProtocolTest extends AppTest {

	/** Home, with a speaker that greets "Hello", so that the app talks protocol 0 (text). */
	private void linkedText() {
		host.speaker.greeting = "Hello";
		host.start(MainActivity.class);
		assertTrue(speakerGot("sync"));
		assertTrue(speakerGot("text ak0109"));
	}

	private void reply(String text) {
		// Wraps the ASCII text in the speaker's text framing, so the reply arrives as one frame.
		feed(Speaker.text(text.getBytes(StandardCharsets.US_ASCII)));
	}

	private void feed(byte[] bytes) {
		host.speaker.feed(bytes);
		// The 150 ms pass lets the app read and act on the bytes before the caller checks.
		host.pass(150);
	}

	/** A name as protocol 0 sends it: n, UTF-16BE, then the 16-bit sum of 110 and the words. */
	private static byte[] nName(String name, int checksumError) {
		byte[] utf16 = name.getBytes(StandardCharsets.UTF_16BE);
		int sum = 110;
		for (int i = 0; i < utf16.length; i += 2)
			sum = (sum + ((utf16[i] & 0xff) << 8 | (utf16[i + 1] & 0xff))) & 0xffff;
		sum = (sum + checksumError) & 0xffff;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('n');
		out.write(utf16, 0, utf16.length);
		out.write(sum >> 8);
		out.write(sum & 0xff);
		return Speaker.text(out.toByteArray());
	}

	@Test
	public void textRepliesSetTheSpeakerState() {
		linkedText();
		// Each reply is two letters and four hex digits. MD sets the mode (0002 TF, 0001 AUX),
		// VL000A sets volume 10, EQ the eq, XD 0003 shuffle and 0001 repeat one, and PY 1 or 0 the
		// play status. LISTOK marks the list complete and TC0001 clears that mark.
		reply("MD0002");
		assertEquals(MainApplication.CUR_MODE_TF, app().getCurMode());
		reply("MD0001");
		assertEquals(MainApplication.CUR_MODE_AUX, app().getCurMode());
		reply("VL000A");
		assertEquals(10, app().getCurVolume());
		reply("EQ0003");
		assertEquals(3, app().getCurEq());
		reply("XD0003");
		assertEquals(MainApplication.CUR_PLAY_MODE_SHUFFLE, app().getCurPlayMode());
		reply("XD0001");
		assertEquals(MainApplication.CUR_PLAY_MODE_ONE, app().getCurPlayMode());
		reply("PY0001");
		assertTrue(app().isPlay_status());
		reply("PY0000");
		assertFalse(app().isPlay_status());
		reply("LISTOK");
		assertTrue(app().isPlaylist_send_over());
		reply("TC0001");
		assertFalse(app().isPlaylist_send_over());
	}

	@Test
	public void textRepliesSplitOrJoinedInReadsAndABadLength() {
		linkedText();
		byte[] volume = Speaker.text("VL000B".getBytes(StandardCharsets.US_ASCII));
		// The first three bytes alone must change nothing; the rest completes the frame, and
		// VL000B then gives volume 11.
		feed(Arrays.copyOfRange(volume, 0, 3));
		feed(Arrays.copyOfRange(volume, 3, volume.length));
		assertEquals(11, app().getCurVolume());
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		two.writeBytes(Speaker.text("VL0005".getBytes(StandardCharsets.US_ASCII)));
		two.writeBytes(Speaker.text("EQ0004".getBytes(StandardCharsets.US_ASCII)));
		// Two frames arriving in one read must both be applied.
		feed(two.toByteArray());
		assertEquals(5, app().getCurVolume());
		assertEquals(4, app().getCurEq());
		// Three stray bytes with a bad length must be dropped so that the next good reply still
		// applies.
		feed(new byte[] { 0, 1, 'x' });
		reply("VL0007");
		assertEquals(7, app().getCurVolume());
		// a short reply, then more than the 300 bytes kept between reads, in one read
		ByteArrayOutputStream burst = new ByteArrayOutputStream();
		burst.writeBytes(Speaker.text("EQ0002".getBytes(StandardCharsets.US_ASCII)));
		for (int i = 0; i < 40; i++)
			burst.writeBytes(Speaker.text("VL0003".getBytes(StandardCharsets.US_ASCII)));
		burst.writeBytes(Speaker.text("VL0009".getBytes(StandardCharsets.US_ASCII)));
		feed(burst.toByteArray());
		// Both the first frame and the last must take effect even though the burst overruns the
		// kept bytes, so the volume ends at 9, not 3.
		assertEquals(2, app().getCurEq());
		assertEquals(9, app().getCurVolume());
	}

	@Test
	public void textNamesAndTitle() {
		linkedText();
		// Plain uXXXX text is added to the music list, while text that starts with that escaped
		// prefix sets the current title instead.
		reply("u4e2du6587");
		assertTrue(app().getMyMusiclist().contains("中文"));
		reply("u004eu0050u004cu0041u0059u6708u5149");
		assertEquals("月光", app().getCurTitle());
		// A name with a correct checksum is answered with ak0115 and kept; one whose sum is off by
		// one gets ak0116 and is dropped.
		feed(nName("晴天", 0));
		assertTrue(speakerGot("text ak0115"));
		assertTrue(app().getMyMusiclist().contains("晴天"));
		feed(nName("童话", 1));
		assertTrue(speakerGot("text ak0116"));
		assertFalse(app().getMyMusiclist().contains("童话"));
	}

	@Test
	public void textCardInsertedEmptiesTheShownTfList() {
		linkedText();
		homeKey(1);
		assertEquals("TF_MainActivity", host.screen());
		StringBuilder name = new StringBuilder();
		// Spells 00001Alpha as uXXXX escapes; after LISTOK the TF list shows one row, and TC0001
		// must empty the list already on screen.
		for (char c : "00001Alpha".toCharArray())
			name.append(String.format("u%04x", (int) c));
		reply(name.toString());
		reply("LISTOK");
		ListView list = (ListView) host.find("playlist");
		assertTrue(host.waitFor(() -> list.getChildCount() == 1, 3000));
		reply("TC0001");
		assertTrue(host.waitFor(() -> list.getChildCount() == 0, 3000));
	}

	@Test
	public void frameBytesOneToThreeAreEscapedBothWays() {
		linkedHome();
		host.speaker.pressVolume(2);
		assertTrue(host.waitFor(() -> app().getCurVolume() == 2, 3000));
		// Volumes 1 to 3 are the frame bytes that need escaping, so each sent value must reach the
		// speaker intact. The speaker's own report of 2 checks the incoming direction, and 3 must
		// be read back.
		for (int volume = 1; volume <= 3; volume++) {
			Intent intent = new Intent(MainService.SEND_CMD_TOBT);
			intent.putExtra("sendcmd", "VL000" + volume);
			host.app.sendBroadcast(intent);
			assertTrue(speakerGot("volume " + volume));
		}
		assertTrue(host.waitFor(() -> app().getCurVolume() == 3, 3000));
	}

	@Test
	public void failedConnectToastsAndListensAgain() {
		host.speaker.refuse = true;
		host.start(MainActivity.class);
		// A refused connect shows a toast and returns the link to STATE_NONE.
		assertTrue(host.waitFor(() -> "Unable to connect device".equals(host.toast()), 5000));
		assertEquals(BluetoothChatService.STATE_NONE, app().getSppState());
	}

	@Test
	public void leavingHomeWhileConnectingEndsTheConnectQuietly() {
		// hold keeps the connect pending, and leaving home meanwhile must end it without any
		// toast.
		host.speaker.hold = true;
		host.start(MainActivity.class);
		assertTrue(host.waitFor(() -> app().getSppState() == BluetoothChatService.STATE_CONNECTING, 5000));
		host.key(KeyEvent.KEYCODE_BACK);
		host.pass(1000);
		assertNull(host.toast());
	}

	@Test
	public void lostLinkToastsAndListensAgain() {
		linkedHome();
		assertEquals(BluetoothChatService.STATE_CONNECTED, app().getSppState());
		// cut drops the established link, which must toast and return to STATE_NONE.
		host.speaker.cut();
		assertTrue(host.waitFor(() -> "Device connection was lost".equals(host.toast()), 5000));
		assertEquals(BluetoothChatService.STATE_NONE, app().getSppState());
	}

	@Test
	public void nothingIsWrittenWhileNotConnected() {
		Handler handler = new Handler(Looper.getMainLooper());
		// A new BluetoothChatService starts in state 0, so write must post no MESSAGE_WRITE to the
		// handler.
		BluetoothChatService chat = new BluetoothChatService(host.app, handler);
		chat.write("ak0109".getBytes(StandardCharsets.US_ASCII));
		assertFalse(handler.hasMessages(MainService.MESSAGE_WRITE));
		assertEquals(0, chat.getState());
	}
}
