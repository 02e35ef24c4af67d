/*
 * Records which audio and image items belong to a batch in the upload_delete table, tagging each
 * row with a type code, "1" for audio and "2" for images, so one table holds both kinds. Writes
 * and reads borrow the shared connection from DatabaseManager and release it before returning. The
 * constructor must run first so that the manager is initialized.
 */
package com.elneto.bureau.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.bureau.bean.AudioInfo;
import com.elneto.bureau.bean.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class DeleteDao {
	public static final String TABLE_NAME = "upload_delete";
	
	public static final String COLUMN_NAME_BATCH_ID = "batch_id";
	public static final String COLUMN_NAME_TYPE = "delete_type";
	public static final String COLUMN_NAME_DELETE_ID = "delete_id";
	
	private SunnyDbOpenHelper dbHelper;
	
	/**
	 * Both the helper and the manager are process-wide singletons, so several DAOs share the same
	 * database.
	 */
	public DeleteDao(Context context){
		dbHelper = SunnyDbOpenHelper.getInstance(context);
		DatabaseManager.initializeInstance(dbHelper);
	}
	
	public void addAudios(List<AudioInfo> audios) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		if (db.isOpen()) {
			// An empty list still opens and closes the connection but inserts nothing.
			for (int i = 0; i < audios.size(); i++) {
				AudioInfo audioInfo = audios.get(i);
				values.put(COLUMN_NAME_BATCH_ID, audioInfo.getBatchId());
				// The type column is TEXT, so the code is stored as the string "1".
				values.put(COLUMN_NAME_TYPE, "1");
				values.put(COLUMN_NAME_DELETE_ID, audioInfo.getId());
				db.insert(TABLE_NAME, null, values);
				// One ContentValues is reused across rows; clearing it after each insert keeps no
				// column from one item carrying into the next.
				values.clear();
			}
		}
		// Runs even when the database is not open, which keeps the reference count balanced with
		// the open above.
		DatabaseManager.getInstance().closeDatabase();
	}
	
	public void addImgs(List<ImageInfo> imgs) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		if (db.isOpen()) {
			for (int i = 0; i < imgs.size(); i++) {
				ImageInfo imgInfo = imgs.get(i);
				values.put(COLUMN_NAME_BATCH_ID, imgInfo.getBatchId());
				values.put(COLUMN_NAME_TYPE, "2");
				values.put(COLUMN_NAME_DELETE_ID, imgInfo.getId());
				db.insert(TABLE_NAME, null, values);
				values.clear();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	public ArrayList<AudioInfo> getAudiosByBatchId(String batchId) {
		ArrayList<AudioInfo> audios = new ArrayList<AudioInfo>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			// Selects rows whose batch id matches and whose type is "1"; only the id and batch id
			// columns are read back into each AudioInfo.
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_BATCH_ID + " = ? and " 
					+ COLUMN_NAME_TYPE + " = ?", new String[] {batchId, "1"}, null, null, null);
			// moveToFirst returns false when nothing matches, leaving the list empty rather than
			// null.
			if (cursor.moveToFirst()) {
				do {
					AudioInfo audio = new AudioInfo();
					audio.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DELETE_ID)) );
					audio.setBatchId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BATCH_ID)));
					audios.add(audio);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return audios;
	}
	
	public ArrayList<ImageInfo> getImgsByBatchId(String batchId) {
		ArrayList<ImageInfo> imgs = new ArrayList<ImageInfo>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			// Same lookup as for audio, but with type "2".
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_BATCH_ID + " = ? and " 
					+ COLUMN_NAME_TYPE + " = ?", new String[]{batchId, "2"}, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					ImageInfo img = new ImageInfo();
					img.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DELETE_ID)) );
					img.setBatchId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BATCH_ID)));
					imgs.add(img);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return imgs;
	}
}
