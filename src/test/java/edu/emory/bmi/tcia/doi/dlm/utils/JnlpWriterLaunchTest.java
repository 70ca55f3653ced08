/*
 * Runs JnlpWriter_5_2.launch into a byte buffer, takes the manifest path from the JNLP's argument
 * element and checks that the file holds one line for a fixed series.
 */
package edu.emory.bmi.tcia.doi.dlm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class JnlpWriterLaunchTest {

	@Test
	public void launchWritesAJnlpForTheTestManifest() throws IOException {
		ByteArrayOutputStream jnlp = new ByteArrayOutputStream();
		new JnlpWriter_5_2().launch(jnlp);
		// The pattern matches only a file directly under /tmp, so a manifest written anywhere else
		// fails the find.
		Matcher argument = Pattern.compile("<argument>(/tmp/[^/]+)</argument>").matcher(jnlp.toString("UTF-8"));
		assertTrue(jnlp.toString("UTF-8"), argument.find());
		List<String> manifest = Files.readAllLines(Paths.get(argument.group(1)), StandardCharsets.UTF_8);
		assertEquals(1, manifest.size());
		assertTrue(manifest.get(0), manifest.get(0).startsWith("TEST4|100147|1.2.840.113654.2.55.133032926508606330165457723341736723804|"));
	}
}
