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

	/** The activity to start, by simple name; MainActivity unless told. */
	static String first = "MainActivity";

	public static void main(String[] args) {
		if (args.length > 0)
			first = args[0];
		Result result = new JUnitCore().run(Request.method(Session.class, "run"));
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
