/*
 * Reads triphone templates from the triphonedb table of an SQLite file and compares each one
 * against input features. readFromFile must come first: it checks the file, records the path and
 * counts the rows. selectAll or selectTemplatesStartingWith then opens a connection and leaves its
 * result set in rs. compareAllEntries consumes that result set once and closes it along with the
 * connection, so each comparison run needs a new select.
 */
package at.ixdavan.spsc.transcriber.core;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database that stores triphones in an SQLite database. 
 * Note that this database stores multiple entries / recordings of each triphone.
 *
 */
public class SqliteTriphoneDB implements Database {

	private String database_file;
	private Connection conn;
	private Statement stat;
	private ResultSet rs;
	/**
	 * Row count from readFromFile, used by size() and as the denominator of the progress output.
	 */
	private int num_of_entries;

	public Database newInstance() {
		return new SqliteTriphoneDB();
	}

	public void readFromFile(String filename) throws IOException {
		database_file = filename;
		if (!new File(database_file).exists()) {
			throw new IOException("File " + filename + " does not exist!");
		}
		try {
			
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + database_file);
			Statement stat = conn.createStatement();
			rs = stat.executeQuery("SELECT id FROM triphonedb;");
			num_of_entries = 0;
			while (rs.next()) {
				num_of_entries++;
			}
			stat.close();
			rs.close();
		} catch (ClassNotFoundException e) {
			throw new IOException("Class not found!");
		} catch (SQLException e) {
			throw new IOException("SQL Error in readFromFile: " + e.getMessage()
					+ ". SQL state: " + e.getSQLState());
		} finally {
			// The connection is closed here, so each select method opens its own.
			if (conn != null) close();
		}
		System.out.println("SIZE: " + num_of_entries);
	}

	public void selectAll() throws IOException {
		try {
			conn = DriverManager.getConnection("jdbc:sqlite:" + database_file);
			conn.setAutoCommit(false);
			System.out.println("Connection: jdbc:sqlite:" + database_file);
			System.out.println("Executing query...");
			String query = "SELECT * FROM triphonedb;";
			stat = conn.createStatement();
			rs = stat.executeQuery(query);
			System.out.println("done.");
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void selectTemplatesStartingWith(String start) throws IOException {
		try {
			conn = DriverManager.getConnection("jdbc:sqlite:" + database_file);
			conn.setAutoCommit(false);
			System.out.println("Connection: jdbc:sqlite:" + database_file);
			System.out.println("Executing query...");
			String query = "SELECT * FROM triphonedb WHERE transcription LIKE ?;";
			PreparedStatement prepared = conn.prepareStatement(query);
			// LIKE with a trailing % matches every transcription that begins with start; a % or _
			// inside start also acts as a wildcard.
			prepared.setString(1, start + "%");
			stat = prepared;
			rs = prepared.executeQuery();
			System.out.println("done.");
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}

	public ComparisonResult compareAllEntries(Features features,
			CompareAlgorithm compare_algorithm) {
		byte[] ba;
		Features db_mfccs = null;
		int percentage_level = 10;
		ComparisonResult result = null;
		try {
			result = new ComparisonResult();
			int i = 0;
			// Each row's features blob is deserialized into an Mfcc and aligned with the input by
			// the given algorithm. The row is then stored with the algorithm's distance, match
			// bounds and path, plus the row's phoneme limits.
			while (rs.next()) {
				ba = rs.getBytes("features");
				try {
					db_mfccs = new Mfcc(Tools.blobToDoubleMatrix(ba));

				} catch (IOException e) {
					// An entry whose features can't be read is left out.
					System.err.println("IO Exception! " + e.getMessage());
					continue;
				}

				compare_algorithm.execute(features, db_mfccs);

				ComparisonResultEntry result_entry = new ComparisonResultEntry();
				result_entry.setId(rs.getString("id"));
				result_entry.setTranscription(rs.getString("transcription"));
				result_entry.setDistance(compare_algorithm.getMinimumDistance());
				result_entry.setMatchStart(compare_algorithm.getMatchStart());
				result_entry.setMatchEnd(compare_algorithm.getMatchEnd());
				result_entry.setMatchPath(compare_algorithm.getTrace());
				result_entry.setPhonemeBoundaries(Tools
						.convertToPhonemeBoundaries(rs
								.getString("phoneme_limits")));
				result.addEntry(result_entry);

				// Prints each tenth once it is passed: with 50 entries, i = 6 gives 12 > 10 and
				// prints 10%, then i = 11 gives 22 > 20.
				if (100.0 * i / num_of_entries > percentage_level) {
					System.out.print(percentage_level + "% ");
					percentage_level += 10;
				}
				i++;
			}
			stat.close();
			rs.close();
			
		} catch (SQLException e) {
			System.err.println("SQL Error in compareAllEntries: "
					+ e.getMessage() + ". SQL state: " + e.getSQLState());
			// A partial result would pass for a complete one.
			throw new IllegalStateException("SQL Error in compareAllEntries: " + e.getMessage(), e);
		} finally {
			if (conn != null) close();
		}
		return result;
	}

	/**
	 * Expects conn to have been opened by one of the methods above; an error on close is only
	 * printed.
	 */
	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		}
	}

	public long size() {
		return num_of_entries;
	}

}
