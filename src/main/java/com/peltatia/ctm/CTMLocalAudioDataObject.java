/*
 * Plain mutable record of one downloaded audio part: an int id, a title, a part label, a file name
 * and a date string, read and written through its getters and setters.
 */
package com.peltatia.ctm;

/**
 * Mutable holder for one downloaded audio part. All fields are package-visible.
 */
public class CTMLocalAudioDataObject {
	int id;
	String title;
	String part;
	String filename;
	String date;

	public CTMLocalAudioDataObject() {

	}

	/**
	 * The id stays at its default 0 here until setId is called.
	 */
	public CTMLocalAudioDataObject(String title, String part, String filename, String date) {
		this.title = title;
		this.part = part;
		this.filename = filename;
		this.date = date;
	}

	// property get's
	public int getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getPart() {
		return part;
	}
	public String getFilename() {
		return filename;
	}
	public String getDate() {
		return date;
	}

	// property set's
	public void setId(int id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setPart(String part) {
		this.part = part;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public void setDate(String date) {
		this.date = date;
	}
}
