/*
 * Reads the triphone database from resources/sqlitedb.db on its own thread. ElanTranscriber starts
 * this thread in its constructor, joins it before comparing, and then reads the result through
 * getTriphoneDB.
 */
package at.ixdavan.spsc.transcriber.elan_transcriber;

import at.ixdavan.spsc.transcriber.core.SqliteTriphoneDB;

import java.io.IOException;

import javax.swing.JOptionPane;

public class TriphoneDBLoader extends Thread {
	private SqliteTriphoneDB triphone_db;
	
	@Override
	public void run() {
		// The object is assigned before reading; getTriphoneDB returns null when the read fails.
		triphone_db = new SqliteTriphoneDB();  
		System.out.print("TriphoneDBLoader: Loading database... ");
		
		try {
			triphone_db.readFromFile("resources/sqlitedb.db");
		} catch (IOException e) {
			System.err.println("Error loading triphone database!");
			System.err.println(e.getMessage());
			// The exception stays on this thread, so a null reference is the only way recog learns
			// of the failure after join.
			triphone_db = null;
			JOptionPane.showMessageDialog(null, "Error loading database. Make sure a valid database file named sqlitedb.db is located in the resource directory of ELAN!");
		} 
	}
	
	public SqliteTriphoneDB getTriphoneDB() {
		return triphone_db;
	}
}
