/*
 * Stand-in for the Bluetooth speaker (a device, not rebuilt): it sits on the far end of the RFCOMM
 * socket the app opens, greets the app, keeps its own state and answers the protocol-1 commands
 * from that state, one frame a write. Used by the Host (the start) and the tests.
 */
package com.allaria.doss2014.bang.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

public class Speaker {

	static final String[] MODES = { "BT", "FM", "line-in", "TF", "", "rec", "", "", "", "off" };
	static final String[] PLAY_MODES = { "all", "one", "repeat all", "shuffle" };
	static final String[] EQS = { "normal", "rock", "pop", "classic", "jazz", "country" };

	/** The speaker the RFCOMM sockets to its device are handed to. */
	static Speaker current;

	/** The speaker's Bluetooth device. */
	public BluetoothDevice device;

	// what the app sees at the greeting: "HELLO" selects protocol 1, "Hello" protocol 0
	public String greeting = "HELLO";
	// refuse the next link (the connect fails)
	public boolean refuse = false;
	// answer the next link so slowly that its connect waits until the app closes the socket
	public boolean hold = false;

	// the speaker's own state
	public int mode = 0; // 00 BT, 01 FM, 02 line-in, 03 TF, 05 rec, 09 off
	public int volume = 8;
	public int eq = 4; // 4..9
	public int playMode = 4; // 4 all, 5 one, 6 repeat all, 7 shuffle
	public boolean playing = false;
	public int freq = 1000; // 0.1 MHz
	// the host and the tests change these while the speaker's thread reads them
	public final List<String> songs = new CopyOnWriteArrayList<String>(); // song n is songs.get(n - 1)
	public int song = 1;
	public final ConcurrentSkipListSet<Integer> stations = new ConcurrentSkipListSet<Integer>();
	public int[] date;

	private final List<String> got = new ArrayList<String>();
	private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
	private final Deque<byte[]> pending = new ArrayDeque<byte[]>();
	private final ByteArrayOutputStream inBuf = new ByteArrayOutputStream();
	private volatile boolean linked = false;
	private InputStream fromApp;
	private OutputStream toApp;
	private InputStream appSide;
	private BluetoothSocket socket;

	public Speaker() {
		current = this;
	}

	/** Takes the app's RFCOMM socket: refuses it, holds it, or greets the app on a thread of its own. */
	void attach(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		if (refuse) {
			refuse(socket);
			return;
		}
		if (hold) {
			shadow.blockConnect();
			return;
		}
		fromApp = shadow.getOutputStreamSink();
		toApp = shadow.getInputStreamFeeder();
		try {
			appSide = socket.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.socket = socket;
		linked = true;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "speaker");
		thread.setDaemon(true);
		thread.start();
	}

