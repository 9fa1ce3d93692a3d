/*
 * Owns the database for MyWords records. initDatabase registers the class with a builder, installs
 * the builder globally and opens the connection kept in conn. getConnection hands out that
 * connection, isInitial reports whether it is set, and closeConnection closes it. getDatabase
 * opens a separate Database instance with the same name and version on each call.
 */
package com.valrevan.encourage;

import android.content.Context;
import android.util.Log;

import org.kroz.activerecord.ActiveRecordBase;
import org.kroz.activerecord.ActiveRecordException;
import org.kroz.activerecord.Database;
import org.kroz.activerecord.DatabaseBuilder;

public class MyWordsController {
	private static final int dbVersion = 1;
	private static final String dbName = "mywords.db";

	private final int selectedItemIndex = 0;
	  private final static String tag = "MyWordController.class";

	  private Context ctx = null;
	  private DatabaseBuilder builder = null;
	  private ActiveRecordBase conn = null;
	  
	  public MyWordsController(Context appContext) {
		  super();
	      ctx = appContext;
	  }
	  
	  /**
	   * Registers the MyWords model and opens the database connection.
	   * 
	   * @throws ActiveRecordException
	   */
	  public void initDatabase() throws ActiveRecordException {
	    Log.d(tag, "init()");			  
	    builder = new DatabaseBuilder(dbName);
	    
	    Log.d(tag, "Creating Table: MyWords ...");
        builder.addClass(MyWords.class);

        // The builder is installed before the open below, so the open can use the registered
        // MyWords class.
        Database.setBuilder(builder);
	    Log.d(tag, "opening ActiveRecordBase");
    	conn = ActiveRecordBase.open(ctx, dbName, dbVersion);
	  }

	  /**
	   * is inital done
	   * @return
	   */
	  public boolean isInitial() {
	    return conn != null;
	  }

	  /**
	   * get Connection
	   * @return
	   */
	  public ActiveRecordBase getConnection(){
	    return conn;
	  }
	  
	  /**
	   * close Conn
	   */
	  public void closeConnection(){
		// Does nothing if initDatabase never set the connection.
		if (conn != null)
			conn.close();
	  }
	  
	  /**
	   * get Database
	   * @throws ActiveRecordException
	   */
	  public Database getDatabase() throws ActiveRecordException{
		    
		  // Each call creates and opens a new instance, separate from conn.
		  Database database = Database.createInstance(ctx, dbName, dbVersion);
		  database.open();
		  return database;	    
	  }
	  
}
