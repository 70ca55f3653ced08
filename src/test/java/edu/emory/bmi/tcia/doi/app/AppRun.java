/*
 * Captures everything TciaDoiClientAPP.main prints by pointing System.out and System.err at byte
 * buffers for the call, then keeps both as strings in the default charset.
 */
package edu.emory.bmi.tcia.doi.app;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs TciaDoiClientAPP.main as the command line does and keeps what it printed.
 */
class AppRun {

	static final String USAGE = "usage: java -jar TciaDoiClientAPP.jar";

	final String out;
	final String err;

	AppRun(String... args) {
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			TciaDoiClientAPP.main(args);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		out = outBytes.toString();
		err = errBytes.toString();
	}
}