	/** A socket nobody answers: its connect fails (Robolectric's socket fails once closed). */
	static void refuse(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The commands got since the last call, in words. */
	public synchronized List<String> takeGot() {
		List<String> out = new ArrayList<String>(got);
		got.clear();
		return out;
	}

	private synchronized void record(String words) {
		got.add(words);
	}

	// ---- what the host and the tests do to the speaker; run on the speaker's thread ----

	/** The speaker's own mode key. */
	public void pressMode(final int newMode) {
		tasks.add(new Runnable() {
			public void run() {
				mode = newMode;
				send(0x05, newMode);
			}
		});
	}

	/** The speaker's own volume keys. */
	public void pressVolume(final int newVolume) {
		tasks.add(new Runnable() {
			public void run() {
				volume = newVolume;
				send(0x08, newVolume);
			}
		});
	}

	/** A card with these song names goes in. */
	public void loadCard(final String... names) {
		tasks.add(new Runnable() {
			public void run() {
				songs.clear();
				songs.addAll(Arrays.asList(names));
				song = 1;
				send(0x15);
			}
		});
	}

	/** Raw bytes to the app, as they are. */
	public void feed(final byte[] bytes) {
		tasks.add(new Runnable() {
			public void run() {
				write(bytes);
			}
		});
	}

	/** A protocol-0 text message: 2-byte big-endian length, then the bytes. */
	public static byte[] text(byte[] body) {
		byte[] out = new byte[body.length + 2];
		out[0] = (byte) (body.length >> 8);
		out[1] = (byte) body.length;
		System.arraycopy(body, 0, out, 2, body.length);
		return out;
	}

	/** Ends the link from the speaker's side. */
	public void cut() {
		tasks.add(new Runnable() {
			public void run() {
				endLink();
			}
		});
	}

	private void endLink() {
		try {
			toApp.close();
		} catch (IOException e) {
		}
		linked = false;
	}

	// ---- the link ----

	private void loop() {
		write(text(greeting.getBytes(StandardCharsets.US_ASCII)));
		boolean seenConnected = false;
		while (linked) {
			// the app closing its socket ends the link, as it does on a device
			if (socket.isConnected()) {
				seenConnected = true;
			} else if (seenConnected) {
				endLink();
				break;
			}
			Runnable task = tasks.poll();
			if (task != null) {
				task.run();
				continue;
			}
			byte[] frame = pending.isEmpty() ? nextMessage(20) : pending.poll();
			if (frame != null)
				handle(frame);
		}
	}

	/** Writes one message and waits until the app has read it, so that each read holds one. */
	private void write(byte[] bytes) {
		try {
			toApp.write(bytes);
			toApp.flush();
			// Unlike a real RFCOMM stream, which keeps no message boundaries, this waits for the
			// app to drain each message, at most 500 polls of 2 ms (about 1 s). A read therefore
			// holds one message unless the app lags past that.
			for (int i = 0; i < 500 && appSide.available() > 0; i++)
				Thread.sleep(2);
		} catch (IOException e) {
			linked = false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The next whole message from the app within the time: a protocol-1 frame (unescaped, from 01
	 * to 02) or a 6-letter text command (all of them in protocol 0); null when none came.
	 */
	private byte[] nextMessage(long waitMs) {
		long end = System.currentTimeMillis() + waitMs;
		while (linked) {
			byte[] buf = inBuf.toByteArray();
			boolean frames = greeting.equals("HELLO");
			int start = 0;
			while (frames && start < buf.length && buf[start] != 0x01 && buf[start] != 'a')
				start++;
			if (start < buf.length) {
				int stop = -1;
				if (frames && buf[start] == 0x01) {
					for (int i = start + 1; i < buf.length && stop < 0; i++)
						if (buf[i] == 0x02)
							stop = i + 1;
				} else if (buf.length - start >= 6) {
					stop = start + 6;
				}
				if (stop > 0) {
					inBuf.reset();
					inBuf.write(buf, stop, buf.length - stop);
					byte[] msg = Arrays.copyOfRange(buf, start, stop);
					return msg[0] == 0x01 ? unescape(msg) : msg;
				}
			}
			try {
				int n = fromApp.available();
				if (n > 0) {
					byte[] chunk = new byte[n];
					int count = fromApp.read(chunk);
					inBuf.write(chunk, 0, count);
					continue;
				}
				if (System.currentTimeMillis() > end)
					return null;
				Thread.sleep(2);
			} catch (IOException e) {
				linked = false;
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	static byte[] unescape(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			if (in[i] == 0x03 && i + 1 < in.length)
				out.write(in[++i] - 3);
			else
				out.write(in[i]);
		}
		return out.toByteArray();
	}

	/** A protocol-1 frame: 01 lenLo lenHi cmd data.. csLo csHi 02, escaped. */
	static byte[] frame(int cmd, int... data) {
		int len = data.length + 3;
		int[] body = new int[data.length + 5];
		body[0] = len & 0xff;
		body[1] = len >> 8;
		body[2] = cmd;
		for (int i = 0; i < data.length; i++)
			body[3 + i] = data[i] & 0xff;
		int sum = 0;
		for (int i = 0; i < data.length + 3; i++)
			sum = (sum + body[i]) & 0xffff;
		body[body.length - 2] = sum & 0xff;
		body[body.length - 1] = sum >> 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x01);
		for (int b : body) {
			if (b >= 1 && b <= 3) {
				out.write(0x03);
				out.write(b + 3);
			} else {
				out.write(b);
			}
		}
		out.write(0x02);
		return out.toByteArray();
	}

	private void send(int cmd, int... data) {
		write(frame(cmd, data));
	}

	private void ack(int cmd, int... values) {
		int[] data = new int[values.length + 2];
		data[0] = cmd;
		data[1] = 0x55;
		System.arraycopy(values, 0, data, 2, values.length);
		send(0x04, data);
	}

	/** Waits for the app's ack of cmd; other messages that come meanwhile are kept for later. */
	private void awaitAck(int cmd) {
		long end = System.currentTimeMillis() + 3000;
		while (linked && System.currentTimeMillis() < end) {
			byte[] msg = nextMessage(50);
			if (msg == null)
				continue;
			if (msg[0] == 0x01 && msg.length > 5 && msg[3] == 0x04 && (msg[4] & 0xff) == cmd)
				return;
			pending.add(msg);
		}
	}

	private void handle(byte[] msg) {
		if (msg[0] != 0x01) {
			String text = new String(msg, StandardCharsets.US_ASCII);
			record(text.equals("ak0113") ? "sync" : "text " + text);
			return;
		}
		if (!greeting.equals("HELLO") || msg.length < 7)
			return;
		int cmd = msg[3] & 0xff;
		int[] d = new int[msg.length - 7];
		for (int i = 0; i < d.length; i++)
			d[i] = msg[4 + i] & 0xff;
		switch (cmd) {
		case 0x04:
			break; // the app's ack of a report
		case 0x12:
			keyCommand(d[0]);
			break;
		case 0x05:
			mode = d[0];
			playing = mode == 3 && !songs.isEmpty();
			record("mode " + MODES[mode]);
			send(0x05, mode);
			break;
		case 0x13:
			record("get mode");
			ack(0x13, mode);
			break;
		case 0x09:
			record("get volume");
			ack(0x09, volume);
			break;
		case 0x08:
			volume = d[0];
			record("volume " + volume);
			ack(0x08, volume);
			break;
		case 0x0b:
			record("get play status");
			ack(0x0b, playing ? 1 : 0);
			break;
		case 0x0d:
			record("get EQ");
			ack(0x0d, eq);
			break;
		case 0x0c:
			eq = d[0];
			record("EQ " + EQS[eq - 4]);
			send(0x0c, eq);
			break;
		case 0x0f:
			record("get play mode");
			ack(0x0f, playMode);
			break;
		case 0x0e:
			playMode = d[0];
			record("play mode " + PLAY_MODES[playMode - 4]);
			send(0x0e, playMode);
			break;
		case 0x06:
			record("get title");
			sendTitle();
			break;
		case 0x07:
			record("get TF list");
			for (int n = 1; n <= songs.size(); n++)
				sendName(0x07, n, songs.get(n - 1));
			break;
		case 0x11:
			song = d[0] | (d[1] << 8);
			playing = true;
			record("play TF song " + song);
			send(0x0a, 1);
			sendTitle();
			break;
		case 0x18:
			date = d;
			record(String.format("date %02d%02d-%02d-%02d %02d:%02d:%02d day %d", d[1], d[0], d[2], d[3], d[4], d[5], d[6], d[7]));
			ack(0x18);
			break;
		case 0x27:
			record("get frequency");
			ack(0x27, freq % 100, freq / 100);
			break;
		case 0x28:
			freq = d[1] * 100 + d[0];
			record("frequency " + mhz(freq));
			ack(0x27, freq % 100, freq / 100);
			break;
		case 0x2a:
			record(d[0] == 1 ? "seek up" : "seek down");
			ack(0x2a, 1);
			pause(500); // the search takes a while
			Integer found = d[0] == 1 ? stations.higher(freq) : stations.lower(freq);
			if (found == null && !stations.isEmpty())
				found = d[0] == 1 ? stations.first() : stations.last();
			if (found != null)
				freq = found;
			ack(0x2a, 0, freq % 100, freq / 100);
			break;
		case 0x2b:
			record("get stations");
			int index = 0;
			for (int f : stations) {
				ack(0x2b, stations.size(), 0, 0, 0, 0, index, f % 100, f / 100);
				awaitAck(0x2b);
				index++;
			}
			break;
		case 0x2c:
			int f = d[2] * 100 + d[1];
			if (d[0] == 1)
				stations.add(f);
			else
				stations.remove(f);
			record((d[0] == 1 ? "save station " : "delete station ") + mhz(f));
			ack(0x2c);
			break;
		default:
			record("unknown command " + Integer.toHexString(cmd));
		}
	}

	/** 12 00 previous, 01 next, 02 play/pause, in the speaker's current mode. */
	private void keyCommand(int key) {
		record(key == 0 ? "previous" : key == 1 ? "next" : "play/pause");
		if (key == 2) {
			playing = !playing;
			send(0x0a, playing ? 1 : 0);
		} else if (mode == 1 && !stations.isEmpty()) {
			Integer f = key == 1 ? stations.higher(freq) : stations.lower(freq);
			freq = f != null ? f : key == 1 ? stations.first() : stations.last();
			ack(0x27, freq % 100, freq / 100);
		} else if (mode == 3 && !songs.isEmpty()) {
			song = key == 1 ? song % songs.size() + 1 : (song + songs.size() - 2) % songs.size() + 1;
			playing = true;
			send(0x0a, 1);
			sendTitle();
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The current TF song's name; none when no song is current, as the app expects a name of one character at least. */
	private void sendTitle() {
		if (song >= 1 && song <= songs.size())
			sendName(0x06, song, songs.get(song - 1));
	}

	/**
	 * A song name in packets of up to 20 bytes of UTF-16LE, each acked by the app: the first holds
	 * the song number and the name length, the next ones their offset; bit 7 of the packet index
	 * marks the last.
	 */
	private void sendName(int cmd, int number, String name) {
		byte[] bytes = name.getBytes(StandardCharsets.UTF_16LE);
		int offset = 0;
		int packet = 0;
		do {
			int n = Math.min(20, bytes.length - offset);
			boolean last = offset + n >= bytes.length;
			int[] values = new int[(packet == 0 ? 5 : 3) + n];
			values[0] = packet | (last ? 0x80 : 0);
			int at = 1;
			if (packet == 0) {
				values[at++] = number & 0xff;
				values[at++] = number >> 8;
				values[at++] = bytes.length & 0xff;
				values[at++] = bytes.length >> 8;
			} else {
				values[at++] = offset & 0xff;
				values[at++] = offset >> 8;
			}
			for (int i = 0; i < n; i++)
				values[at++] = bytes[offset + i];
			ack(cmd, values);
			awaitAck(cmd);
			offset += n;
			packet++;
		} while (offset < bytes.length);
	}

	static String mhz(int tenths) {
		return tenths / 10 + "." + tenths % 10;
	}
}
