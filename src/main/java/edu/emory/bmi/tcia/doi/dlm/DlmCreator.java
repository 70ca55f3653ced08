/*
 * Builds an NBIA Download Manager JNLP file for a TCIA shared list. The public createJNLP fetches
 * the list's series UIDs and their metadata through TciaHelper, then hands the records to
 * JnlpWriter_5_2, which writes a manifest and the JNLP into manifestFileLocation. setTciaApiKey
 * and setTciaApiBaseUrl must be called before createJNLP, because getDataFromTCIA reads those
 * fields then. Failures are printed rather than thrown, and the caller gets null instead of a
 * path. The user ID and password written into the JNLP come from the field initializers.
 */
package edu.emory.bmi.tcia.doi.dlm;

import edu.emory.bmi.tcia.api.utils.TCIAClientException;
import edu.emory.bmi.tcia.api.utils.TciaHelper;
import edu.emory.bmi.tcia.doi.dlm.utils.JnlpWriter_5_2;
import edu.emory.bmi.tcia.doi.dlm.utils.SeriesRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

/*
-----------------------------------
Handles the job of creating the JNLP
file that points to a manifest text
file listing the downloadable series.
-----------------------------------
*/
public class DlmCreator {
	
	private String nbiaDownloadHostName;
	private String userID = "nbia_guest";
	private String password = "";
	private String apiKey;
	private String apiBaseUrl;
	private String manifestFileLocation;

	public DlmCreator( String location, String downloadHostName ) {
		this.manifestFileLocation = location;
		this.nbiaDownloadHostName = downloadHostName;
	}
	
	/**
	 * Returns the absolute path of the written JNLP, or null when the TCIA lookup or the writing
	 * fails.
	 */
	public String createJNLP( String sharedList, String jnlpPath ) {
		
		String jnlpFilename = null;
		try {
			// First retrieve metadata for sharedList
			// from the TCIA API...
			List<SeriesRecord> records = getDataFromTCIA( sharedList );
			// Then create the jnlp file...
			jnlpFilename = createJNLP( records );
			
		} catch (IOException e) {
			System.err.println("Unable to create JNLP file for Download Manager");
			e.printStackTrace();
		} catch (TCIAClientException e) {
			System.err.println("Unable to access the TCIA API");
			e.printStackTrace();
		}
		return jnlpFilename;
	}
	
	private String createJNLP( List<SeriesRecord> records ) throws IOException {
		
		JnlpWriter_5_2 jnlp = new JnlpWriter_5_2( records, manifestFileLocation );
		jnlp.setDownloadServerHostName( nbiaDownloadHostName );
		jnlp.setUserID( userID );
		jnlp.setPassword( password );
		
		// The name takes 8 random letters or digits, such as "doiJNLP-Xy7kP2mQ.jnlp", so repeated
		// calls write separate files in the same directory.
		File jnlpFile = new File( manifestFileLocation + "/" + "doiJNLP-" + RandomStringUtils.random( 8, true, true ) + ".jnlp");
		
		// Step 1: Create the JNLP file...
		FileOutputStream jnlpfos = null;
		try {
			// Opening the stream creates the file, or truncates an existing one.
			jnlpfos = new FileOutputStream( jnlpFile );
			if( !jnlpFile.exists() ) {
				jnlpFile.createNewFile();
			}
		} catch (FileNotFoundException e1) {
			System.err.println( "ERROR: Unable to create FileOutputStream" );
			e1.printStackTrace();
		} catch (IOException e) {
			System.err.println( "ERROR: Unable to create empty jnlp file" );
			e.printStackTrace();
		}

		// Step 2: Populate the JNLP file...
		try {
			// writeJnlpFile also creates the manifest that this JNLP names, so both files end up
			// in manifestFileLocation.
			jnlp.writeJnlpFile( jnlpfos );
		} catch (IOException e) {
			System.err.println( "ERROR: Unable to write populated jnlp file" );
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and after a write failure, so the stream is closed before either
			// return.
			if( jnlpfos != null ) {
				try {
					jnlpfos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return jnlpFile.getAbsolutePath();
	}
	
	/*
	 Obtains the series records for the Series UIDs that are associated with the sharedList
	 */
	private List<SeriesRecord> getDataFromTCIA( String sharedList ) throws TCIAClientException {
		
		// Uses the key and base URL from the setters, which are null until those are called.
		TciaHelper tcia = new TciaHelper( apiKey, apiBaseUrl );
		// The shared list name resolves to series UIDs, which are then looked up for per-series
		// metadata.
		String[] seriesInstanceUIDs = tcia.getSharedListData( sharedList );
		List<SeriesRecord> records = tcia.getMetadataForSeries( seriesInstanceUIDs );
		return records;
	}
	
	public void setTciaApiKey( String apiKey ) {
		this.apiKey = apiKey;
	}

	public void setTciaApiBaseUrl( String apiBaseUrl ) {
		this.apiBaseUrl = apiBaseUrl;
	}
}
