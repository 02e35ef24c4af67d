/*
 * Stores, queries and updates notice upload batches in the upload_batch table of the app's SQLite
 * database. Each method opens the shared handle through DatabaseManager and closes it at the end,
 * even when isOpen is false, so opens and closes stay paired. Rows are keyed by batch_id.
 * changeBatchId re-keys a batch, and deleteBatch also clears the image, audio and video rows that
 * share that key. The constructor must run before any other call so that DatabaseManager is
 * initialized with the SunnyDbOpenHelper singleton.
 */
package com.elneto.bureau.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.bureau.bean.UploadBatch;

import java.util.ArrayList;

/**
 * Upload batches (notices being posted) of the upload_batch table. It shares the
 * reference-counted handle from DatabaseManager.
 */
public class UploadBatchDao {
	public static final String TABLE_NAME = "upload_batch";

	public static final String COLUMN_NAME_ID = "batch_id";
	public static final String COLUMN_NAME_TYPE = "upload_type";
	public static final String COLUMN_NAME_ENTITY_ID = "entity_id";
	public static final String COLUMN_NAME_STATE = "upload_state";
	public static final String COLUMN_NAME_CLASS_ID = "class_id";
	public static final String COLUMN_NAME_USER = "user";
	public static final String COLUMN_NAME_TITLE = "title";
	public static final String COLUMN_NAME_POST_TYPE = "postType";
	public static final String COLUMN_NAME_CONTENT = "content";
	public static final String COLUMN_NAME_ALARM_TIME = "alarmTime";
	public static final String COLUMN_NAME_REPLY_TYPE = "replyType";
	public static final String COLUMN_NAME_TASK_ID = "task_id";
	public static final String COLUMN_NAME_CHILDREN_IDS = "children_ids";
	public static final String COLUMN_NAME_HEIGHT = "height";
	public static final String COLUMN_NAME_WEIGHT = "weight";
	public static final String COLUMN_NAME_POSITION = "position";
	public static final String COLUMN_NAME_IS_VIDEO = "is_video";
	public static final String COLUMN_NAME_PUBLIC_TIME = "public_time";
	public static final String COLUMN_NAME_IS_OPEN = "is_open";
	public static final String COLUMN_NAME_POST_STATE = "post_state";
	public static final String COLUMN_NAME_NOTICE_TYPE = "notice_type";
	public static final String COLUMN_NAME_IS_SHOW = "is_show";
	public static final String COLUMN_NAME_TIME = "time";

	private SunnyDbOpenHelper dbHelper;

	public UploadBatchDao(Context context) {
		dbHelper = SunnyDbOpenHelper.getInstance(context);
		// Each new DAO initializes the manager with the same helper singleton, so
		// DatabaseManager.getInstance can be used in every method below.
		DatabaseManager.initializeInstance(dbHelper);
	}

