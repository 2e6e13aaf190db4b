/*
 * Exercises DatabaseDescripter against in-memory HSQLDB databases. Each test opens its own named
 * memory database, creates a table, and hands the connection over with setConnection. It then
 * checks the metadata the descripter reports: database type, table names, columns with their
 * large-object flag, primary keys and generated DDL. The last test closes the connection first and
 * expects each metadata call to throw SQLException to the caller.
 */
package nc.bs.dbcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nc.ui.dbcache.config.Column;

import org.junit.Test;

public class DatabaseDescripterTest {

	@Test
	public void describesTablesAndMarksLargeObjectsNotToCache() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:describe", "SA", "")) {
			con.createStatement().execute("create table bd_note (pk_note char(20) primary key, memo clob, code varchar(10))");
			DatabaseDescripter desc = new DatabaseDescripter();
			desc.setConnection(con);
			assertEquals(DatabaseDescripter.HSQL, desc.getDBType());
			assertTrue(Arrays.asList(desc.getTables()).contains("bd_note"));
			assertTrue(desc.isTableExist("bd_note"));
			// The existence check is expected to be case-sensitive: the lower-case name that
			// getTables reports is found, but the upper-case spelling is not.
			assertFalse(desc.isTableExist("BD_NOTE"));

			// bd_none has no table, yet the result map still gets an entry for it, an empty list,
			// rather than a missing key.
			Map<String, List<Column>> columns = desc.getTableColumns(con, Arrays.asList("bd_note", "bd_none"));
			List<Column> note = columns.get("bd_note");
			assertEquals(3, note.size());
			assertFalse(note.get(0).isShouldNotCache());
			// Index 1 is memo, the clob column, which is flagged not to cache; index 0, the char
			// key, is not flagged.
			assertTrue(note.get(1).isShouldNotCache());
			assertEquals("bd_note", note.get(1).getTableName());
			assertTrue(columns.get("bd_none").isEmpty());
		}
	}

	@Test
	public void describesColumnsKeysAndDdlOnADatabaseWithoutItsOwnBranch() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:describeother", "SA", "")) {
			con.createStatement().execute("create table bd_item (pk_item char(20) primary key, code varchar(10), memo clob)");
			DatabaseDescripter desc = new DatabaseDescripter();
			desc.setConnection(con);
			// Column names come back upper case in declaration order, while getPks gives the key
			// in lower case, so the two lists differ in casing.
			assertEquals(Arrays.asList("PK_ITEM", "CODE", "MEMO"), Arrays.asList(desc.getColumns("bd_item")));
			assertEquals(Arrays.asList("pk_item"), Arrays.asList(desc.getPks("bd_item")));
			// With a column list, the DDL declares the listed columns and a primary key clause but
			// does not declare the key column itself. The two spaces in "PRIMARY KEY  (PK_ITEM)"
			// are part of the expected text.
			String ddl = desc.getDDL("bd_item", Arrays.asList("code"));
			assertTrue(ddl, ddl.contains("CODE VARCHAR (10)") && !ddl.contains("PK_ITEM CHAR") && ddl.contains("PRIMARY KEY  (PK_ITEM)"));
			// no column list means every column but the large objects
			ddl = desc.getDDL("bd_item", null);
			// Here the key column is declared, and its type reads CHARACTER (20), not CHAR as
			// written in the create statement.
			assertTrue(ddl, ddl.contains("PK_ITEM CHARACTER (20)") && ddl.contains("CODE VARCHAR (10)") && !ddl.contains("MEMO"));
		}
	}

	@Test
	public void reportsAFailedMetadataReadToTheCaller() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:describeclosed", "SA", "");
		// The connection is closed before the descripter gets it, so every metadata read below has
		// to fail.
		con.close();
		DatabaseDescripter desc = new DatabaseDescripter();
		desc.setConnection(con);
		try {
			desc.getColumns("bd_item");
			fail("columns of a closed connection");
		} catch (SQLException e) {
		}
		try {
			desc.getTables();
			fail("tables of a closed connection");
		} catch (SQLException e) {
		}
	}
}
