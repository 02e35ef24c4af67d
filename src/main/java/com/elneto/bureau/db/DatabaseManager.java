/*
 * Shares one SQLite handle among callers by counting opens: initializeInstance stores the helper
 * once, getInstance hands out the single manager, and every openDatabase call must be paired with
 * one closeDatabase.
 */
package com.elneto.bureau.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
	private static DatabaseManager instance;
	private static SQLiteOpenHelper openHelper;
	private SQLiteDatabase database;
	private AtomicInteger refCount = new AtomicInteger();

	/**
	 * Later calls are ignored, so the first helper passed in stays in use.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager();
			openHelper = helper;
		}
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}

		return instance;
	}

	/**
	 * Only the open that takes the count from 0 to 1 fetches a handle; overlapping opens reuse it.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		if(refCount.incrementAndGet() == 1) {
			database = openHelper.getWritableDatabase();
		}
		return database;
	}

	/**
	 * The handle is closed only when the last holder releases it.
	 */
	public synchronized void closeDatabase() {
		if(refCount.decrementAndGet() == 0) {
			database.close();
		}
	}
}
