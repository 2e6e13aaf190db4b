/*
 * Tests the desktop lifecycle of the cache. setUp creates bd_doc and bd_re and writes a config
 * with a HeadSql that creates head_mark, its errors ignored, an EndSql that inserts into it, and
 * StartupCache on; bd_re is marked ReInit. The test logs in, changes both server tables, logs out
 * and in again, then checks exitSystem, the store files on disk, and destroyDBCache.
 */
package nc.ui.dbcache;

import static nc.ui.dbcache.DBCacheFacadeTest.ROWS;
import static nc.ui.dbcache.DBCacheFacadeTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBCacheLifeCycleTest {

	@ClassRule
	public static TemporaryFolder folder = DBCacheFacadeTest.folder;

	@BeforeClass
	public static void setUp() throws Exception {
		DBCacheFacadeTest.createServerTable("bd_doc");
		DBCacheFacadeTest.createServerTable("bd_re");
		DBCacheFacadeTest.writeConfig("<HeadSql ignoreRrror=\"true\"><![CDATA[create table head_mark (id int)]]></HeadSql>"
				+ "<EndSql><![CDATA[insert into head_mark values (1)]]></EndSql><StartupCache>true</StartupCache>",
				"<TableInfo name=\"bd_doc\"><PrimaryKeys><KeyName>pk_doc</KeyName></PrimaryKeys></TableInfo>"
						+ "<TableInfo name=\"bd_re\"><ReInit>true</ReInit></TableInfo>");
	}

	private static Object name(String table) {
		return DBCacheFacade.runStaticQuery("select name from " + table + " where pk_doc = 'd001'", ROWS);
	}

	@Test
	public void loginLoadsTheStartupTablesAndExitShutsTheStoreDown() throws Exception {
		// Login loads both configured tables, so the server update that follows is not yet visible
		// locally.
		DBCacheFacade.logInDesktop();
		DBCacheFacadeTest.server.runComplexSql("update bd_doc set name = 'new';update bd_re set name = 'new'");
		assertEquals(Arrays.asList(row("one")), name("bd_doc"));
		assertEquals(Arrays.asList(row("one")), name("bd_re"));
		DBCacheFacade.logOutDesktop();
		// After the second login bd_doc still reads "one", while bd_re, marked ReInit, has
		// reloaded to "new".
		DBCacheFacade.logInDesktop();
		assertEquals(Arrays.asList(row("one")), name("bd_doc"));
		assertEquals(Arrays.asList(row("new")), name("bd_re"));

		DBCacheFacade.exitSystem();
		File dir = new File(System.getProperty("nc.dbcache.dir"));
		// After exit the HSQLDB lock file is gone. With ifexists=true, the direct connection below
		// only opens a store that exit has left on disk.
		assertFalse(new File(dir, "dbcache.lck").exists());
		try (Connection con = DriverManager.getConnection("jdbc:hsqldb:file:" + dir + "/dbcache;ifexists=true", "SA", "")) {
			ResultSet rs = con.createStatement().executeQuery("select count(*) from head_mark");
			rs.next();
			// A count of 1 shows that HeadSql created head_mark and the EndSql insert ran once
			// across two logins, one logout and the exit.
			assertEquals(1, rs.getInt(1));
			// Shutting the store down closes its files before the connection is closed.
			con.createStatement().execute("shutdown");
		}

		DBCacheFacade.destroyDBCache();
		// After destroyDBCache the query returns the server value "new" instead of the locally
		// held "one".
		assertEquals(Arrays.asList(row("new")), name("bd_doc"));
	}
}
