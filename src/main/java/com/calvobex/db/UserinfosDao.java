/*
 * Maps Userinfos to the USERINFOS table: the _id key, then USER_ID, USERNAME, PORTRAIT, TYPE and
 * BACKGROUD as TEXT. The Property ordinals, the CREATE TABLE column order, the bind slots 1–6 and
 * the cursor columns offset to offset+5 all follow that one order, so they must change together.
 * Inserts with a null id let SQLite pick the key, which updateKeyAfterInsert then writes into the
 * entity.
 */
package com.calvobex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO DAO for table USERINFOS (entity Userinfos, key _id).
 */
public class UserinfosDao extends AbstractDao<Userinfos, Long> {

	public static final String TABLENAME = "USERINFOS";

	/** Columns in table order; DaoConfig reads these by reflection. */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
		public final static Property Username = new Property(2, String.class, "username", false, "USERNAME");
		public final static Property Portrait = new Property(3, String.class, "portrait", false, "PORTRAIT");
		public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
		/**
		 * The field background is kept in the column BACKGROUD, the same spelling as in
		 * createTable.
		 */
		public final static Property Background = new Property(5, String.class, "background", false, "BACKGROUD");
	}

	public UserinfosDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// Changing this column order means changing the Properties ordinals and both readEntity
		// methods with it.
		db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"USERINFOS\" ("
				+ "\"_id\" INTEGER PRIMARY KEY ,\"USER_ID\" TEXT,\"USERNAME\" TEXT,"
				+ "\"PORTRAIT\" TEXT,\"TYPE\" TEXT,\"BACKGROUD\" TEXT);");
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USERINFOS\"");
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, Userinfos entity) {
		// Old bindings are cleared first, because a field that is null now must not keep the value
		// of the entity bound before.
		stmt.clearBindings();
		// With no id, slot 1 is left NULL and the INTEGER PRIMARY KEY gets a new row id.
		if (entity.getId() != null) {
			stmt.bindLong(1, entity.getId());
		}
		bind(stmt, 2, entity.getUserId());
		bind(stmt, 3, entity.getUsername());
		bind(stmt, 4, entity.getPortrait());
		bind(stmt, 5, entity.getType());
		bind(stmt, 6, entity.getBackground());
	}

	private static void bind(SQLiteStatement stmt, int index, String value) {
		// Null stays unbound and is stored as SQL NULL, while "" is stored as an empty text.
		if (value != null) {
			stmt.bindString(index, value);
		}
	}

	private static String str(Cursor cursor, int index) {
		// A NULL column is returned as null.
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// A NULL key gives null, not a number, so a row without a key is visible to callers.
		return cursor.isNull(offset) ? null : cursor.getLong(offset);
	}

	@Override
	public Userinfos readEntity(Cursor cursor, int offset) {
		// With offset 2, for example, the key is column 2 and background is column 7.
		return new Userinfos(readKey(cursor, offset), str(cursor, offset + 1), str(cursor, offset + 2),
				str(cursor, offset + 3), str(cursor, offset + 4), str(cursor, offset + 5));
	}

	@Override
	public void readEntity(Cursor cursor, Userinfos entity, int offset) {
		entity.setId(readKey(cursor, offset));
		entity.setUserId(str(cursor, offset + 1));
		entity.setUsername(str(cursor, offset + 2));
		entity.setPortrait(str(cursor, offset + 3));
		entity.setType(str(cursor, offset + 4));
		entity.setBackground(str(cursor, offset + 5));
	}

	@Override
	protected Long updateKeyAfterInsert(Userinfos entity, long rowId) {
		// The key SQLite assigned is stored in the entity and also returned.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(Userinfos entity) {
		// Null in gives null out.
		return entity != null ? entity.getId() : null;
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
