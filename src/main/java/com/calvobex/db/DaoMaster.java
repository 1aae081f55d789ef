/*
 * Links schema version 1 to the two DAOs. The open helper creates both tables in a new database.
 * On an upgrade it drops and recreates them, which loses every row. A DaoMaster over an open
 * database registers both DAO classes, and every session made from it shares their configs.
 */
package com.calvobex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * greenDAO master for schema version 1: registers both DAOs and creates sessions.
 */
public class DaoMaster extends AbstractDaoMaster {

	/**
	 * Raising this value sends existing databases through onUpgrade, which clears both tables.
	 */
	public static final int SCHEMA_VERSION = 1;

	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		UserinfosDao.createTable(db, ifNotExists);
		GroupinfosDao.createTable(db, ifNotExists);
	}

	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		UserinfosDao.dropTable(db, ifExists);
		GroupinfosDao.dropTable(db, ifExists);
	}

	/**
	 * Creates the tables on first open; an upgrade drops and recreates them (the rows are a cache).
	 */
	public static class DevOpenHelper extends SQLiteOpenHelper {

		public DevOpenHelper(Context context, String name) {
			super(context, name, null, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createAllTables(db, false);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// IF EXISTS keeps the drop from failing when a table is missing.
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		registerDaoClass(UserinfosDao.class);
		registerDaoClass(GroupinfosDao.class);
	}

	public DaoSession newSession() {
		// The Session scope returns the same object for the same row within one session.
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}

}
