/*
 * Stores the app's signed-in users in the baby_sys_user table and marks the current one active
 * together with its session id. setCurrentSystemUser writes the user's details and session, then
 * sets every other row to inactive with an empty session. getActiveSystemUser reads the active row
 * back into a UserInfo and pushes its session id into the application object. These methods call
 * the helper directly and none of them closes the database.
 */
package com.elneto.bureau.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.Session;
import com.elneto.bureau.bean.UserInfo;

/**
 * 系统用户dao
 * 
 */
public class SystemUserDao {
    public static final String TABLE_NAME = "baby_sys_user";
    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_USER_NAME = "user_name";
    public static final String COLUMN_NAME_PHONE = "user_phone";
    public static final String COLUMN_NAME_USER_PORTRAIT_URL = "portrait_url";
    public static final String COLUMN_NAME_USER_PORTRAIT_THUMB = "portrait_thumb_url";
    public static final String COLUMN_NAME_USER_TYPE = "user_type";
    public static final String COLUMN_USER_BUREAU_ID = "bureau_id";
    public static final String COLUMN_USER_BUREAU_NAME = "bureau_name";
    public static final String COLUMN_USER_BUREAU_ADDRESS = "bureau_address";
    public static final String COLUMN_NAME_CURRENT_CHILD_ID = "current_child_id";
    public static final String COLUMN_NAME_SESSION_ID = "session_id";
    public static final String COLUMN_NAME_USER_ACTIVE = "active";
    /**
     * Values of the active column, stored as TEXT strings.
     */
    public static final String USER_INACTIVE = "0";
    public static final String USER_ACTIVE = "1";

    private SunnyDbOpenHelper dbHelper;

    public SystemUserDao(Context context) {
        dbHelper = SunnyDbOpenHelper.getInstance(context);
    }

    /**
     * 保存系统用户
     * 
     * @param systemUser
     */
    public void addSystemUser(UserInfo systemUser) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The user id goes in the _id column and getId() in the phone column; getActiveSystemUser
        // maps them back the same way.
        values.put(COLUMN_NAME_ID, systemUser.getUserId());
        values.put(COLUMN_NAME_PHONE, systemUser.getId());
        values.put(COLUMN_NAME_USER_NAME, systemUser.getName());

        if (db.isOpen()) {
            db.replace(TABLE_NAME, null, values);
        }
    }

    /**
     * 保存系统用户
     * 
     * @param systemUser
     */
    public void setCurrentSystemUser(GroupApplication mApplication, UserInfo systemUser, Session user) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Built once and applied to the matching row, so that row gains the active flag, session
        // and details in one update.
        values.put(COLUMN_NAME_USER_ACTIVE, USER_ACTIVE);
        values.put(COLUMN_NAME_PHONE, systemUser.getId());
        values.put(COLUMN_NAME_USER_NAME, systemUser.getName());
        values.put(COLUMN_NAME_SESSION_ID, user.getSid());
        values.put(COLUMN_NAME_USER_TYPE, systemUser.getUserType());

        // Without a portrait the two portrait columns are left out of the update, so any stored
        // URLs are kept.
        if (systemUser.getPortrait() != null) {
            values.put(COLUMN_NAME_USER_PORTRAIT_THUMB, systemUser.getPortrait().getThumbUrl());
            values.put(COLUMN_NAME_USER_PORTRAIT_URL, systemUser.getPortrait().getUrl());
        }

        if (db.isOpen()) {
            boolean find = false;
            // Checks whether a row with this user id already exists, to choose between update and
            // insert; the check runs before the transaction starts.
            Cursor cursor = db.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_NAME_ID + " = ?", new String[] { systemUser.getUserId() });
            if (cursor.moveToNext()) {
                find = true;
            }
            cursor.close();
            // The transaction makes both updates land together: either this user becomes active
            // and all others inactive, or nothing changes if a step throws.
            db.beginTransaction();
            try {
                if (find) {
                    db.update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?", new String[] { systemUser.getUserId() });
                    // Cleared so the second update writes only the active flag and an empty
                    // session to every other row; e.g. with users A and B stored, activating B
                    // leaves A inactive with session "".
                    values.clear();
                    values.put(COLUMN_NAME_USER_ACTIVE, USER_INACTIVE);
                    values.put(COLUMN_NAME_SESSION_ID, "");
                    db.update(TABLE_NAME, values, COLUMN_NAME_ID + " != ?", new String[] { systemUser.getUserId() });
                } else {
                    // A new row is inserted keyed by the user id alone.
                    values = new ContentValues();
                    values.put(COLUMN_NAME_ID, systemUser.getUserId());
                    db.insert(TABLE_NAME, null, values);
                }
                // Without this call endTransaction rolls the changes back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * 取得当前用户
     * 
     * @return
     */
    public UserInfo getActiveSystemUser(GroupApplication mApplication) {

        // A readable handle is enough because this method only queries.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UserInfo systemUser = null;

        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_NAME_USER_ACTIVE + " = ?", new String[] { USER_ACTIVE });
            // Only the first active row is used; with none the method returns null and leaves the
            // application's session id as it was.
            if (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));
                String phone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PHONE));
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USER_NAME));
                // The portrait_url column is read here and set as the portrait's URL; the
                // thumbnail column is not read.
                String thumb = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USER_PORTRAIT_URL));
                String session = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SESSION_ID));
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CURRENT_CHILD_ID));
                String usertype = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USER_TYPE));

                systemUser = new UserInfo();
                systemUser.setUserId(id);
                systemUser.setName(name);
                systemUser.setId(phone);
                systemUser.setUserType(usertype);
                ImageInfo portrait = new ImageInfo();
                portrait.setUrl(thumb);
                systemUser.setPortrait(portrait);
                // Side effect: the stored session id becomes the application's current session.
                mApplication.setSid(session);
            }
            cursor.close();
        }

        return systemUser;
    }

    /**
     * 删除系统用户
     * 
     * @param id
     */
    public void deleteSystemUser(String id) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db.isOpen()) {
            // Removes the row whose _id equals the given id; if no row matches, nothing is
            // deleted.
            db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[] { id });
        }
    }
}
