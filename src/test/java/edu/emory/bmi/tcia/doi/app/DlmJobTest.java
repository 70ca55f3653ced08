/*
 * Runs the dlm action end to end against the TCIA API stub, which each test starts on a free port
 * from a small data file and points the application at through system properties. The JNLP path is
 * read from standard output and the manifest path from inside the JNLP, so both files are found
 * without knowing their names. Other tests cover a refused key, a missing shared list name, a
 * series the archive lacks and a missing manifest folder.
 */
package edu.emory.bmi.tcia.doi.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import edu.emory.bmi.tcia.api.utils.TCIAClientException;
import edu.emory.bmi.tcia.api.utils.TciaHelper;
import edu.emory.bmi.tcia.doi.dlm.DlmCreator;
import edu.emory.bmi.tcia.doi.dlm.utils.SeriesRecord;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.TciaApiServer;

public class DlmJobTest {

	/**
	 * The application writes here, as the getParent checks show; nothing empties it between runs,
	 * so a test compares listings rather than expecting it to be empty.
	 */
	private static final String MANIFESTS = "/tmp/doi-manifests";
	private static final String GRID = "|0|http://public.cancerimagingarchive.net:21080/wsrf/services/cagrid/NCIACoreService|TCIA production 1|true";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer tcia;

	@Before
	public void startTcia() throws IOException {
		File data = folder.newFile("tcia-data.txt");
		// Only the first two series count as public: 1.2.1 has neither count and 1.3.1 lacks an
		// image count, so the manifest leaves both out, and the 5.7916058E7 bytes of 1.1.2 must
		// come out as 57916058.
		Files.write(data.toPath(), Arrays.asList(
				"lung|P1|1.1|1.1.1|57916058|100",
				"lung|P1|1.1|1.1.2|5.7916058E7|80",
				"lung|P2|1.2|1.2.1||",
				"lung|P3|1.3|1.3.1|1000|"), StandardCharsets.UTF_8);
		tcia = TciaApiServer.start(0, "test-key", data.getPath());
		new File(MANIFESTS).mkdirs();
		System.setProperty("tcia.api.baseurl", "http://localhost:" + tcia.getAddress().getPort());
		System.setProperty("tcia.api.key", "test-key");
	}

	@After
	public void stopTcia() {
		System.clearProperty("tcia.api.baseurl");
		System.clearProperty("tcia.api.key");
		tcia.stop(0);
	}

	@Test
	public void writesJnlpAndManifestOfThePublicSeries() throws IOException {
		AppRun run = new AppRun("-action", "dlm", "-sharedList", "lung");
		Matcher created = Pattern.compile("(\\S+) was successfully created").matcher(run.out);
		assertTrue(run.out + run.err, created.find());
		File jnlp = new File(created.group(1));
		assertEquals(MANIFESTS, jnlp.getParent());

		Matcher argument = Pattern.compile("<argument>(.+)</argument>").matcher(new String(Files.readAllBytes(jnlp.toPath()), StandardCharsets.UTF_8));
		assertTrue(argument.find());
		File manifest = new File(argument.group(1));
		assertEquals(MANIFESTS, manifest.getParent());
		// Image count comes before byte count in each line, the reverse of the data file; for
		// example, 1.1.1 gives 100 and then 57916058.
		assertEquals(Arrays.asList(
				"DOI|P1|1.1|1.1.1|Yes|100|57916058" + GRID,
				"DOI|P1|1.1|1.1.2|Yes|80|57916058" + GRID),
				Files.readAllLines(manifest.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void wrongKeyWritesNoJnlp() {
		System.setProperty("tcia.api.key", "wrong-key");
		// Equal listings before and after show that no JNLP or manifest was written when the key
		// is refused.
		String[] before = new File(MANIFESTS).list();
		AppRun run = new AppRun("-action", "dlm", "-sharedList", "lung");
		assertTrue(run.err, run.err.contains("Unable to access the TCIA API"));
		assertArrayEquals(before, new File(MANIFESTS).list());
	}

	@Test
	public void missingSharedListIsReportedWithTheUsage() {
		AppRun run = new AppRun("-action", "dlm");
		assertTrue(run.err, run.err.contains("[sharedList] name not specified"));
		assertTrue(run.out, run.out.startsWith(AppRun.USAGE));
	}

	@Test
	public void aSeriesTheArchiveLacksIsSkippedAndTheNextFetched() throws TCIAClientException {
		TciaHelper tcia = new TciaHelper("test-key", System.getProperty("tcia.api.baseurl"));
		// 9.9.9 is not in the data file, so the stub answers 404 for it, yet the second UID is
		// still fetched.
		List<SeriesRecord> records = tcia.getMetadataForSeries(new String[] {"{\"SeriesInstanceUID\":\"9.9.9\"}", "{\"SeriesInstanceUID\":\"1.1.1\"}"});
		assertEquals(1, records.size());
		assertEquals("1.1.1", records.get(0).getSeriesInstanceUID());
	}

	@Test
	public void missingManifestLocationGivesNoJnlp() {
		DlmCreator dlm = new DlmCreator(new File(folder.getRoot(), "missing").getPath(), "host");
		dlm.setTciaApiKey("test-key");
		dlm.setTciaApiBaseUrl(System.getProperty("tcia.api.baseurl"));
		assertNull(dlm.createJNLP("lung", null));
	}
}
