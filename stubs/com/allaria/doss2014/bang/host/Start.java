/*
 * The start: runs the app in its host (Robolectric) with the speaker and media-library stand-ins,
 * and takes typed commands from standard input, one a line (see README).
 */
package com.allaria.doss2014.bang.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {

	public static void main(String[] args) {
		// the activity to start, handed to the session (which runs in Robolectric's class loader)
		System.setProperty("start.activity", args.length > 0 ? args[0] : "MainActivity");
		Result result = new JUnitCore().run(Request.method(Session.class, "run"));
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
