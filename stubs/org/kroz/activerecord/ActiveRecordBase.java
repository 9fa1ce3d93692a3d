// Replacement for org.kroz.activerecord's ActiveRecordBase (the library is served by no registry):
// a small active-record layer over Android's SQLite. A record class has one table, named after
// the class, with an _id key and one column per public field (String, int, long, boolean, float,
// double). A connection (open) finds and makes records; a record saves, updates and deletes its
// own row. Values always go to SQLite as parameters.
package org.kroz.activerecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ActiveRecordBase {
	private static final String ID_COLUMN = "_id";

	private Database database;
	private long id;

	public ActiveRecordBase() {
	}

	public ActiveRecordBase(Database database) {
		this.database = database;
	}

	/** A connection to the database, whose tables it creates. */
	public static ActiveRecordBase open(Context context, String dbName, int dbVersion) throws ActiveRecordException {
		Database database = Database.createInstance(context, dbName, dbVersion);
		database.open();
		return new ActiveRecordBase(database);
	}

	/** Every row of the type's table, in the order they were saved. */
	public <T extends ActiveRecordBase> List<T> findAll(Class<T> type) throws ActiveRecordException {
		List<Field> fields = columns(type);
		List<T> records = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = database().query(type.getSimpleName(), null, null, null, null, null, ID_COLUMN);
			while (cursor.moveToNext()) {
				T record = newEntity(type);
				((ActiveRecordBase) record).id = cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN));
				for (Field field : fields) {
					readColumn(record, field, cursor);
				}
				records.add(record);
			}
		} catch (SQLException e) {
			throw new ActiveRecordException("cannot read " + type.getSimpleName(), e);
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException("cannot fill " + type.getSimpleName(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return records;
	}

	/** A new, unsaved record on this connection's database. */
	public <T extends ActiveRecordBase> T newEntity(Class<T> type) throws ActiveRecordException {
		try {
			T record = type.getDeclaredConstructor().newInstance();
			((ActiveRecordBase) record).database = database;
			return record;
		} catch (ReflectiveOperationException e) {
			throw new ActiveRecordException("cannot make a " + type.getSimpleName(), e);
		}
	}

	/** Inserts this record as a new row and returns its id. */
	public long save() throws ActiveRecordException {
		try {
			long newId = database().insertOrThrow(getClass().getSimpleName(), null, values());
			id = newId;
			return newId;
		} catch (SQLException e) {
			throw new ActiveRecordException("cannot insert into " + getClass().getSimpleName(), e);
		}
	}

	/** Writes the fields to this record's row; false when the row is not there. */
	public boolean update() throws ActiveRecordException {
		try {
			return database().update(getClass().getSimpleName(), values(), ID_COLUMN + " = ?",
					new String[] { String.valueOf(id) }) == 1;
		} catch (SQLException e) {
			throw new ActiveRecordException("cannot update " + getClass().getSimpleName(), e);
		}
	}

	/** Deletes this record's row; false when the row is not there. */
	public boolean delete() throws ActiveRecordException {
		try {
			boolean deleted = database().delete(getClass().getSimpleName(), ID_COLUMN + " = ?",
					new String[] { String.valueOf(id) }) == 1;
			if (deleted) {
				id = 0;
			}
			return deleted;
		} catch (SQLException e) {
			throw new ActiveRecordException("cannot delete from " + getClass().getSimpleName(), e);
		}
	}

	/** The row id; 0 while the record is not saved. */
	public long getID() {
		return id;
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	public void open() throws ActiveRecordException {
		if (database == null) {
			throw new ActiveRecordException("no database for " + getClass().getSimpleName());
		}
		database.open();
	}

	public void close() {
		if (database != null) {
			database.close();
		}
	}

	private android.database.sqlite.SQLiteDatabase database() throws ActiveRecordException {
		if (database == null) {
			throw new ActiveRecordException("no database for " + getClass().getSimpleName());
		}
		return database.getSQLiteDatabase();
	}

	static String createTableSql(Class<? extends ActiveRecordBase> type) throws ActiveRecordException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getSimpleName())
				.append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : columns(type)) {
			Class<?> t = field.getType();
			String sqlType;
			if (t == String.class) {
				sqlType = "TEXT";
			} else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
					|| t == boolean.class || t == Boolean.class) {
				sqlType = "INTEGER";
			} else if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
				sqlType = "REAL";
			} else {
				throw new ActiveRecordException("unsupported field type " + t.getName() + " of " + type.getSimpleName() + "." + field.getName());
			}
			sql.append(", ").append(field.getName()).append(' ').append(sqlType);
		}
		return sql.append(')').toString();
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields;
	}

	private ContentValues values() throws ActiveRecordException {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(getClass())) {
				Object value = field.get(this);
				if (value == null) {
					values.putNull(field.getName());
				} else if (value instanceof String) {
					values.put(field.getName(), (String) value);
				} else if (value instanceof Boolean) {
					values.put(field.getName(), ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Float || value instanceof Double) {
					values.put(field.getName(), ((Number) value).doubleValue());
				} else {
					values.put(field.getName(), ((Number) value).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new ActiveRecordException("cannot read the fields of " + getClass().getSimpleName(), e);
		}
		return values;
	}

	private static void readColumn(ActiveRecordBase record, Field field, Cursor cursor) throws IllegalAccessException {
		int column = cursor.getColumnIndexOrThrow(field.getName());
		Class<?> t = field.getType();
		if (cursor.isNull(column)) {
			if (!t.isPrimitive()) {
				field.set(record, null);
			}
		} else if (t == String.class) {
			field.set(record, cursor.getString(column));
		} else if (t == int.class || t == Integer.class) {
			field.set(record, cursor.getInt(column));
		} else if (t == long.class || t == Long.class) {
			field.set(record, cursor.getLong(column));
		} else if (t == boolean.class || t == Boolean.class) {
			field.set(record, cursor.getLong(column) != 0);
		} else if (t == float.class || t == Float.class) {
			field.set(record, cursor.getFloat(column));
		} else {
			field.set(record, cursor.getDouble(column));
		}
	}
}
