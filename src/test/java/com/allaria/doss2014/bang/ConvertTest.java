/*
 * Checks the app's pure conversion helpers against fixed inputs. The inputs cover milliseconds as
 * minutes-and-seconds text, byte counts as size text, bytes as hex text, and big- or little-endian
 * UTF-16 units or uXXXX escapes turned into UTF-8 bytes or a string.
 */
package com.allaria.doss2014.bang;

import com.allaria.doss2014.bang.myutils.ConvertNum;
import com.allaria.doss2014.bang.myutils.MyUtils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** ConvertNum's and MyUtils' conversions. */
public class ConvertTest {

	/**
	 * One MyUtils instance serves every test for the hex and text methods, while ConvertNum's
	 * methods are called statically.
	 */
	private final MyUtils utils = new MyUtils();

	@Test
	public void millisecondsAsMinutesAndSeconds() {
		assertEquals("00:00", ConvertNum.milliToSecs(0));
		assertEquals("00:00", ConvertNum.milliToSecs(-5));
		// 269999 ms holds 269 whole seconds, so 4 minutes 29 seconds; the spare 999 ms is dropped,
		// not rounded up, and negative input reads as 00:00 like zero.
		assertEquals("04:29", ConvertNum.milliToSecs(269999));
		// 3723000 ms is 3723 s, which is 62 min 3 s: minutes keep counting past 59 instead of
		// turning into hours.
		assertEquals("62:03", ConvertNum.milliToSecs(3723000));
	}

	@Test
	public void bytesAsMegabytes() {
		assertEquals("0 KB", ConvertNum.longToSize(0));
		// Zero is shown in KB with a space, while 1234567 bytes come out with one decimal and no
		// space.
		assertEquals("1.2MB", ConvertNum.longToSize(1234567));
	}

	@Test
	public void bytesAsHexText() {
		// Each byte becomes two uppercase hex digits plus a space, empty input gives null rather
		// than empty text, and the length argument limits how many bytes are converted.
		assertEquals("0F F0 ", new String(utils.bytesToHexText(new byte[] { 0x0f, (byte) 0xf0 })));
		assertNull(utils.bytesToHexText(new byte[0]));
		assertEquals("0A ", new String(utils.bytesToHexTextWithLength(new byte[] { 0x0a, 0x0b }, 1)));
	}

	@Test
	public void unicodeAsUtf8() {
		assertArrayEquals("中A".getBytes(StandardCharsets.UTF_8),
				utils.unicode_To_utf_8(new byte[] { 0x4e, 0x2d, 0x00, 0x41 }, 4));
		assertArrayEquals("中A".getBytes(StandardCharsets.UTF_8),
				utils.unicodeLE_To_utf_8(new byte[] { 0x2d, 0x4e, 0x41, 0x00 }, 4));
		assertEquals("中A", utils.uXXXX_To_string("u4e2du0041".getBytes(StandardCharsets.US_ASCII)));
		assertNull(utils.uXXXX_To_string(new byte[0]));
		// a piece shorter than uXXXX adds no character
		assertEquals("中", utils.uXXXX_To_string("u4e2du65".getBytes(StandardCharsets.US_ASCII)));
		// A lone u with no digits yields null, like empty input, rather than an empty string.
		assertNull(utils.uXXXX_To_string("u".getBytes(StandardCharsets.US_ASCII)));
	}
}
