/*
 * Maps Groupinfos to the GROUPINFOS table: _id as INTEGER PRIMARY KEY, then five TEXT columns in
 * fixed order. bindValues fills statement slots 1–6 and readEntity reads cursor columns offset to
 * offset+5 in that same order. Properties, CREATE TABLE, binding and reading must therefore change
 * together. A null id is left unbound so SQLite picks the row id, and updateKeyAfterInsert copies
 * it back into the entity.
 */
package com.calvobex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO DAO for table GROUPINFOS (entity Groupinfos, key _id).
 */
public class GroupinfosDao extends AbstractDao<Groupinfos, Long> {

	public static final String TABLENAME = "GROUPINFOS";

	/** Columns in table order; DaoConfig reads these by reflection. */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property GroupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
		public final static Property Groupname = new Property(2, String.class, "groupname", false, "GROUPNAME");
		public final static Property Groupmyname = new Property(3, String.class, "groupmyname", false, "GROUPMYNAME");
		public final static Property Portrait = new Property(4, String.class, "portrait", false, "PORTRAIT");
		/**
		 * The property background maps to the column BACKGROUD, spelled exactly as in the CREATE
		 * TABLE below.
		 */
		public final static Property Background = new Property(5, String.class, "background", false, "BACKGROUD");
	}

	public GroupinfosDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// The column order here must match the Property ordinals 0–5 and the bind slots 1–6.
		db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GROUPINFOS\" ("
				+ "\"_id\" INTEGER PRIMARY KEY ,\"GROUP_ID\" TEXT,\"GROUPNAME\" TEXT,"
				+ "\"GROUPMYNAME\" TEXT,\"PORTRAIT\" TEXT,\"BACKGROUD\" TEXT);");
	}

	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUPINFOS\"");
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, Groupinfos entity) {
		// The statement is reused between entities. Without this call, a null field would keep the
		// previous entity's value in its slot.
		stmt.clearBindings();
		// A null id leaves slot 1 as NULL, so SQLite assigns the next row id to the INTEGER
		// PRIMARY KEY.
		if (entity.getId() != null) {
			stmt.bindLong(1, entity.getId());
		}
		bind(stmt, 2, entity.getGroupId());
		bind(stmt, 3, entity.getGroupname());
		bind(stmt, 4, entity.getGroupmyname());
		bind(stmt, 5, entity.getPortrait());
		bind(stmt, 6, entity.getBackground());
	}

	private static void bind(SQLiteStatement stmt, int index, String value) {
		// A null string stays unbound and is stored as NULL, while an empty string is stored as
		// "".
		if (value != null) {
			stmt.bindString(index, value);
		}
	}

	private static String str(Cursor cursor, int index) {
		// SQL NULL comes back as a Java null and is not read as text.
		return cursor.isNull(index) ? null : cursor.getString(index);
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// A NULL key column gives null and not a number.
		return cursor.isNull(offset) ? null : cursor.getLong(offset);
	}

	@Override
	public Groupinfos readEntity(Cursor cursor, int offset) {
		// The offset lets a cursor carry other columns first; with offset 0 the six values are
		// read from columns 0 to 5.
		return new Groupinfos(readKey(cursor, offset), str(cursor, offset + 1), str(cursor, offset + 2),
				str(cursor, offset + 3), str(cursor, offset + 4), str(cursor, offset + 5));
	}

	@Override
	public void readEntity(Cursor cursor, Groupinfos entity, int offset) {
		entity.setId(readKey(cursor, offset));
		entity.setGroupId(str(cursor, offset + 1));
		entity.setGroupname(str(cursor, offset + 2));
		entity.setGroupmyname(str(cursor, offset + 3));
		entity.setPortrait(str(cursor, offset + 4));
		entity.setBackground(str(cursor, offset + 5));
	}

	@Override
	protected Long updateKeyAfterInsert(Groupinfos entity, long rowId) {
		// The row id SQLite chose, for example 7, becomes the entity's id, so a later update
		// targets that row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(Groupinfos entity) {
		// A null entity gives a null key and does not throw.
		return entity != null ? entity.getId() : null;
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
