/*
 * Immutable holder for one headline's six text fields, set once by the constructor and read back
 * through getters by the list adapter.
 */
package com.peltatia.ctm;

public class NewsEntry {

	private final String title;
	/**
	 * Raw text; the adapter tries to read it as yyyy-MM-dd HH:mm:ss and shows it unchanged when
	 * that fails.
	 */
	private final String date;
	private final String id;
	private final String thumbURL;
	private final String category;
	private final String author;

	public NewsEntry(String title, String date, String id, String thumbURL, String category, String author) {
		this.title = title;
		this.date = date;
		this.id = id;
		this.thumbURL = thumbURL;
		this.category = category;
		this.author = author;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getId() {
		return id;
	}
	
	public String getThumbURL() {
		return thumbURL;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getAuthor() {
		return author;
	}	
}
