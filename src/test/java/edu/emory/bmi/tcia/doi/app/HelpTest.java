/*
 * Checks option handling alone: help prints the usage and leaves stderr empty, while a missing or
 * unknown action puts an error on stderr and still prints the usage on stdout.
 */
package edu.emory.bmi.tcia.doi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpPrintsTheUsage() {
		AppRun run = new AppRun("-action", "help");
		assertTrue(run.out, run.out.startsWith(AppRun.USAGE));
		assertEquals("", run.err);
	}

	@Test
	public void missingActionIsReportedWithTheUsage() {
		AppRun run = new AppRun("-url", "http://example.org");
		assertTrue(run.err, run.err.contains("Missing mandatory option [action]"));
		assertTrue(run.out, run.out.startsWith(AppRun.USAGE));
	}

	@Test
	public void unknownActionIsReportedWithTheUsage() {
		AppRun run = new AppRun("-action", "publish");
		assertTrue(run.err, run.err.contains("Allowed values for action are"));
		assertTrue(run.out, run.out.startsWith(AppRun.USAGE));
	}
}
