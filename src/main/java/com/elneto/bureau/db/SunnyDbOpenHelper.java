/*
 * Defines the SQLite schema for the app's user and upload data and hands out one shared helper per
 * process. onCreate builds six tables from SQL text, part of it assembled from column constants
 * held by the DAOs, so changing a constant there changes the schema here. onUpgrade drops tables
 * and calls onCreate again to rebuild them.
 */
package com.elneto.bureau.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 声明SQLiteOpenHelper
 * 
 */
public class SunnyDbOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Created lazily by getInstance and cleared by closeDB, after which getInstance builds a new
	 * one.
	 */
	private static SunnyDbOpenHelper instance;
	
	/*
	 * 构造函数
	 */
	private SunnyDbOpenHelper(Context context) {
		// Schema version 4; raising it makes SQLiteOpenHelper call onUpgrade with the stored and
		// new versions the next time the database is opened.
		super(context, getDbName(), null, 4);
	}
	
	public static SunnyDbOpenHelper getInstance(Context context){
		if(instance == null){
			// Holding the application context rather than the one passed in ties the helper to the
			// process lifetime, not to the caller's.
			instance = new SunnyDbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	private static String getDbName(){
		return "Sunny.db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("SunnyDbOpenHelper", "create db table,execSQL!");
		
		// The user table is built from SystemUserDao's column names, all typed TEXT, with no
		// primary key declared.
		db.execSQL(	"CREATE TABLE "
				+ SystemUserDao.TABLE_NAME
				+ " ("
				+ SystemUserDao.COLUMN_NAME_ID
				+ " TEXT ,"
				+ SystemUserDao.COLUMN_NAME_USER_NAME
				+ " TEXT, "
				+ SystemUserDao.COLUMN_NAME_PHONE
				+ " TEXT, "
				+ SystemUserDao.COLUMN_NAME_USER_PORTRAIT_URL
				+ " TEXT, "
				+ SystemUserDao.COLUMN_NAME_USER_PORTRAIT_THUMB
				+ " TEXT, "
				+ SystemUserDao.COLUMN_NAME_USER_ACTIVE
				+ " TEXT, "
				+ SystemUserDao.COLUMN_NAME_USER_TYPE
				+ " TEXT, "
				+ SystemUserDao.COLUMN_NAME_CURRENT_CHILD_ID
				+ " TEXT, "
				+ SystemUserDao.COLUMN_NAME_SESSION_ID
				+ " TEXT) ");
		
		// The image, batch and video tables use literal column names rather than constants, so
		// renaming one of their columns means editing the text here.
		db.execSQL("CREATE TABLE upload_image" + 
				"(image_id TEXT , batch_id TEXT , url TEXT , " + 
				"local_path TEXT , compressed_path TEXT , " + 
				"upload_type INTEGER , entity_id TEXT , " + 
				"upload_state INTEGER , time TEXT , " +
				"uoload_number INTEGER , name TEXT ," + 
				"original_md5 TEXT , compressed_md5 TEXT , " + 
				"compressed INTEGER , size INTEGER , " + 
				"height INTEGER , width INTEGER);");
		
		db.execSQL("CREATE TABLE upload_batch" + 
				"(batch_id TEXT , upload_type INTEGER , " + 
				"entity_id TEXT , upload_state INTEGER , " + 
				"class_id TEXT , user TEXT , " + 
				"title TEXT , postType INTEGER , " + 
				"content TEXT , alarmTime TEXT , " +
				"replyType INTEGER , task_id TEXT , " + 
				"children_ids TEXT , height TEXT , " + 
				"weight TEXT , position TEXT , " + 
				"is_video TEXT , public_time TEXT , " + 
				"is_open TEXT , post_state INTEGER , " + 
				"notice_type INTEGER , is_show INTEGER , " + 
				"time TEXT);");
		
		db.execSQL("CREATE TABLE " + UploadAudioDao.TABLE_NAME + 
				"(" + UploadAudioDao.COLUMN_NAME_ID + " TEXT , " + UploadAudioDao.COLUMN_NAME_TYPE + " INTEGER , " + 
				UploadAudioDao.COLUMN_NAME_ENTITY_ID + " TEXT , " + UploadAudioDao.COLUMN_NAME_BATCH_ID + " TEXT , " + 
				UploadAudioDao.COLUMN_NAME_SIZE + " INTEGER , " + UploadAudioDao.COLUMN_NAME_LENGTH + " INTEGER , " + 
				UploadAudioDao.COLUMN_NAME_FILE + " TEXT);");
		
		// The type column is TEXT, matching the string codes DeleteDao writes and filters on.
		db.execSQL("CREATE TABLE " + DeleteDao.TABLE_NAME + 
				"(" + DeleteDao.COLUMN_NAME_BATCH_ID + " TEXT , " + DeleteDao.COLUMN_NAME_DELETE_ID + " TEXT , " + 
				DeleteDao.COLUMN_NAME_TYPE + " TEXT);");
		
		db.execSQL("CREATE TABLE upload_video" + 
				"(batch_id TEXT , entity_id TEXT , " + 
				"compressed_md5 TEXT , video_id TEXT , " + 
				"image_path TEXT , name TEXT , " + 
				"local_path TEXT , size TEXT , " + 
				"upload_state INTEGER , length TEXT , " + 
				"upload_type INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version 2 database is rebuilt whatever the new version; the version 3 branch matches
		// the exact pair 3 to 4. Any other pair of versions leaves the tables untouched.
		if(oldVersion == 2){
			db.execSQL("drop table if exists " + SystemUserDao.TABLE_NAME);
            this.onCreate(db);
		}
		if(oldVersion == 3 && newVersion == 4){
			db.execSQL("drop table if exists " + SystemUserDao.TABLE_NAME);
			db.execSQL("drop table if exists upload_image");
			db.execSQL("drop table if exists upload_batch");
			db.execSQL("drop table if exists " + UploadAudioDao.TABLE_NAME);
			db.execSQL("drop table if exists " + DeleteDao.TABLE_NAME);
			this.onCreate(db);
		}
	}
	
	/**
	 * Closes the shared connection and forgets the singleton, so the next getInstance call builds
	 * a fresh helper; any failure while opening or closing is only printed.
	 */
	public void closeDB(){
		if(instance != null){
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even when closing threw, so getInstance will not return this closed helper
			// again.
			instance = null;
		}
	}

}
