/*
 * Stores and reads the images queued for upload in one SQLite table, where a row is found by image
 * id together with its batch. Every public method opens the shared database and works only when
 * the handle is open. It then calls closeDatabase even when nothing ran, so each open is paired
 * with one close. Rows come back as ImageInfo objects, and their compression fields, size and
 * dimensions are filled by readCompressed. The delete and update methods funnel through the
 * private delete and update helpers.
 */
package com.elneto.bureau.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.bureau.bean.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Images waiting for upload (the upload_image table), grouped by batch_id. It shares the
 * reference-counted handle from DatabaseManager.
 */
public class UploadImageDao {
	public static final String TABLE_NAME = "upload_image";

	public static final String COLUMN_NAME_ID = "image_id";
	public static final String COLUMN_NAME_BATCH_ID = "batch_id";
	public static final String COLUMN_NAME_URL = "url";
	public static final String COLUMN_NAME_LOCAL_PATH = "local_path";
	public static final String COLUMN_NAME_COMPRESSED_PATH = "compressed_path";
	public static final String COLUMN_NAME_TYPE = "upload_type";
	public static final String COLUMN_NAME_ENTITY_ID = "entity_id";
	public static final String COLUMN_NAME_STATE = "upload_state";
	public static final String COLUMN_NAME_NAME = "name";
	public static final String COLUMN_NAME_ORIGINAL_MD5 = "original_md5";
	public static final String COLUMN_NAME_COMPRESSED_MD5 = "compressed_md5";
	public static final String COLUMN_NAME_COMPRESSED = "compressed";
	public static final String COLUMN_NAME_SIZE = "size";
	public static final String COLUMN_NAME_HEIGHT = "height";
	public static final String COLUMN_NAME_WIDTH = "width";

	/**
	 * Kept only from construction; every method reaches the database through DatabaseManager
	 * instead.
	 */
	private SunnyDbOpenHelper dbHelper;

	public UploadImageDao(Context context) {
		// The helper is a shared instance, handed to DatabaseManager here so openDatabase has a
		// helper before any method of this object runs.
		dbHelper = SunnyDbOpenHelper.getInstance(context);
		DatabaseManager.initializeInstance(dbHelper);
	}

