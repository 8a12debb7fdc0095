/*
 * Holds one audio entry as plain strings for the title, parts, date, file names and server, plus
 * an integer id. Values arrive through either constructor or the setters, and none of them are
 * validated or parsed.
 */
package com.peltatia.ctm;

public class CTMServerAudioDataObject {
	String title;
	int id;
	String parts;
	String date;
	String fileNames;
	String server;

	public CTMServerAudioDataObject() {

	}
	public CTMServerAudioDataObject(int id, String title, String parts, String date, String fileNames, String server) {
		this.title = title;
		this.id = id;
		this.parts = parts;
		this.date = date;
		this.fileNames = fileNames;
		this.server = server;
	}
	
	/**
	 * The id is not set here, so it keeps the int default of 0 until setId is called.
	 */
	public CTMServerAudioDataObject(String title, String part, String date, String fileNames, String server) {
		this.title = title;
		this.parts = part;
		this.date = date;
		this.fileNames = fileNames;
		this.server = server;
	}

	// property get's
	public int getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getFileNames() {
		return fileNames;
	}
	public String getParts() {
		return parts;
	}
	public String getDate() {
		return date;
	}
	public String getServer() {
		return server;
	}
	
	// property set's
	public void setId(int id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setFileNames(String fileNames) {
		this.fileNames = fileNames;
	}
	/**
	 * The argument is named part but is stored in parts.
	 */
	public void setParts(String part) {
		this.parts = part;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setServer(String server) {
		this.server = server;
	}
}
