package nc.bs.dbcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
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
			assertFalse(desc.isTableExist("BD_NOTE"));

			Map<String, List<Column>> columns = desc.getTableColumns(con, Arrays.asList("bd_note", "bd_none"));
			List<Column> note = columns.get("bd_note");
			assertEquals(3, note.size());
			assertFalse(note.get(0).isShouldNotCache());
			assertTrue(note.get(1).isShouldNotCache());
			assertEquals("bd_note", note.get(1).getTableName());
			assertTrue(columns.get("bd_none").isEmpty());
		}
	}
}