	public void addBatch(UploadBatch batch) {
		// The closeDatabase call sits after the if, so the open is always released, including when
		// the handle is not open and nothing is written.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME_ID, batch.getId());
			values.put(COLUMN_NAME_TYPE, batch.getType());
			values.put(COLUMN_NAME_ENTITY_ID, batch.getEntityId());
			values.put(COLUMN_NAME_STATE, batch.getUpLoadState());
			values.put(COLUMN_NAME_CLASS_ID, batch.getClassId());
			values.put(COLUMN_NAME_USER, batch.getUser());
			values.put(COLUMN_NAME_TITLE, batch.getTitle());
			values.put(COLUMN_NAME_POST_TYPE, batch.getPostType());
			values.put(COLUMN_NAME_CONTENT, batch.getContent());
			values.put(COLUMN_NAME_ALARM_TIME, batch.getAlarmTime());
			values.put(COLUMN_NAME_REPLY_TYPE, batch.getReplyType());
			values.put(COLUMN_NAME_TASK_ID, batch.getTaskId());
			values.put(COLUMN_NAME_CHILDREN_IDS, batch.getChildrenIds());
			values.put(COLUMN_NAME_HEIGHT, batch.getHeight());
			values.put(COLUMN_NAME_WEIGHT, batch.getWeight());
			values.put(COLUMN_NAME_POSITION, batch.getPosition());
			values.put(COLUMN_NAME_IS_VIDEO, batch.getIsVideo());
			values.put(COLUMN_NAME_PUBLIC_TIME, batch.getPublicTime());
			values.put(COLUMN_NAME_IS_OPEN, batch.getIsOpen());
			values.put(COLUMN_NAME_POST_STATE, batch.getPostState());
			// notice_type keeps the range that postNoticeNew sends (the audience flags, -1 for a
			// group), which a resumed batch needs; UploadBatch.noticeType is read nowhere.
			values.put(COLUMN_NAME_NOTICE_TYPE, batch.getRangeType());
			values.put(COLUMN_NAME_IS_SHOW, batch.getIsShow());
			values.put(COLUMN_NAME_TIME, batch.getTime());
			// The null second argument means no nullColumnHack; SQLiteDatabase.insert reports
			// failure by returning -1 instead of throwing, and that value is not checked here.
			db.insert(TABLE_NAME, null, values);
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * The user's batches that are not finished (state other than 3), oldest first.
	 */
	public ArrayList<UploadBatch> getUpLoadBatchs(String userId) {
		// Both queries pass the user id and UploadBatch.UPLOAD_STATE_FINISH as their two
		// arguments, so only the operator decides the side. Example: for a user with batches in
		// wait, paused and finished states, this returns the wait and paused rows, and
		// getFinishedBatchs returns the finished one.
		return getBatchs(COLUMN_NAME_USER + " = ? AND " + COLUMN_NAME_STATE + " != ?", userId);
	}

	/**
	 * The user's finished batches (state 3), oldest first.
	 */
	public ArrayList<UploadBatch> getFinishedBatchs(String userId) {
		// The same two arguments as getUpLoadBatchs, but with "=", which keeps only the batches in
		// the finish state.
		return getBatchs(COLUMN_NAME_USER + " = ? AND " + COLUMN_NAME_STATE + " = ?", userId);
	}

	/**
	 * The selection must hold exactly two placeholders, user first and state second, to match the
	 * argument array built below.
	 */
	private ArrayList<UploadBatch> getBatchs(String selection, String userId) {
		ArrayList<UploadBatch> batchs = new ArrayList<UploadBatch>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.query(TABLE_NAME, null, selection,
					new String[] {userId, String.valueOf(UploadBatch.UPLOAD_STATE_FINISH)}, null, null, "rowid");
			// An empty result makes moveToFirst false, and an empty list is returned.
			if (cursor.moveToFirst()) {
				do {
					UploadBatch batch = new UploadBatch();
					// Columns are looked up by name on each row, so their order in the table does
					// not matter.
					batch.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
					batch.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE)));
					batch.setEntityId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ENTITY_ID)));
					batch.setUpLoadState(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATE)));
					batch.setClassId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CLASS_ID)));
					batch.setUser(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USER)));
					batch.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TITLE)));
					batch.setPostType(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_POST_TYPE)));
					batch.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CONTENT)));
					batch.setAlarmTime(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ALARM_TIME)));
					batch.setReplyType(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_REPLY_TYPE)));
					batch.setTaskId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TASK_ID)));
					batch.setChildrenIds(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CHILDREN_IDS)));
					batch.setHeight(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HEIGHT)));
					batch.setWeight(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_WEIGHT)));
					batch.setPosition(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_POSITION)));
					batch.setIsVideo(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IS_VIDEO)));
					batch.setPublicTime(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PUBLIC_TIME)));
					batch.setIsOpen(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IS_OPEN)));
					batch.setPostState(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_POST_STATE)));
					// The notice_type column is read back into rangeType, mirroring how addBatch
					// writes it.
					batch.setRangeType(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_NOTICE_TYPE)));
					batch.setIsShow(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_SHOW)));
					batch.setTime(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TIME)));
					batchs.add(batch);
				} while (cursor.moveToNext());
			}
			// The cursor is closed before closeDatabase so it does not outlive its handle.
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return batchs;
	}

	/**
	 * 0 wait, 1 uploading, 2 paused or failed, 3 finished.
	 */
	public void changeBatchState(String batchId, int state) {
		// The batch is matched by batch_id; an unknown id changes no rows and raises no error.
		update(batchId, COLUMN_NAME_STATE, state);
	}

	/**
	 * 1 once the publish request has succeeded.
	 */
	public void changePostState(String batchId, int state) {
		// The write goes through the same update helper as the upload state, but into the
		// post_state column.
		update(batchId, COLUMN_NAME_POST_STATE, state);
	}

	/**
	 * A shared helper for single integer columns; it writes the value to every row whose batch_id
	 * matches.
	 */
	private void update(String batchId, String column, int value) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			ContentValues cv = new ContentValues();
			cv.put(column, value);
			db.update(TABLE_NAME, cv, COLUMN_NAME_ID + " = ?", new String[] {batchId});
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Moves the batch to the new id and sets its entity id, as UploadAudioDao.changeBatchId.
	 */
	public void changeBatchId(String originalBatchId, String newBacthId, String entityId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_NAME_ID, newBacthId);
			cv.put(COLUMN_NAME_ENTITY_ID, entityId);
			// Only upload_batch rows change here. The image, audio and video tables are also keyed
			// by batch_id, as deleteBatch shows, so their rows need the same id change to stay
			// linked to this batch.
			db.update(TABLE_NAME, cv, COLUMN_NAME_ID + " = ?", new String[] {originalBatchId});
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Removes the batch with its image, audio and video rows (the queue's delete calls only this).
	 */
	public void deleteBatch(String batchId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			// Every table is filtered by this DAO's batch_id column name, which relies on all four
			// tables naming the column batch_id.
			for (String table : new String[] {TABLE_NAME, UploadImageDao.TABLE_NAME,
					UploadAudioDao.TABLE_NAME, UploadVideoDao.TABLE_NAME}) {
				db.delete(table, COLUMN_NAME_ID + " = ?", new String[] {batchId});
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}
}
