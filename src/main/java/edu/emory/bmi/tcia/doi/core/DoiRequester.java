/*
 * Registers a new DOI with the EZID service. The setters collect DataCite metadata and a target
 * URL. createDOI then builds an identifier from a shoulder plus a random suffix, logs in with the
 * stored credentials, submits the identifier with its metadata and shuts the client down. The
 * setters must run before createDOI, because generateMetadata reads the fields only at that point,
 * and any field left unset is sent as null.
 */
package edu.emory.bmi.tcia.doi.core;

import edu.ucsb.nceas.ezid.EZIDClient;

import java.util.HashMap;

import org.apache.commons.lang3.RandomStringUtils;

public class DoiRequester {

	private String username;
	private String password;
	private String url;
	private String creator;
	private String title;
	private String publisher;
	private String pubYear;
	private String resourceType;
	
	public DoiRequester( String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public void setLocation( String url ) {
		this.url = url;
	}
	
	public void setCreator( String creator ) {
		this.creator = creator;
	}
	
	public void setTitle( String title ) {
		this.title = title;
	}
	
	public void setPublisher( String publisher ) {
		this.publisher = publisher;
	}
	
	public void setPublicationYear( String pubYear ) {
		this.pubYear = pubYear;
	}
	
	public void setResourceType( String resourceType ) {
		this.resourceType = resourceType;
	}
	
	/*
	-------------------------------
	Returns the DOI of the dataset 
	-------------------------------
	*/
	public String createDOI( String doiShoulder ) {
		// First, we create a doi UID using RandomStringUtils.
		String doiUID = RandomStringUtils.random( 8, true, true );
		// The suffix is 8 random letters or digits joined with a dot, so a shoulder "S" yields
		// something like "S.aB3x9Q7z".
		String identifier = doiShoulder + "." + doiUID;
		
		// Metadata Supplied
		HashMap<String, String> metadata = generateMetadata( identifier );
	
		EZIDClient client = new EZIDClient();
		client.login( username, password );
		
		try {
			client.create( identifier, metadata);
		} catch (InterruptedException e) {
			System.err.println("Create operation interrupted. " + e.getMessage() );
			// Not created: the caller reports only a non-empty identifier.
			Thread.currentThread().interrupt();
			identifier = "";
		}
		// Reached after success and after an interruption alike, so the client is shut down in
		// both cases.
		client.shutdown();
		return identifier;
	}
	
	private HashMap<String, String> generateMetadata(String identifier) {
		
		HashMap<String, String> metadata = new HashMap<String, String>();
		metadata.put("datacite.title", this.title );
		metadata.put("datacite.creator", this.creator);
		metadata.put("datacite.publisher", this.publisher );
		metadata.put("datacite.publicationyear", this.pubYear );
		metadata.put("datacite.resourcetype", this.resourceType );
		// "_target" carries the location given to setLocation.
		metadata.put("_target", this.url);
		return metadata;
	}

	public String getDOI() {
		return null;
	}
}
