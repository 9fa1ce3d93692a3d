// Replacement for org.kroz.activerecord's Database (the library is served by no registry): one
// SQLite database file of the app; opening it creates the tables of the classes that its
// DatabaseBuilder (set with setBuilder, by database name) registers.
package org.kroz.activerecord;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class Database {
	private static final Map<String, DatabaseBuilder> builders = new HashMap<String, DatabaseBuilder>();

	private final DatabaseBuilder builder;
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	private Database(Context context, String dbName, int dbVersion, DatabaseBuilder builder) {
		this.builder = builder;
		// Tables are made on every open (CREATE TABLE IF NOT EXISTS), so a new or upgraded file
		// needs nothing more.
		helper = new SQLiteOpenHelper(context, dbName, null, dbVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized void setBuilder(DatabaseBuilder builder) {
		builders.put(builder.getDatabaseName(), builder);
	}

	public static synchronized Database createInstance(Context context, String dbName, int dbVersion) throws ActiveRecordException {
		DatabaseBuilder builder = builders.get(dbName);
		if (builder == null) {
			throw new ActiveRecordException("no DatabaseBuilder set for " + dbName);
		}
		return new Database(context, dbName, dbVersion, builder);
	}

	public void open() throws ActiveRecordException {
		if (isOpen()) {
			return;
		}
		try {
			SQLiteDatabase opened = helper.getWritableDatabase();
			for (Class<? extends ActiveRecordBase> type : builder.getClasses()) {
				opened.execSQL(ActiveRecordBase.createTableSql(type));
			}
			db = opened;
		} catch (SQLException e) {
			throw new ActiveRecordException("cannot open " + builder.getDatabaseName(), e);
		}
	}

	public void close() {
		helper.close();
		db = null;
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	SQLiteDatabase getSQLiteDatabase() throws ActiveRecordException {
		if (!isOpen()) {
			throw new ActiveRecordException(builder.getDatabaseName() + " is not open");
		}
		return db;
	}
}
