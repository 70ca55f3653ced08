/*
 * Mutable holder for one series, filled through its setters; unset fields stay null or zero, and
 * the byte count is a long so a series above 2 GB still fits, while the image count is an int.
 */
package edu.emory.bmi.tcia.doi.dlm.utils;

/**
 * One series of a shared list, as written to a line of the download manifest.
 */
public class SeriesRecord {

	private String pid;
	private String studyInstanceUID;
	private String seriesInstanceUID;
	private int imageCount;
	private long byteCount;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	public void setStudyInstanceUID(String studyInstanceUID) {
		this.studyInstanceUID = studyInstanceUID;
	}

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	public void setSeriesInstanceUID(String seriesInstanceUID) {
		this.seriesInstanceUID = seriesInstanceUID;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public long getByteCount() {
		return byteCount;
	}

	public void setByteCount(long byteCount) {
		this.byteCount = byteCount;
	}
}
