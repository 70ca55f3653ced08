/*
 * Writes a pipe-separated manifest of series, then a JNLP document that launches the NBIA Download
 * Manager with that manifest's absolute path as its argument. writeJnlpFile uses a manifest built
 * from the records, while launch uses a fixed one-line test manifest in /tmp. Both delete the
 * manifest and rethrow when printing fails. print puts the host name, user ID and password into
 * the XML, so the setters must run first or the text "null" appears there.
 */
package edu.emory.bmi.tcia.doi.dlm.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

public class JnlpWriter_5_2 extends JNLPWriter {

	public JnlpWriter_5_2() {
		super();
	}
	
	public JnlpWriter_5_2( List<SeriesRecord> records, String location ) {
		super( records, location );
	}

	@Override
	public void launch(OutputStream os) throws IOException {
		File manifest = null;
		
		try {
			manifest = createTestManifestFile();
			print( manifest, os );
		} catch (IOException e) {
			// manifest is set only once the test manifest exists, so a failure while creating it
			// leaves nothing to delete here.
			if (manifest != null) {
				manifest.delete();
			}
			throw e;
		}
	}
	
	
	/*
	Creates the manifest file and writes the jnlp file to the given stream...
	 */
	public void writeJnlpFile(FileOutputStream os) throws IOException {
		File manifest = null;
		
		try {
			manifest = createManifestFile();
			print( manifest, os );
		} catch (IOException e) {
			// Removes a manifest that no JNLP will point to once printing has failed.
			if (manifest != null) {
				manifest.delete();
			}
			throw e;
		}
	}
	
	public void print(File manifestFile, OutputStream os) throws IOException {
		// w is never closed here, so os stays open and the caller closes it.
		PrintStream w = new PrintStream(os);
	
		w.println("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>");
		w.println("<!-- JNLP File  -->");
		w.println("<jnlp codebase=\"https://tcia.uams.edu/ncia/\" spec=\"1.0+\">");
		w.println();
		w.println("<information>");
		w.println("  <title>NBIA Download Manager</title>");
		w.println("  <vendor>NCICB</vendor>");
		w.println("  <description>NBIA Download Manager</description>");
		w.println("  <homepage href=\"https://" + this.downloadServerHostName + "/ncia/welcome.jsp\"/>");
		w.println("  <description kind=\"short\">NBIA Download Manager</description>");
		w.println("</information>");
		w.println();
		w.println("<application-desc main-class=\"gov.nih.nci.nbia.Application\">");
		// The download manager gets only this path, so the manifest must stay where it was
		// written.
		w.println("  <argument>" + manifestFile.getAbsolutePath() + "</argument>");
		w.println("</application-desc>");
		w.println();
		w.println("<security>");
		w.println("<all-permissions/>");
		w.println("</security>");
		w.println("<update check=\"always\" policy=\"always\"/>");
		w.println();
		w.println("  <resources>");
		w.println("    <j2se href=\"http://java.sun.com/products/autodl/j2se\" java-vm-args=\"-Xincgc\" version=\"1.6+\"/>");
		w.println("    <jar href=\"NBIADownloadManager.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/nbia-util.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/nbia-services-grid.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/log4j-1.2.15.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/httpcore-4.1.3.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/httpclient-4.1.3.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/commons-logging-1.1.1.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/commons-lang-2.4.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/commons-io-1.4.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/commons-compress-1.4.1.jar\"/>");
		w.println("    <jar href=\"download-mgr-dependencies/commons-codec-1.3.jar\"/>");
		w.println();
		w.println("    <property name=\"jnlp.localSeriesDownloader.className\" value=\"gov.nih.nci.nbia.download.LocalSeriesDownloader\"/> ");
		w.println("    <property name=\"jnlp.remoteSeriesDownloader.className\" value=\"gov.nih.nci.nbia.download.RemoteSeriesDownloader\"/> ");
		w.println();
		w.println("    <property name=\"jnlp.includeAnnotation\" value=\"true\"/>");
		// These values come from setUserID and setPassword.
		w.println("    <property name=\"jnlp.userId\" value=\"" + userID + "\"/>");
		w.println("    <property name=\"jnlp.password\" value=\"" + password + "\"/>");
		w.println("    <property name=\"jnlp.codebase\" value=\"https://" + this.downloadServerHostName + "/ncia\"/>");
		w.println("    <property name=\"jnlp.downloadServerUrl\" value=\"https://" + this.downloadServerHostName + "/nbia-download/servlet/DownloadServlet\"/>");
		w.println("    <property name=\"jnlp.noofretry\" value=\"4\"/>");
		w.println();
		w.println("  </resources>");
		w.println("</jnlp>");
	}
	
	public File createManifestFile() throws IOException {
		PrintStream w = null;
		
		try {
			// createTempFile adds its own random digits between prefix and suffix, giving a name
			// like "manifest-aB3x9Q7z123456.txt". It throws IOException if manifestFileLocation is
			// not an existing directory.
			File manifest = File.createTempFile("manifest-" + RandomStringUtils.random( 8, true, true ), ".txt", new File( manifestFileLocation ));

			w = new PrintStream( manifest );

			// Writes one line per record with fields split by '|'. The fields are the label, pid,
			// study UID, series UID, image count and byte count, followed by fixed values. An
			// empty record list yields an empty manifest.
			for (SeriesRecord r : records) {
				// Add DOI as first field
				w.println( "DOI"
						+ "|" + r.getPid()
						+ "|" + r.getStudyInstanceUID()
						+ "|" + r.getSeriesInstanceUID()
						+ "|Yes"
						+ "|" + r.getImageCount()
						+ "|" + r.getByteCount()
						+ "|0"
						+ "|http://" + this.downloadServerHostName + ":21080/wsrf/services/cagrid/NCIACoreService"
						+ "|TCIA production 1"
						+ "|true");
			}
			return manifest;
		} finally {
			if (w != null) {
				w.close();
			}
		}
	}
	
	public File createTestManifestFile() throws IOException {
		PrintStream w = null;

		try {
			// Always written to /tmp, whatever manifestFileLocation holds.
			File manifest = File.createTempFile("manifest", ".txt", new File("/tmp"));

			w = new PrintStream(manifest);

			// A single fixed record that does not depend on the records list.
			w.println("TEST4" 
					+ "|100147"
					+ "|1.2.840.113654.2.55.133032926508606330165457723341736723804"
					+ "|1.2.840.113654.2.55.247854884634057477137769379611681725965"
					+ "|No"
					+ "|100"
					+ "|57916058"
					+ "|0"
					+ "|http://grid-host.example:21080/wsrf/services/cagrid/NCIACoreService"
					+ "|NCI-1"
					+ "|true");

			return manifest;
		} finally {
			if (w != null) {
				w.close();
			}
		}
	}
}
