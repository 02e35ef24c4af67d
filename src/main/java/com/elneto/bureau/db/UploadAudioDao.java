/*
 * Stores audio items queued for upload in the upload_audio table, one row per item tagged with its
 * batch, and reads a batch back as AudioInfo objects. Every method borrows the connection from
 * DatabaseManager and releases it at the end. The constructor, which initializes the manager with
 * the shared helper, must therefore run before any of them. changeBatchId moves a batch's rows to
 * a new batch id and entity.
 */
package com.elneto.bureau.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.bureau.bean.AudioInfo;

import java.util.ArrayList;
import java.util.List;

public class UploadAudioDao {
	public static final String TABLE_NAME = "upload_audio";
	
	public static final String COLUMN_NAME_ID = "audio_id";
	public static final String COLUMN_NAME_TYPE = "upload_type";
	public static final String COLUMN_NAME_ENTITY_ID = "entity_id";
	public static final String COLUMN_NAME_BATCH_ID = "batch_id";
	public static final String COLUMN_NAME_SIZE = "size";
	public static final String COLUMN_NAME_LENGTH = "length";
	public static final String COLUMN_NAME_FILE = "file";
	
	private SunnyDbOpenHelper dbHelper;
	
	public UploadAudioDao(Context context){
		dbHelper = SunnyDbOpenHelper.getInstance(context);
		DatabaseManager.initializeInstance(dbHelper);
	}
	
	public void addAudios(List<AudioInfo> audios) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		if (db.isOpen()) {
			// Each item becomes one row; values is cleared after every insert so no field carries
			// into the next item, and an empty list inserts nothing.
			for (int i = 0; i < audios.size(); i++) {
				AudioInfo audioInfo = audios.get(i);
				values.put(COLUMN_NAME_ID, audioInfo.getId());
				values.put(COLUMN_NAME_BATCH_ID, audioInfo.getBatchId());
				values.put(COLUMN_NAME_TYPE, audioInfo.getUploadType());
				values.put(COLUMN_NAME_ENTITY_ID, audioInfo.getEntityId());
				values.put(COLUMN_NAME_SIZE, audioInfo.getM_size());
				values.put(COLUMN_NAME_LENGTH, audioInfo.getLength());
				values.put(COLUMN_NAME_FILE, audioInfo.getFile());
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
			// Unlike the DeleteDao lookup, this query has no type filter, so every audio row of
			// the batch is returned.
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_BATCH_ID + " = ?", 
					new String[] {batchId}, null, null, null);
			// If nothing matches, the list stays empty; the cursor is closed either way before the
			// connection is released.
			if (cursor.moveToFirst()) {
				do {
					AudioInfo audio = new AudioInfo();
					audio.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)) );
					audio.setBatchId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BATCH_ID)));
					// Numeric columns are read with getInt, matching the INTEGER types in the
					// schema.
					audio.setUploadType(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE)));
					audio.setEntityId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ENTITY_ID)));
					audio.setM_size(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SIZE)));
					audio.setLength(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LENGTH)));
					audio.setFile(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_FILE)));
					audios.add(audio);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return audios;
	}
	
	public void changeBatchId(String originalBatchId, String newBacthId, String entityId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_NAME_BATCH_ID, newBacthId);
			cv.put(COLUMN_NAME_ENTITY_ID, entityId);
			// Rewrites every row of the old batch at once; e.g. three rows under the old batch id
			// all get the new id and entityId, and if no rows match, nothing changes.
			db.update(TABLE_NAME, cv, COLUMN_NAME_BATCH_ID + " = ?", new String[] {originalBatchId});
		}
		DatabaseManager.getInstance().closeDatabase();
	}
}
