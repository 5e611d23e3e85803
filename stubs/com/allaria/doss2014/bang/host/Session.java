/*
 * One interactive run of the app in its host, started by Start: reads commands from standard
 * input and prints, after each, the top screen, its texts, the latest toast and what the speaker got.
 */
package com.allaria.doss2014.bang.host;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Session {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		Host host = new Host();
		String name = System.getProperty("start.activity", "MainActivity");
		Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(
				name.startsWith("com.") ? name : "com.allaria.doss2014.bang." + name);
		host.start(first);
		host.pass(4000);
		report(host);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			try {
				switch (w[0]) {
				case "quit":
					return;
				case "touch":
					host.touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
					break;
				case "drag":
					host.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
					break;
				case "click":
					host.click(w[1]);
					break;
				case "row":
					host.row(w[1], Integer.parseInt(w[2]));
					break;
				case "key":
					host.key(w[1].equals("back") ? KeyEvent.KEYCODE_BACK
							: w[1].equals("volume_up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
					break;
				case "dialog":
					host.answer(w[1].equals("ok"));
					break;
				case "song":
					host.addSong(w[1], w[2], w[3], Integer.parseInt(w[4]));
					break;
				case "card":
					host.speaker.loadCard(line.trim().substring(5).split("\\s+"));
					break;
				case "station":
					// A station is kept in tenths: 87.5 gives 875.
					host.speaker.stations.add(Math.round(Float.parseFloat(w[1]) * 10));
					break;
				case "speaker":
					if (w[1].equals("mode"))
						host.speaker.pressMode(Integer.parseInt(w[2]));
					else
						host.speaker.pressVolume(Integer.parseInt(w[2]));
					break;
				case "wait":
					host.pass(Long.parseLong(w[1]));
					break;
				case "shot":
					host.shot(w[1]);
					break;
				// Blank lines and unknown commands skip the pause and the report.
				case "":
					continue;
				default:
					System.out.println("unknown command: " + w[0]);
					continue;
				}
				host.pass(300);
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			report(host);
		}
	}

	private static void report(Host host) {
		System.out.println("screen: " + host.screen());
		System.out.println("texts: " + host.texts());
		System.out.println("toast: " + host.toast());
		System.out.println("speaker got: " + host.speaker.takeGot());
		System.out.flush();
	}
}
