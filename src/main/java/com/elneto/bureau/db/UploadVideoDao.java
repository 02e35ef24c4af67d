/*
 * Reads and rebatches the queued video of a batch in its own SQLite table. Both methods open the
 * shared database and act only when the handle is open. Both then call closeDatabase, so each open
 * is paired with one close.
 */
package com.elneto.bureau.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.bureau.bean.VideoInfo;

/**
 * Videos waiting for upload (the upload_video table), one per batch. It shares the
 * reference-counted handle from DatabaseManager.
 */
public class UploadVideoDao {
	public static final String TABLE_NAME = "upload_video";

	public static final String COLUMN_NAME_BATCH_ID = "batch_id";
	public static final String COLUMN_NAME_ENTITY_ID = "entity_id";
	public static final String COLUMN_NAME_COMPRESSED_MD5 = "compressed_md5";
	public static final String COLUMN_NAME_ID = "video_id";
	public static final String COLUMN_NAME_IMAGE_PATH = "image_path";
	public static final String COLUMN_NAME_NAME = "name";
	public static final String COLUMN_NAME_LOCAL_PATH = "local_path";
	public static final String COLUMN_NAME_SIZE = "size";
	public static final String COLUMN_NAME_STATE = "upload_state";
	public static final String COLUMN_NAME_LENGTH = "length";
	public static final String COLUMN_NAME_TYPE = "upload_type";

	/**
	 * Kept only from construction; the methods go through DatabaseManager.
	 */
	private SunnyDbOpenHelper dbHelper;

	public UploadVideoDao(Context context) {
		dbHelper = SunnyDbOpenHelper.getInstance(context);
		// Hands the shared helper to DatabaseManager before either method can call openDatabase.
		DatabaseManager.initializeInstance(dbHelper);
	}

	/**
	 * Never null: a batch without a video gives an empty VideoInfo (null video id).
	 */
	public VideoInfo getVideoByBatchId(String batchId) {
		// Created up front, so an unopened database also gives an empty object rather than null.
		VideoInfo video = new VideoInfo();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_BATCH_ID + " = ?",
					new String[] {batchId}, null, null, null);
			// Only the first matching row is read; any further rows of the same batch are ignored.
			if (cursor.moveToFirst()) {
				video.setBatchId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BATCH_ID)));
				video.setEntityId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ENTITY_ID)));
				video.setCompressedMd5(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_MD5)));
				video.setVideoId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
				video.setImagePath(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IMAGE_PATH)));
				video.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME)));
				video.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOCAL_PATH)));
				// Size and length are read as text here, while the image table reads size as a
				// long.
				video.setSize(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SIZE)));
				video.setUpLoadState(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATE)));
				video.setLength(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LENGTH)));
				video.setUploadType(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE)));
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return video;
	}

	/**
	 * Moves the batch's video to the new batch and sets its entity id.
	 */
	public void changeBatchId(String originalBatchId, String newBacthId, String entityId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_NAME_BATCH_ID, newBacthId);
			cv.put(COLUMN_NAME_ENTITY_ID, entityId);
			// Every row with the old batch id moves in one statement, the same rule
			// UploadImageDao.changeBatchId applies to the batch's images.
			db.update(TABLE_NAME, cv, COLUMN_NAME_BATCH_ID + " = ?", new String[] {originalBatchId});
		}
		DatabaseManager.getInstance().closeDatabase();
	}
}
