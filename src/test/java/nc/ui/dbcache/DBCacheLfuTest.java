/*
 * Tests the LFU tables. setUp creates four server tables with the shared three-row layout and adds
 * a k1 row to bd_key. It configures every table but bd_other as an LFU table keyed by pk_doc, with
 * lfuLimit 2. The tests check which rows requestLFUCacheData keeps locally, how refreshLfuData
 * follows server changes, and how matchPK and the batch and smart-query forms answer from held
 * rows or from the server.
 */
package nc.ui.dbcache;

import static nc.ui.dbcache.DBCacheFacadeTest.ROWS;
import static nc.ui.dbcache.DBCacheFacadeTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import nc.jdbc.framework.SQLParameter;
import nc.vo.dbcache.MatchPkVO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBCacheLfuTest {

	@ClassRule
	public static TemporaryFolder folder = DBCacheFacadeTest.folder;

	@BeforeClass
	public static void setUp() throws Exception {
		String lfuTables = "";
		for (String table : new String[] { "bd_lfu", "bd_match", "bd_key", "bd_other" }) {
			DBCacheFacadeTest.createServerTable(table);
			// bd_other is created on the server but left out of the config, so it stays uncached.
			lfuTables += table.equals("bd_other") ? "" : "<TableInfo name=\"" + table
					+ "\"><PrimaryKeys><KeyName>pk_doc</KeyName></PrimaryKeys><isLfuTable>true</isLfuTable></TableInfo>";
		}
		// k1 is shorter than the char(4) column, so the stored value is space-padded;
		// knowsAShortKeyOfACharColumnAsHeld relies on this.
		DBCacheFacadeTest.server.runComplexSql("insert into bd_key values ('k1', 'k', 'kay', '1001')");
		DBCacheFacadeTest.writeConfig("<lfuLimit>2</lfuLimit>", lfuTables);
	}

	private static Object local() {
		// Reads the local copy only, so the result shows exactly which bd_lfu rows are held.
		return DBCacheFacade.runStaticQuery("select pk_doc, name from bd_lfu order by pk_doc", ROWS);
	}

	@Test
	public void keepsTheAskedRowsAndDropsTheLeastRecentlyUsed() throws Exception {
		DBCacheFacade.requestLFUCacheData("bd_lfu", new String[] { "d001" });
		assertEquals(Arrays.asList(row("d001", "one")), local());
		DBCacheFacade.requestLFUCacheData("bd_lfu", new String[] { "d002" });
		// Asking for d001 again makes it more recent than d002.
		DBCacheFacade.requestLFUCacheData("bd_lfu", new String[] { "d001" });
		// A third row exceeds the limit of 2. d002 is the least recently used, so it is dropped
		// and d001 and d003 remain.
		DBCacheFacade.requestLFUCacheData("bd_lfu", new String[] { "d003" });
		assertEquals(Arrays.asList(row("d001", "one"), row("d003", "three")), local());

		DBCacheFacadeTest.server.runComplexSql("delete from bd_lfu where pk_doc = 'd003';"
				+ "update bd_lfu set name = 'uno' where pk_doc = 'd001'");
		// The refresh removes d003, deleted on the server, and updates d001 to "uno". It returns
		// true for an LFU table.
		assertTrue(DBCacheFacade.refreshLfuData("bd_lfu"));
		assertEquals(Arrays.asList(row("d001", "uno")), local());
		// bd_other is not an LFU table, so the refresh reports false.
		assertFalse(DBCacheFacade.refreshLfuData("bd_other"));
	}

	@Test
	public void matchesKeysOnTheLfuTableOrOnTheServer() throws Exception {
		String sql = "select code from bd_match where pk_doc in (?) order by code";
		String other = "select code from bd_other where pk_doc in (?) order by code";
		assertEquals(Arrays.asList(row("a"), row("b")), DBCacheFacade.matchPK(sql, new String[] { "d001", "d002" }, "bd_match"));
		// The rows fetched by matchPK are now held locally, as this static read of bd_match shows.
		assertEquals(Arrays.asList(row("a"), row("b")), DBCacheFacade.runStaticQuery("select code from bd_match order by code", ROWS));
		assertEquals(Arrays.asList(row("c")), DBCacheFacade.matchPK(other, new String[] { "d003" }, "bd_other"));
		// The single-argument form runs the given SQL as written, with no key list.
		assertEquals(Arrays.asList(row("b")), DBCacheFacade.matchPK("select code from bd_other where pk_doc = 'd002'"));

		// One result comes back per MatchPkVO, in list order, whether the table is LFU (bd_match)
		// or not (bd_other).
		Vector[] batch = DBCacheFacade.batchMatchPK(Arrays.asList(new MatchPkVO(sql, new String[] { "d003" }, "pk_doc"),
				new MatchPkVO(other, new String[] { "d001" }, "pk_doc")));
		assertEquals(Arrays.asList(Arrays.asList(row("c")), Arrays.asList(row("a"))), Arrays.asList(batch));

		DBCacheFacade.requestLFUCacheData("bd_match", new String[] { "d001" });
		SQLParameter sp = new SQLParameter();
		sp.addParam("d002");
		assertArrayEquals(new Object[] { Arrays.asList(row("b")) }, DBCacheFacade.runSmartQueryForMatchPk(
				"select code from bd_match where pk_doc = ?", new SQLParameter[] { sp }, ROWS));
	}

	@Test
	public void keepsEveryRowOfARequestPastTheLimit() throws Exception {
		// Three keys are asked at once with lfuLimit 2. All three rows still come back, so a
		// single request is not cut to the limit.
		assertEquals(Arrays.asList(row("a"), row("b"), row("c")), DBCacheFacade.matchPK(
				"select code from bd_key where pk_doc in (?) order by code", new String[] { "d001", "d002", "d003" }, "bd_key"));
	}

	@Test
	public void knowsAShortKeyOfACharColumnAsHeld() throws Exception {
		// k1 is requested unpadded while the server holds it padded to four characters. The
		// following match still treats it as held and returns "k".
		DBCacheFacade.requestLFUCacheData("bd_key", new String[] { "k1" });
		assertEquals(Arrays.asList(row("k")), DBCacheFacade.matchPK("select code from bd_key where pk_doc in (?)",
				new String[] { "k1" }, "bd_key"));
	}
}
