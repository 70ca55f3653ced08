/*
 * Runs the doi action against the EZID stub on a free port, then reads the created identifier back
 * over HTTP to check the metadata the application sent; a run without a title must create nothing.
 */
package edu.emory.bmi.tcia.doi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.EzidServer;

public class DoiJobTest {

	private HttpServer ezid;
	private String ezidUrl;

	@Before
	public void startEzid() throws IOException {
		// The stub accepts only these credentials, so creation succeeds only if the application
		// logs in with them.
		ezid = EzidServer.start(0, "apitest", "apitest");
		ezidUrl = "http://localhost:" + ezid.getAddress().getPort();
		System.setProperty("ezid.url", ezidUrl);
	}

	@After
	public void stopEzid() {
		System.clearProperty("ezid.url");
		ezid.stop(0);
	}

	@Test
	public void createsTheIdentifierWithItsMetadata() throws IOException {
		AppRun run = new AppRun("-action", "doi", "-url", "http://example.org/lung", "-creator", "Doe, Jane", "-title", "Lung scans");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The identifier must be doi:10.5072/FK2/ followed by TCIA, the current year and eight
		// letters or digits.
		Matcher created = Pattern.compile("(doi:10\\.5072/FK2/TCIA\\." + year + "\\.[A-Za-z0-9]{8}) was successfully created").matcher(run.out);
		assertTrue(run.out + run.err, created.find());

		String identifier = created.group(1);
		Scanner record = new Scanner(new URL(ezidUrl + "/id/" + identifier).openStream(), "UTF-8").useDelimiter("\\A");
		// Compared as sets because the client sends metadata in HashMap order, which is not fixed,
		// and the stub echoes it back in the order received.
		assertEquals(new HashSet<String>(Arrays.asList(
				"success: " + identifier,
				"datacite.title: Lung scans",
				"datacite.creator: Doe, Jane",
				"datacite.publisher: The Cancer Imaging Archive",
				"datacite.publicationyear: " + year,
				"datacite.resourcetype: Image/DICOM",
				"_target: http://example.org/lung")),
				new HashSet<String>(Arrays.asList(record.next().split("\n"))));
	}

	@Test
	public void withoutTitleNothingIsCreated() {
		AppRun run = new AppRun("-action", "doi", "-url", "http://example.org/lung", "-creator", "Doe, Jane");
		assertTrue(run.err, run.err.contains("[title] not specified"));
		assertTrue(run.out, run.out.startsWith(AppRun.USAGE));
		// the EZID stand-in prints each identifier it creates
		assertFalse(run.out, run.out.contains("doi:"));
	}
}
