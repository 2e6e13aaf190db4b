/*
 * Tests DBCacheFacade against server tables created through IDBCacheBS and a config written to a
 * temporary folder. setUp creates bd_doc with rows d001, d002 and d003 in corps 1001, 1002 and
 * 0001, and bd_psn with one row. It configures only bd_doc, with a corp filter and 1001 as the
 * corp to cache, so bd_psn is uncached. The static helpers, the shared folder and the server field
 * are reused by the LFU and lifecycle tests.
 */
package nc.ui.dbcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import nc.bs.bd.cache.CacheProxy;
import nc.bs.dbcache.AbstractDao;
import nc.bs.dbcache.intf.IDBCacheBS;
import nc.bs.framework.common.NCLocator;
import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;
import nc.vo.dbcache.query.QueryClause;
import nc.vo.dbcache.query.Table;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBCacheFacadeTest {

	/**
	 * Results compare as a list of rows, each row a list of column values, which is the shape
	 * row(...) builds.
	 */
	static final ResultSetProcessor ROWS = AbstractDao.VECTOR_PROCESSOR;

	/**
	 * One temporary folder serves the whole class, and the other cache test classes point their
	 * rules at this same object.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static IDBCacheBS server;

	/**
	 * 在临时的资源目录中写入缓存配置，本地缓存库也放在临时目录中
	 */
	static File writeConfig(String params, String tables) throws Exception {
		// Each call takes a fresh folder and repoints both system properties, so only the most
		// recent config and store location are in effect.
		File resources = folder.newFolder();
		File config = new File(new File(resources, "cacheconfig"), "dbcache.xml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("<config><Params>" + params + "</Params><Tables>" + tables + "</Tables></config>")
				.getBytes("UTF-8"));
		System.setProperty("nc.resources.dir", resources.getPath());
		System.setProperty("nc.dbcache.dir", folder.newFolder().getPath());
		return resources;
	}

	static void createServerTable(String table) throws Exception {
		server = (IDBCacheBS) NCLocator.getInstance().lookup(IDBCacheBS.class);
		// Every table made here has the same four columns and the rows d001/1001, d002/1002 and
		// d003/0001, so expected values carry over between tables.
		server.runComplexSql("create table " + table + " (pk_doc char(4) primary key, code varchar(10), name varchar(20), "
				+ "pk_corp char(4));insert into " + table + " values ('d001', 'a', 'one', '1001');insert into " + table
				+ " values ('d002', 'b', 'two', '1002');insert into " + table + " values ('d003', 'c', 'three', '0001')");
	}

	static List<Object> row(Object... values) {
		return Arrays.asList(values);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// The server tables are created before the config is written.
		createServerTable("bd_doc");
		server.runComplexSql("create table bd_psn (pk_psn char(4) primary key, name varchar(20));"
				+ "insert into bd_psn values ('p001', 'ann')");
		writeConfig("<NeedCacheCorps>1001</NeedCacheCorps>", "<TableInfo name=\"bd_doc\"><PrimaryKeys><KeyName>pk_doc"
				+ "</KeyName></PrimaryKeys><CorpFilter>true</CorpFilter></TableInfo>");
	}

	private static void changeOnServer(String name) throws Exception {
		// Changes the server row and registers it with CacheProxy by table and key; the local copy
		// is not touched here.
		server.runComplexSql("update bd_doc set name = '" + name + "' where pk_doc = 'd001'");
		CacheProxy.fireDataUpdated("bd_doc", "d001");
	}

	@Test
	public void answersCachedQueriesLocallyAndFollowsServerChanges() throws Exception {
		assertTrue(DBCacheFacade.isCacheEnabled());
		String sql = "select name from bd_doc order by pk_doc";
		// Only d001 (corp 1001) and d003 (corp 0001) are expected. d002 in corp 1002 is left out
		// by the corp filter, so two rows come back.
		assertEquals(Arrays.asList(row("one"), row("three")), DBCacheFacade.runQuery(sql, ROWS));

		changeOnServer("uno");
		// runStaticQuery still gives the old value after the server change and its registration.
		assertEquals(Arrays.asList(row("one"), row("three")), DBCacheFacade.runStaticQuery(sql, ROWS));
		// After this refresh the next read sees "uno".
		DBCacheFacade.refreashTable("bd_doc");
		assertEquals(Arrays.asList(row("uno"), row("three")), DBCacheFacade.getFromDBCache(sql));
		changeOnServer("eins");
		// This time runQuery shows the second change with no explicit refresh in between.
		assertEquals(Arrays.asList(row("eins"), row("three")), DBCacheFacade.runQuery(sql, ROWS));

		// With the flag true, all three server rows come back, including d002, which the corp
		// filter keeps out of the local copy.
		assertEquals(3, ((List<?>) DBCacheFacade.runQuery(sql, ROWS, true)).size());
		// bd_psn is not in the config, yet getFromDBCache still returns its server row.
		assertEquals(Arrays.asList(row("ann")), DBCacheFacade.getFromDBCache(new String[] { "select name from bd_psn" })[0]);
		SQLParameter[] keys = { new SQLParameter(), new SQLParameter() };
		keys[0].addParam("d003");
		keys[1].addParam("d002");
		// Results follow the parameter sets in order: d003 yields its code, and d002, outside the
		// cached corps, yields an empty list.
		assertArrayEquals(new Object[] { Arrays.asList(row("c")), Arrays.asList() }, DBCacheFacade.runSmartQuery(
				"select code from bd_doc where pk_doc = ?", keys, ROWS));
		// The first parameter object is reused by replacing its single value in place.
		keys[0].getParameters().set(0, "p001");
		assertArrayEquals(new Object[] { Arrays.asList(row("ann")) }, DBCacheFacade.runSmartQuery(
				"select name from bd_psn where pk_psn = ?", new SQLParameter[] { keys[0] }, ROWS));

		// The table name matches regardless of case, and a configured column counts as cached;
		// bd_psn is not cached even with no column list.
		assertTrue(DBCacheFacade.isTableCached("BD_DOC", Arrays.asList("code")));
		assertFalse(DBCacheFacade.isTableCached("bd_psn", null));
	}

	@Test
	public void looksUpKeysLocallyOrOnTheServer() throws Exception {
		Table doc = new Table("bd_doc");
		QueryClause clause = new QueryClause(doc);
		clause.addColumns(doc, new String[] { "code", "pk_corp" });
		clause.setTablePK("pk_doc");
		assertArrayEquals(new Object[] { "a", null }, DBCacheFacade.findColumnValues(clause, new Object[] { "d001", "d002" }));
		assertArrayEquals(new Object[][] { { "c", "0001" }, null }, DBCacheFacade.findColumnsValues(clause,
				new Object[] { "d003", "d002" }));
		clause.setTablePK("pk_doc,pk_corp");
		Object[][] tuples = { { "d001", "1001" }, { "d003", "1001" } };
		assertArrayEquals(new Object[] { "a", null }, DBCacheFacade.findColumnValues(clause, tuples));
		assertArrayEquals(new Object[] { "a", null }, DBCacheFacade.findColumnValues(clause, new Object[] { "d001", "d003" },
				new Object[] { "1001", "1001" }));
		assertArrayEquals(new Object[][] { { "a", "1001" }, null }, DBCacheFacade.findColumnsValues(clause, tuples));

		Table psn = new Table("bd_psn");
		QueryClause onServer = new QueryClause(psn);
		onServer.addColumn(psn, "name");
		onServer.setTablePK("pk_psn");
		assertArrayEquals(new Object[] { "ann" }, DBCacheFacade.findColumnValues(onServer, new Object[] { "p001" }));
	}

	@Test
	public void theCacheIsOffWhenTheConfigSaysCanInitFalse() throws Exception {
		String resources = System.getProperty("nc.resources.dir");
		writeConfig("<CanInit>false</CanInit>", "<TableInfo name=\"bd_doc\"></TableInfo>");
		UiDBCacheFacade facade = new UiDBCacheFacade();
		System.setProperty("nc.resources.dir", resources);
		assertFalse(facade.isCacheEnabled());
		assertEquals(3, ((List<?>) facade.runStaticQuery("select name from bd_doc", ROWS)).size());
	}
}
