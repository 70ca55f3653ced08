/*
 * Abstract base that holds what a JNLP writer needs: the series records, the manifest directory,
 * the download host and the credentials. These are set through a constructor and the setters
 * before a subclass writes output. The no-argument constructor starts with an empty list, while
 * the other keeps the list reference it is given.
 */
package edu.emory.bmi.tcia.doi.dlm.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class JNLPWriter {

	protected List<SeriesRecord> records;
	
	protected String downloadServerHostName;
	protected String userID;
	protected String password;
	protected String manifestFileLocation;

	public JNLPWriter() {
		records = new ArrayList<SeriesRecord>();
	}
	
	public JNLPWriter( List<SeriesRecord> records, String location ) {
		this.records = records;
		this.manifestFileLocation = location;
	}

	public List<SeriesRecord> getRecords() {
		return records;
	}

	public void setRecords(List<SeriesRecord> records) {
		this.records = records;
	}
	
	public void setUserID( String userID ) {
		this.userID = userID;
	}
	
	public void setPassword( String password ) {
		this.password = password;
	}
	
	/**
	 * Subclasses write a complete JNLP document to os.
	 */
	abstract public void launch(OutputStream os) throws IOException;
	
	public String getDownloadServerHostName() {
		return downloadServerHostName;
	}

	public void setDownloadServerHostName(String downloadServerHostName) {
		this.downloadServerHostName = downloadServerHostName;
	}
}
