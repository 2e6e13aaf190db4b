/*
 * Tests the IDBCacheBS server service, looked up through NCLocator, against a bd_doc table created
 * once for the whole class. It covers plain and clause-built queries, table metadata and the DDL
 * used to build a local copy, column lookups by key, LoadData for each request kind, filling keys
 * into the cache config XML, and matching keys through a temporary table and paging them. All
 * tests read the same three rows, and the version and deleted-key steps change shared server
 * state.
 */
package nc.bs.dbcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nc.bs.dbcache.intf.ICacheVersionBS;
import nc.bs.dbcache.intf.IDBCacheBS;
import nc.bs.framework.common.NCLocator;
import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;
import nc.ui.dbcache.config.DBCacheConfig;
import nc.ui.dbcache.config.TableInfo;
import nc.vo.dbcache.MatchPkVO;
import nc.vo.dbcache.loader.CommonDocAddRequest;
import nc.vo.dbcache.loader.CommonDocAddResponse;
import nc.vo.dbcache.loader.CommonDocDeleteRequest;
import nc.vo.dbcache.loader.CommonDocDeleteResponse;
import nc.vo.dbcache.loader.CommonDocInitLoadRequest;
import nc.vo.dbcache.loader.CommonDocInitLoadResponse;
import nc.vo.dbcache.loader.CommonDocUpdateLoadRequest;
import nc.vo.dbcache.loader.CommonDocUpdateLoadResponse;
import nc.vo.dbcache.loader.LoadRequest;
import nc.vo.dbcache.query.QueryClause;
import nc.vo.dbcache.query.Table;
import nc.vo.pub.BusinessException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBCacheBSImplTest {

	/**
	 * Each row comes back as a list of column values, so expected rows are built with row().
	 */
	private static final ResultSetProcessor ROWS = AbstractDao.VECTOR_PROCESSOR;

	private static IDBCacheBS server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void createServerTable() throws Exception {
		server = (IDBCacheBS) NCLocator.getInstance().lookup(IDBCacheBS.class);
		// d001 has corp 1001 and num 1, d002 has corp 1002 and num 2, and d003 has corp 0001 and
		// num 3; the filters and orders in later tests are chosen against these values.
		server.runComplexSql("create table bd_doc (pk_doc char(4) primary key, code varchar(10), name varchar(20), "
				+ "pk_corp char(4), num integer, amount decimal(10,2));"
				+ "insert into bd_doc values ('d001', 'a', 'one', '1001', 1, 1.5);"
				+ "insert into bd_doc values ('d002', 'b', 'two', '1002', 2, 2);"
				+ "insert into bd_doc values ('d003', 'c', 'three', '0001', 3, 3)");
	}

	private static List<Object> row(Object... values) {
		return Arrays.asList(values);
	}

	private static SQLParameter param(Object... values) {
		SQLParameter sp = new SQLParameter();
		for (Object value : values)
			sp.addParam(value);
		return sp;
	}

	/**
	 * Builds a fresh TableInfo with bd_doc as the table and pk_doc as its only key; each call
	 * returns a new instance, so a test can change one without affecting another.
	 */
	private static TableInfo docTable() {
		TableInfo info = new TableInfo();
		info.writeName("bd_doc");
		info.addPrimaryKey("pk_doc");
		return info;
	}

	@Test
	public void runsQueriesOnTheServerDatabase() throws Exception {
		String sql = "select code from bd_doc where num > ? order by code";
		assertEquals(Arrays.asList(row("a")), server.runSQLQuery("select code from bd_doc where num = 1", ROWS));
		// num > 1 matches d002 and d003, whose codes in code order are b and c.
		assertEquals(Arrays.asList(row("b"), row("c")), server.runSQLQuery(sql, param(1), ROWS));
		// The array form runs each SQL with the processor at the same index and returns one result
		// per SQL; num comes back as the integer 3.
		assertEquals(Arrays.asList(Arrays.asList(row("c")), Arrays.asList(row(3))), Arrays.asList(server.runSQLQuery(
				new String[] { "select code from bd_doc where num = 3", "select num from bd_doc where code = 'c'" },
				new ResultSetProcessor[] { ROWS, ROWS })));
		// One SQL with several parameter sets gives one result per set: num > 2 finds c, and num >
		// 3 gives an empty list, not null.
		assertEquals(Arrays.asList(Arrays.asList(row("c")), Collections.emptyList()), Arrays.asList(server.runSQLQuery(sql,
				new SQLParameter[] { param(2), param(3) }, ROWS)));

		Table doc = new Table("bd_doc");
		QueryClause clause = new QueryClause(doc);
		clause.addColumn(doc, "name");
		clause.addOrder(doc, "num", false);
		// Ordering by num descending lists the names three, two, one.
		assertEquals(Arrays.asList(row("three"), row("two"), row("one")), server.runQuery(clause, ROWS));
		// The raw criteria text carries a placeholder that is bound from the parameter passed to
		// runQuery; num < 3 leaves two and one.
		clause.addCriteria(new nc.vo.dbcache.query.StringCriteria("num < ?"));
		assertEquals(Arrays.asList(row("two"), row("one")), server.runQuery(clause, param(3), ROWS));
	}

	@Test
	public void describesTablesAndWritesDdlForTheLocalCopy() throws Exception {
		assertTrue(Arrays.asList(server.getTables()).contains("bd_doc"));
		assertTrue(server.isTableExist("bd_doc"));
		// Column names come back upper case in table order, while getPks returns the key in lower
		// case.
		assertEquals(Arrays.asList("PK_DOC", "CODE", "NAME", "PK_CORP", "NUM", "AMOUNT"), Arrays.asList(server.getColumns("bd_doc")));
		assertArrayEquals(new String[] { "pk_doc" }, server.getPks("bd_doc"));

		// bd_docfd is mapped to bd_doc as its base table; the column lists mix a qualified name, a
		// plain name and dbcache_lfu_ts, which the server table does not have.
		Map<String, String> fdMapping = Collections.singletonMap("bd_docfd", "bd_doc");
		Map<String, List<String>> columns = new HashMap<String, List<String>>();
		columns.put("bd_doc", Arrays.asList("pk_doc", "bd_doc.name", "dbcache_lfu_ts"));
		columns.put("bd_docfd", Arrays.asList("datatype"));
		Map<String, String> ddls = server.getDDLs(fdMapping, columns);
		// A separate in-memory database stands in for the local copy; running the DDL and then
		// inserting rows shows the statements work there. The bd_docfd insert also needs pk_doc
		// and amount, which come from bd_doc and are not in that table's list.
		try (Connection local = DriverManager.getConnection("jdbc:hsqldb:mem:freshcopy", "SA", "")) {
			local.createStatement().execute(ddls.get("bd_doc"));
			local.createStatement().execute("insert into bd_doc (pk_doc, name, dbcache_lfu_ts) values ('d001', 'one', '1')");
			local.createStatement().execute(ddls.get("bd_docfd"));
			local.createStatement().execute("insert into bd_docfd (pk_doc, amount, datatype) values ('d001', 1.25, 1)");
		}
		// The check matches exact text, including upper-case column names and two spaces before
		// the parenthesis.
		assertTrue(server.getDDL("bd_doc", Arrays.asList("code")).contains("PRIMARY KEY  (PK_DOC)"));
	}

	@Test
	public void looksUpColumnsByKey() throws Exception {
		// The alias d is used, so the generated SQL qualifies the columns as d.name and d.code.
		Table doc = new Table("bd_doc", "d");
		QueryClause clause = new QueryClause(doc);
		clause.addColumns(doc, new String[] { "name", "code" });
		clause.setTablePK("pk_doc");
		// findColumnValues returns only the first selected column for each key, and
		// getColumnsValue returns every selected column; a key with no row gives null in its slot.
		assertArrayEquals(new Object[] { "one", null }, server.findColumnValues(clause, new Object[] { "d001", "d009" }));
		assertArrayEquals(new Object[][] { { "two", "b" }, null }, server.getColumnsValue(clause, new Object[] { "d002", "x" }));
		// Only keys that were found appear in the map, so d009 is absent rather than mapped to
		// null.
		Map<String, Object[]> batch = server.runBatchQuery(clause, new String[] { "d003", "d009" });
		assertEquals(Collections.singleton("d003"), batch.keySet());
		assertArrayEquals(new Object[] { "three", "c" }, batch.get("d003"));
		// The lookups leave no criteria behind on the clause, so it can be reused for the
		// composite-key calls below.
		assertTrue(clause.listCriteria().isEmpty());

		// A composite key is given as a comma-separated string, and each key array holds its
		// values in that order; ("d002", "1001") finds nothing because d002 belongs to corp 1002.
		clause.setTablePK("pk_doc, pk_corp");
		Object[][] keys = { { "d001", "1001" }, { "d002", "1001" } };
		assertArrayEquals(new Object[] { "one", null }, server.findColumnsValues(clause, keys));
		assertArrayEquals(new Object[][] { { "one", "a" }, null }, server.getColumnsValues(clause, keys));
	}

	@Test
	public void loadsTheRowsOfEachRequestKind() throws Exception {
		TableInfo info = docTable();
		// With the corp filter on and org 1001, the expected keys are d001 and d003 (pk_corp
		// 0001), while d002 (corp 1002) is left out.
		info.writeCorpFilter(true);
		CommonDocInitLoadRequest init = new CommonDocInitLoadRequest();
		init.setTableInfo(info);
		init.setOrgSet(new HashSet<String>(Arrays.asList("1001")));
		CommonDocInitLoadResponse initResponse = (CommonDocInitLoadResponse) server.LoadData(init);
		// The first five names follow the table's column order in lower case; only a prefix is
		// checked.
		assertEquals(Arrays.asList("pk_doc", "code", "name", "pk_corp", "num"), initResponse.getColumnNames().subList(0, 5));
		assertEquals(Arrays.asList("d001", "d003"), initResponse.getColumnDatas().stream().map(r -> r.get(0))
				.sorted().collect(java.util.stream.Collectors.toList()));

		TableInfo business = docTable();
		business.addColumn(new nc.ui.dbcache.config.Column("code"));
		// The business SQL keeps num > 1, so two rows load, d002 and d003.
		business.setBusinessSql("select * from bd_doc where num > 1");
		init.setTableInfo(business);
		assertEquals(2, ((CommonDocInitLoadResponse) server.LoadData(init)).getColumnDatas().size());

		ICacheVersionBS versions = (ICacheVersionBS) NCLocator.getInstance().lookup(ICacheVersionBS.class);
		versions.updateVersion("bd_doc");
		// Recording d000 as deleted under the upper-case name still counts for bd_doc.
		server.delPKs("BD_DOC", new String[] { "d000" });
		CommonDocUpdateLoadRequest update = new CommonDocUpdateLoadRequest();
		update.setTableInfo(docTable());
		update.setOldDataTableVersion(versions.getVersion("bd_doc"));
		// When the client already holds the current version, no rows and no deleted keys are
		// returned.
		CommonDocUpdateLoadResponse unchanged = (CommonDocUpdateLoadResponse) server.LoadData(update);
		assertTrue(unchanged.getColumnDatas().isEmpty() && unchanged.getReservedPks().isEmpty());
		update.setOldDataTableVersion("0");
		// From version "0" every row comes back, and the deleted key d000 is reported in
		// reservedPks.
		CommonDocUpdateLoadResponse changed = (CommonDocUpdateLoadResponse) server.LoadData(update);
		assertEquals(3, changed.getColumnDatas().size());
		assertEquals(Collections.singleton("d000"), changed.getReservedPks());

		CommonDocAddRequest add = new CommonDocAddRequest();
		add.setTableInfo(docTable());
		add.setPk_docs(Arrays.asList("d002", "d009"));
		add.setBasTableInfo(business);
		add.setBas_pk_docs(Arrays.asList("d001", "d003"));
		CommonDocAddResponse added = (CommonDocAddResponse) server.LoadData(add);
		// Of d002 and d009 only d002 exists, and its name "two" is at index 2 after pk_doc and
		// code.
		assertEquals("two", added.getColumnDatas().get(0).get(2));
		assertEquals(1, added.getColumnDatas().size());
		// The business side returns only the code column; d001 fails num > 1, so only d003 gives
		// "c".
		assertEquals(Arrays.asList(row("c")), added.getBasColumnDatas());

		CommonDocDeleteRequest delete = new CommonDocDeleteRequest();
		delete.setTableInfo(docTable());
		delete.setPk_docs(Arrays.asList("d001", "d002", "d009"));
		delete.setBasTableInfo(business);
		delete.setBas_pk_docs(Arrays.asList("d001", "d002", "d008"));
		CommonDocDeleteResponse deleted = (CommonDocDeleteResponse) server.LoadData(delete);
		// Of the main keys only d009 is missing from the table, so it is the one reported as
		// deleted.
		assertEquals(Arrays.asList("d009"), deleted.getDeletedPks());
		// On the business side d001 is filtered out by num > 1 and d008 does not exist, so both
		// are reported as deleted.
		assertEquals(Arrays.asList("d001", "d008"), deleted.getBasDeletedPks());
		// d002 was asked for on both sides and exists on both, so it lands in doubleSidePks.
		assertEquals(Collections.singleton("d002"), deleted.getDoubleSidePks());

		try {
			// A request of a kind the server does not handle must be rejected with
			// BusinessException.
			server.LoadData(new LoadRequest() {
			});
			fail();
		} catch (BusinessException e) {
		}
	}

	@Test
	public void fillsTheServerConfigsKeysAndKeepsABackup() throws Exception {
		// a folder whose path holds a space
		File config = new File(folder.newFolder("my resources", "cacheconfig"), "dbcache.xml");
		// The TableInfo starts without key entries; the server must fill them in from the
		// database.
		String text = "<config><Tables><TableInfo name=\"bd_doc\"></TableInfo></Tables></config>";
		Files.write(config.toPath(), text.getBytes("UTF-8"));
		// The property points at the folder that holds cacheconfig, which is where the server
		// looks for dbcache.xml.
		System.setProperty("nc.resources.dir", config.getParentFile().getParent());
		try {
			assertTrue(server.isCacheConfigXmlExist());
			// After the call the file lists pk_doc as bd_doc's key, and the old text is kept
			// unchanged in dbcache.xml.bak.
			server.createCacheConfigXml(true);
			assertEquals(Arrays.asList("pk_doc"), DBCacheConfig.readFromXml(config).getTableInfo("bd_doc").getPrimaryKeys());
			assertEquals(text, new String(Files.readAllBytes(new File(config.getParentFile(), "dbcache.xml.bak").toPath()), "UTF-8"));
		} finally {
			// Clearing the property keeps later tests from reading this temporary folder.
			System.clearProperty("nc.resources.dir");
		}
	}

	@Test
	public void matchesKeysThroughTheTemporaryTableAndPagesKeys() throws Exception {
		// The single in (?) placeholder is matched against the whole key array passed in.
		String sql = "select code from bd_doc where pk_doc in (?) order by code";
		assertEquals(Arrays.asList(row("a"), row("c")), server.runMatchPkWithTempTable(sql, new String[] { "d001", "d003" }));
		// Each MatchPkVO gets its own result list, in input order; an unknown key gives an empty
		// list.
		assertEquals(Arrays.asList(Arrays.asList(row("b")), Arrays.asList()), Arrays.asList(server.batchMatchPK(Arrays.asList(
				new MatchPkVO(sql, new String[] { "d002" }, "pk_doc"), new MatchPkVO(sql, new String[] { "d009" }, "pk_doc")))));
		// The temporary key table is empty after matching, so rows from one match do not leak into
		// the next.
		assertEquals(Collections.emptyList(), server.runSQLQuery("select * from dbcache_matchpk", ROWS));

		// With page size 2 the three sorted keys split into page 0 (d001, d002) and page 1 (d003);
		// page numbers start at 0, and there is no page 2.
		Map pages = server.fetchPagedPrimaryKeys("select pk_doc from bd_doc order by pk_doc", 2);
		assertEquals(Arrays.asList("d001", "d002"), pages.get(0));
		assertEquals(Arrays.asList("d003"), pages.get(1));
		assertNull(pages.get(2));
	}
}
