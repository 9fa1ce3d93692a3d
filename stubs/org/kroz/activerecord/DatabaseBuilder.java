// Replacement for org.kroz.activerecord's DatabaseBuilder (the library is served by no registry):
// the record classes of one database file, each getting its own table.
package org.kroz.activerecord;

import java.util.ArrayList;
import java.util.List;

public class DatabaseBuilder {
	private final String dbName;
	private final List<Class<? extends ActiveRecordBase>> classes = new ArrayList<Class<? extends ActiveRecordBase>>();

	public DatabaseBuilder(String dbName) {
		this.dbName = dbName;
	}

	public void addClass(Class<? extends ActiveRecordBase> type) {
		if (!classes.contains(type)) {
			classes.add(type);
		}
	}

	String getDatabaseName() {
		return dbName;
	}

	List<Class<? extends ActiveRecordBase>> getClasses() {
		return classes;
	}
}
