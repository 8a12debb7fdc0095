/*
 * Keeps three SQLite tables in one database: server audio entries, locally saved audio files with
 * a unique filename, and a map from a server kind to its URL. SQLiteOpenHelper calls onCreate on a
 * fresh database and onUpgrade when the stored version is below DATABASE_VERSION. Each query and
 * update method gets its own handle from the helper and closes any cursor it opens. Rows are read
 * back by column position, so changing the order of columns in a CREATE statement means changing
 * the indexes used by the readers as well.
 */
package com.peltatia.ctm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CTMAudioDataDatabaseHandler extends SQLiteOpenHelper {
 
	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 12;
 
	// Database Name
	private static final String DATABASE_NAME = "CTM";
 
	// Table names
	private static final String TABLE_AUDIOLIST = "server_audio_data";
	/**
	 * The drop methods spell these table names out as literal strings, so renaming a table here
	 * also needs those strings changed.
	 */
	private static final String TABLE_LOCALAUDIODATA = "local_audio_data";
	private static final String TABLE_SERVERURLDATA = "server_url_data";
 
	// Server audio table column names
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_PARTS = "parts";
	private static final String KEY_FILENAMES = "filenames";
	private static final String KEY_DATE = "date";
	private static final String KEY_SERVER = "server";
	
	// Local files columns names
	private static final String LOCAL_KEY_ID = "id";
	private static final String LOCAL_KEY_TITLE = "title";
	private static final String LOCAL_KEY_PART = "part";
	private static final String LOCAL_KEY_DATE = "date";
	private static final String LOCAL_KEY_FILENAME = "filename";
	
	// Server URL table column names
	private static final String SERVER_KEY_ID = "id";
	private static final String SERVER_KEY_KIND = "kind";
	private static final String SERVER_KEY_URL = "url";


		
	/**
	 * Passes a null cursor factory; the database file is opened lazily, on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public CTMAudioDataDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
 
	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.getVersion();
		
		// createOnlineFilesTable and createLocalFilesTable use plain CREATE TABLE and throw if the
		// table exists, so they only run on a fresh database or right after their table has been
		// dropped.
		createOnlineFilesTable(db);
		createLocalFilesTable(db);
		createServerURLTable(db);
	}
 
	// Upgrading database: only the server URL table is created, where it is missing
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored, so every upgrade step runs this; IF NOT EXISTS
		// lets it run without error whether or not the table is already there.
		createServerURLTable(db);
	}
	
	/**
	 * Only id is constrained; as INTEGER PRIMARY KEY, SQLite assigns it when an insert leaves it
	 * out.
	 */
	private void createOnlineFilesTable(SQLiteDatabase db) {
		String CREATE_SERVER_TABLE = "CREATE TABLE " + TABLE_AUDIOLIST + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TITLE + " TEXT,"
				+ KEY_PARTS + " TEXT," + KEY_DATE + " TEXT," + KEY_FILENAMES + " TEXT,"
				+ KEY_SERVER + " TEXT" + ")";
		db.execSQL(CREATE_SERVER_TABLE);
	}
	
	private void createLocalFilesTable(SQLiteDatabase db) {
		// The unique filename means a second insert of the same filename fails the constraint,
		// which is why addLocalAudioDataObjectToDB deletes the old row first.
		String CREATE_LOCAL_TABLE = "CREATE TABLE " + TABLE_LOCALAUDIODATA + "("
				+ LOCAL_KEY_ID + " INTEGER PRIMARY KEY," + LOCAL_KEY_TITLE + " TEXT,"
				+ LOCAL_KEY_PART + " TEXT," + LOCAL_KEY_DATE + " TEXT," + LOCAL_KEY_FILENAME + " TEXT unique" + ")";
		db.execSQL(CREATE_LOCAL_TABLE);
	}
	
	private void createServerURLTable(SQLiteDatabase db) {
		// The unique kind lets replace() swap out the URL for an existing kind instead of adding a
		// second row.
		String CREATE_SERVER_URL_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SERVERURLDATA + "("
				+ SERVER_KEY_ID + " INTEGER PRIMARY KEY," + SERVER_KEY_KIND + " TEXT unique,"
				+ SERVER_KEY_URL + " TEXT" + ")";
		db.execSQL(CREATE_SERVER_URL_TABLE);
	}
	
	/**
	 * Dropping and recreating removes every row, and ids in the new table are assigned from the
	 * start again.
	 */
	public void deleteAudioDataTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS server_audio_data");
		createOnlineFilesTable(db);
	}
	
	public void deleteLocalAudioDataTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS local_audio_data");
		createLocalFilesTable(db);
	}
	
	public void deleteServerURLDataTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS server_url_data");
		createServerURLTable(db);
	}
	
	/**
	 * replace() deletes any row with the same kind before inserting, so adding ("stream", "a") and
	 * then ("stream", "b") leaves one row whose url is "b", under a new id.
	 */
	public void addServerURLToDB (String inKey, String inValue) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(SERVER_KEY_KIND, inKey);
		values.put(SERVER_KEY_URL, inValue);
		
		// Inserting Row
		db.replace(TABLE_SERVERURLDATA, null, values);
	}
	
	/**
	 * An empty table gives an empty map; a key seen twice keeps the last value read.
	 */
	public HashMap<String,String> getServerURLFromDB() {
		HashMap<String,String> serverURLs = new HashMap<String,String>();
		
		String selectQuery = "SELECT  * FROM " + TABLE_SERVERURLDATA;
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);


		if (cursor.moveToFirst()) {
			do {
				// Index 1 is kind and index 2 is url, following the CREATE order; the id at index
				// 0 is skipped.
				serverURLs.put(cursor.getString(1), cursor.getString(2));
				
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return serverURLs;
	}
 
	// Adding new Audiolist
	void addAudioDataObjectToDB(CTMServerAudioDataObject inAudio) {
		// No id is put and no other column is unique, so replace() never finds a conflict here and
		// always inserts a new row; adding the same entry twice stores it twice.
		SQLiteDatabase db = this.getWritableDatabase();
 
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, inAudio.getTitle()); // Audio Name
		values.put(KEY_PARTS, inAudio.getParts());
		values.put(KEY_FILENAMES, inAudio.getFileNames());
		values.put(KEY_DATE, inAudio.getDate()); // Date entered
		values.put(KEY_SERVER, inAudio.getServer());

		// Inserting Row
		db.replace(TABLE_AUDIOLIST, null, values);
	}
 
	// Getting single Audiolist
	public CTMServerAudioDataObject getAudioDataObjectAtID(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
 
		// The projection lists the columns explicitly, so indexes 0 to 5 below follow this array
		// and not the table order.
		Cursor cursor = db.query(TABLE_AUDIOLIST, new String[] { KEY_ID,
				KEY_TITLE, KEY_PARTS, KEY_FILENAMES, KEY_DATE, KEY_SERVER }, KEY_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();
 
		// When no row has the id, moveToFirst leaves the cursor before the first row and the
		// getString calls throw.
		CTMServerAudioDataObject audioList = new CTMServerAudioDataObject(Integer.parseInt(cursor.getString(0)),
				cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
		
		cursor.close();
		return audioList;
	}
	
	// Getting All Audiolist
	public List<CTMServerAudioDataObject> getAllAudioDataObjectsFromDB() {
		// Returns an empty list, never null, when the table has no rows.
		List<CTMServerAudioDataObject> audioListList = new ArrayList<CTMServerAudioDataObject>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_AUDIOLIST;
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
 
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				CTMServerAudioDataObject audioList = new CTMServerAudioDataObject();
				audioList.setId(Integer.parseInt(cursor.getString(0)));
				audioList.setTitle(cursor.getString(1));
				audioList.setParts(cursor.getString(2));
				audioList.setFileNames(cursor.getString(3));
				audioList.setDate(cursor.getString(4));
				audioList.setServer(cursor.getString(5));
				
				// Adding audio object to list
				audioListList.add(audioList);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// An empty table only writes a verbose log line here; the empty list is still returned.
		if (audioListList.size() == 0) {
			Log.v("CTM DEBUG", "UMM CANT HAPPEN");
		}
 
		return audioListList;
	}
 
	// Updating single Audiolist
	public int updateAudioDataObjectInDB(CTMServerAudioDataObject audioList) {
		// Matches the row by getId() and overwrites all five other columns; returns the number of
		// rows changed, 0 when no row has that id.
		SQLiteDatabase db = this.getWritableDatabase();
 
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, audioList.getTitle());
		values.put(KEY_PARTS, audioList.getParts());
		values.put(KEY_DATE, audioList.getDate());
		values.put(KEY_FILENAMES, audioList.getFileNames());
		values.put(KEY_SERVER, audioList.getServer());
		
		// updating row
		return db.update(TABLE_AUDIOLIST, values, KEY_ID + " = ?",
				new String[] { String.valueOf(audioList.getId()) });
	}
 
	// Deleting single Audiolist
	public void deleteAudioDataObjectByIdFromDB(CTMServerAudioDataObject audioList) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting an id that is not present changes nothing.
		db.delete(TABLE_AUDIOLIST, KEY_ID + " = ?",
				new String[] { String.valueOf(audioList.getId()) });
	}
	
	// Deleting single Audiolist by name
	public void deleteAudioDataObjectByNameFromDB(String inName) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Matches the filenames column exactly; since it is not unique, every row holding that
		// value is removed.
		db.delete(TABLE_AUDIOLIST, KEY_FILENAMES + " = ?",
				new String[] { inName });

	}
 
	// Getting Audiolist Count
	public int getAudioDataObjectCountFromDB() {
		// Counts by loading every row into a cursor and reading getCount, so an empty table gives
		// 0.
		String countQuery = "SELECT  * FROM " + TABLE_AUDIOLIST;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		int returnInt = cursor.getCount();
		
		cursor.close();
		return returnInt;
	}
	
	
	// Adding new Local Audiolist, replacing any entry with the same filename
	void addLocalAudioDataObjectToDB(CTMLocalAudioDataObject inAudio) {
		// Rows with the same filename are deleted before the insert, so the unique constraint on
		// filename does not reject the new row; the entry comes back with a new id.
		SQLiteDatabase db = this.getWritableDatabase();
		
		String Query = "Select * from " + TABLE_LOCALAUDIODATA + " where " + LOCAL_KEY_FILENAME + " = ?";
		Cursor cursor = db.rawQuery(Query, new String[] { String.valueOf(inAudio.getFilename()) });
		// The cursor is only used for its count and is closed in both branches before the table is
		// written.
		if(cursor.getCount()>0 ) {
		     cursor.close();
		     db.delete(TABLE_LOCALAUDIODATA, LOCAL_KEY_FILENAME + " = ?", new String[] { inAudio.getFilename() });
		}
		else {
		     cursor.close();
		}
 
		ContentValues values = new ContentValues();
		values.put(LOCAL_KEY_TITLE, inAudio.getTitle()); // Audio Name
		values.put(LOCAL_KEY_PART, inAudio.getPart());
		values.put(LOCAL_KEY_FILENAME, inAudio.getFilename());
		values.put(LOCAL_KEY_DATE, inAudio.getDate()); // Date entered

		// Inserting Row
		db.insert(TABLE_LOCALAUDIODATA, null, values);
	}
	
	// Getting all local Audiolist
	public List<CTMLocalAudioDataObject> getAllLocalAudioDataObjectsFromDB() {
		// An empty table gives an empty list, but any exception while opening or reading returns
		// null instead, so callers must check for null.
		List<CTMLocalAudioDataObject> audioListList = new ArrayList<CTMLocalAudioDataObject>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_LOCALAUDIODATA;
		
		try {
		
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.rawQuery(selectQuery, null);	 
	 
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					CTMLocalAudioDataObject audioList = new CTMLocalAudioDataObject();
					audioList.setId(Integer.parseInt(cursor.getString(0)));
					audioList.setTitle(cursor.getString(1));
					audioList.setPart(cursor.getString(2));
					// Filename is index 4 and date index 3, matching the CREATE order id, title,
					// part, date, filename.
					audioList.setFilename(cursor.getString(4));
					audioList.setDate(cursor.getString(3));
					
					
					// Adding audio object to list
					audioListList.add(audioList);
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		catch (Exception e) {
			Log.v("CTM",e.getLocalizedMessage());
			audioListList = null;
		}
			
		return audioListList;
	}
	 
	// Updating single Audiolist
	public int updateLocalAudioDataObjectInDB(CTMLocalAudioDataObject audioList) {
		// Matches the row by getId() and returns the number of rows changed, 0 when the id is
		// absent.
		SQLiteDatabase db = this.getWritableDatabase();
 
		ContentValues values = new ContentValues();
		values.put(LOCAL_KEY_TITLE, audioList.getTitle());
		values.put(LOCAL_KEY_PART, audioList.getPart());
		values.put(LOCAL_KEY_DATE, audioList.getDate());
		values.put(LOCAL_KEY_FILENAME, audioList.getFilename());
		
		// updating row
		return db.update(TABLE_LOCALAUDIODATA, values, LOCAL_KEY_ID + " = ?",
				new String[] { String.valueOf(audioList.getId()) });
	}
 
	// Deleting single Audiolist
	public void deleteLocalAudioDataObjectByIdFromDB(CTMLocalAudioDataObject audioList) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_LOCALAUDIODATA, LOCAL_KEY_ID + " = ?",
				new String[] { String.valueOf(audioList.getId()) });
	}
	
	// Deleting single Audiolist by name
	public void deleteLocalAudioDataObjectByNameFromDB(String inName) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Filename is unique, so this removes at most one row.
		db.delete(TABLE_LOCALAUDIODATA, LOCAL_KEY_FILENAME + " = ?",
				new String[] { inName });

	}
 
	// Getting Audiolist Count
	public int getLocalAudioDataObjectCountFromDB() {
		// Counts by loading every row and reading getCount; 0 for an empty table.
		String countQuery = "SELECT  * FROM " + TABLE_LOCALAUDIODATA;
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		int returnInt = cursor.getCount();
		
		cursor.close();
		return returnInt;
	}
}