	/**
	 * Inserts one row per image, in list order; an empty list opens and closes the database
	 * without writing anything.
	 */
	public void addImages(List<ImageInfo> images) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		if (db.isOpen()) {
			for (int i = 0; i < images.size(); i++) {
				ImageInfo image = images.get(i);
				values.put(COLUMN_NAME_ID, image.getId());
				values.put(COLUMN_NAME_BATCH_ID, image.getBatchId());
				values.put(COLUMN_NAME_URL, image.getUrl());
				values.put(COLUMN_NAME_LOCAL_PATH, image.getLocalPath());
				values.put(COLUMN_NAME_COMPRESSED_PATH, image.getCompressPath());
				values.put(COLUMN_NAME_TYPE, image.getUploadType());
				values.put(COLUMN_NAME_ENTITY_ID, image.getEntityId());
				values.put(COLUMN_NAME_STATE, image.getUpLoadState());
				values.put(COLUMN_NAME_NAME, image.getName());
				values.put(COLUMN_NAME_ORIGINAL_MD5, image.getOriginalMd5());
				values.put(COLUMN_NAME_COMPRESSED_MD5, image.getCompressedMd5());
				// The flag is stored as 1 or 0, because readCompressed maps only 1 back to true
				// and getImgByMd5 looks for compressed = 1.
				values.put(COLUMN_NAME_COMPRESSED, image.isCompressed() ? 1 : 0);
				values.put(COLUMN_NAME_SIZE, image.getSize());
				values.put(COLUMN_NAME_HEIGHT, image.getHeight());
				values.put(COLUMN_NAME_WIDTH, image.getWidth());
				db.insert(TABLE_NAME, null, values);
				// The same ContentValues is reused for every row, so clearing it keeps one image's
				// values from carrying over into the next insert.
				values.clear();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Never null; empty when the batch has no images.
	 */
	public ArrayList<ImageInfo> getImagesByBatchId(String batchId) {
		// Created before opening, so an unopened database still yields an empty list.
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			// Sorting by rowid returns the batch's images in rowid order rather than an
			// unspecified one.
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_BATCH_ID + " = ?",
					new String[] {batchId}, null, null, "rowid");
			// moveToFirst is false on an empty result, so the do-while body never runs for a batch
			// with no rows.
			if (cursor.moveToFirst()) {
				do {
					ImageInfo image = new ImageInfo();
					image.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
					image.setBatchId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BATCH_ID)));
					image.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_URL)));
					image.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOCAL_PATH)));
					image.setUploadType(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE)));
					image.setEntityId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ENTITY_ID)));
					image.setUpLoadState(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATE)));
					image.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME)));
					image.setOriginalMd5(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ORIGINAL_MD5)));
					// Uses the same column mapping as getImgByMd5 for compressed path, compressed
					// MD5, flag, size, height and width.
					readCompressed(cursor, image);
					images.add(image);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return images;
	}

	/**
	 * For each image, takes the compression result (with the id and name it was stored under) of
	 * a stored row of the same original MD5 and upload type whose compressed file still exists,
	 * so the image is not compressed again. Returns the same list.
	 */
	public ArrayList<ImageInfo> getImgByMd5(ArrayList<ImageInfo> imgs, int uploadType) {
		// One open covers the whole loop; each image gets its own query and cursor, closed before
		// the next image is looked up.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			for (ImageInfo image : imgs) {
				// An image without an original MD5 cannot be matched and keeps all its fields.
				if (image.getOriginalMd5() == null) {
					continue;
				}
				// Only rows already flagged compressed are candidates; no order is given, so when
				// several rows match, the first one returned whose file still exists wins.
				Cursor cursor = db.query(TABLE_NAME, null,
						COLUMN_NAME_ORIGINAL_MD5 + " = ? AND " + COLUMN_NAME_TYPE + " = ? AND "
								+ COLUMN_NAME_COMPRESSED + " = 1",
						new String[] {image.getOriginalMd5(), String.valueOf(uploadType)}, null, null, null);
				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_PATH));
					// A row whose compressed file has since been deleted is passed over; if every
					// match is like that, the image is left unchanged.
					if (path != null && new File(path).exists()) {
						image.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
						image.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME)));
						readCompressed(cursor, image);
						break;
					}
				}
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return imgs;
	}

	/**
	 * Copies the compression columns of the cursor's current row into image; the caller must
	 * already have moved the cursor onto a row.
	 */
	private void readCompressed(Cursor cursor, ImageInfo image) {
		image.setCompressPath(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_PATH)));
		image.setCompressedMd5(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_MD5)));
		image.setCompressed(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED)) == 1);
		image.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SIZE)));
		image.setHeight(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT)));
		image.setWidth(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH)));
	}

	/**
	 * Removes every image of the (temporary) batch id.
	 */
	public void deleteByTemporaryId(String batchId) {
		delete(COLUMN_NAME_BATCH_ID + " = ?", new String[] {batchId});
	}

	public void deleteImageById(String imageId, String batchId) {
		// Both id and batch are matched because the same image id can sit in several batches, and
		// only this batch's row should go.
		delete(COLUMN_NAME_ID + " = ? AND " + COLUMN_NAME_BATCH_ID + " = ?", new String[] {imageId, batchId});
	}

	/**
	 * Shared by both delete methods; a where clause that matches no rows deletes nothing and is
	 * not an error.
	 */
	private void delete(String where, String[] args) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			db.delete(TABLE_NAME, where, args);
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Renames an image of the batch to the id the server gave it. getImgByMd5 can give one id to
	 * images of several batches; the others keep theirs.
	 */
	public void changeId(String oldImageId, String newImageId, String batchId) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME_ID, newImageId);
		update(cv, COLUMN_NAME_ID + " = ? AND " + COLUMN_NAME_BATCH_ID + " = ?", new String[] {oldImageId, batchId});
	}

	/**
	 * Sets the state of the image with this local path in the batch: 0 wait, 1 uploading, 3 done.
	 */
	public void changeUpLoadState(String localPath, String batchId, int state) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME_STATE, state);
		// Rows are picked by local path within the batch, so every row of the batch with that path
		// gets the new state.
		update(cv, COLUMN_NAME_LOCAL_PATH + " = ? AND " + COLUMN_NAME_BATCH_ID + " = ?",
				new String[] {localPath, batchId});
	}

	/**
	 * Moves every image row from the original batch to the new batch and sets its entity id.
	 */
	public void changeBatchId(String originalBatchId, String newBacthId, String entityId) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME_BATCH_ID, newBacthId);
		cv.put(COLUMN_NAME_ENTITY_ID, entityId);
		// Moves every row of the old batch in one statement; UploadVideoDao.changeBatchId does the
		// same for the batch's video.
		update(cv, COLUMN_NAME_BATCH_ID + " = ?", new String[] {originalBatchId});
	}

	/**
	 * Shared by changeId, changeUpLoadState and changeBatchId; only the columns put in cv change,
	 * the rest of each matched row stays.
	 */
	private void update(ContentValues cv, String where, String[] args) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			db.update(TABLE_NAME, cv, where, args);
		}
		DatabaseManager.getInstance().closeDatabase();
	}
}
