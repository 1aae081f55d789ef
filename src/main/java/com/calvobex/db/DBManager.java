package com.calvobex.db;

import android.content.Context;

/**
 * Opens the app's SQLite database once per application and holds its greenDAO session.
 */
public class DBManager {

	private static final String DB_NAME = "calvobex.db";

	private static DBManager instance;

	private final Context context;
	private final DaoSession daoSession;

	private DBManager(Context context) {
		this.context = context;
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME);
		// The database is opened, and created or upgraded, here, on the calling thread.
		daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
	}

	/**
	 * A new application context (e.g. a fresh test application) opens the database anew.
	 */
	public static synchronized DBManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Compared by identity: the first call fixes the context, and only a different application
		// context replaces the instance.
		if (instance == null || instance.context != app) {
			instance = new DBManager(app);
		}
		return instance;
	}

	public DaoSession getDaoSession() {
		return daoSession;
	}

}
