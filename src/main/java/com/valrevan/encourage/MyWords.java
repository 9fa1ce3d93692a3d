/*
 * One database record holding a user-written message in mywords; toString gives its ID, a colon
 * and the text.
 */
package com.valrevan.encourage;

import org.kroz.activerecord.ActiveRecordBase;
import org.kroz.activerecord.Database;

public class MyWords extends ActiveRecordBase{
	public String mywords;
    public  MyWords() { super(); }
    public  MyWords(Database db) {
    	super(db);
    }
    
    public String toString() {
      return this.getID()+":"+mywords;
    }
}
