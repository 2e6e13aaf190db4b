/*
 * Tests DBCacheConfig, which reads dbcache-test.xml from the test classpath, writes it back with
 * saveToXml, copies itself and removes tables. The expectations cover parameter values, table
 * lookup by name in either case, column lists with added key and corp columns, the startup table
 * set, and the maps derived from table to columns and to a data table.
 */
package nc.ui.dbcache.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBCacheConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call parses the file again, so tests can compare two independent reads.
	 */
	private DBCacheConfig read() throws Exception {
		return DBCacheConfig.readFromXml(new File(getClass().getResource("/dbcache-test.xml").toURI()));
	}

	@Test
	public void readsParamsTablesAndSupplementedColumns() throws Exception {
		DBCacheConfig config = read();
		ParamsInfo params = config.getParamsInfo();
		assertEquals(500, params.getPageLoadSize());
		assertFalse(params.isCanConfigure());
		assertTrue(params.isStartupCache());
		assertEquals(50, params.getLfuLimit());
		assertEquals("set a = 1", params.getHeadSql().getSql());
		assertTrue(params.getHeadSql().isIgnoreError());

		assertTrue(config.contain("BD_DOC"));
		TableInfo doc = config.getTableInfo("bd_doc");
		assertEquals(Arrays.asList("pk_doc"), doc.getPrimaryKeys());
		// The expected order is name, code, pk_doc, pk_corp, and code is marked as a system
		// column.
		assertEquals(Arrays.asList("name", "code", "pk_doc", "pk_corp"), doc.getColumnNames());
		assertTrue(doc.getColumnByName("code").isSystem());
		assertEquals("select * from bd_doc where name = '公司'", doc.getBusinessSql());
		assertEquals(new HashSet<String>(Arrays.asList("bd_doc", "bd_defdoc")),
				config.getInitLoadTableInfos().stream().map(TableInfo::getName).collect(Collectors.toSet()));

		Map columns = config.getTableNameColumnsMap();
		// bd_lfu maps to the single column dbcache_lfu_ts.
		assertEquals(Arrays.asList("dbcache_lfu_ts"), columns.get("bd_lfu"));
		assertEquals(Arrays.asList("datatype"), columns.get("bd_defdoc"));
		assertEquals(Arrays.asList("name", "code", "pk_doc", "pk_corp"), columns.get("bd_doc"));
		assertEquals(Collections.singletonMap("bd_defdoc", "bd_defdoc_data"), config.getFDMapping());
		assertEquals(Collections.singletonMap("bd_defdoc", Arrays.asList("datatype")), config.getCommonDocTableNameColumnsMap());
	}

	@Test
	public void savedConfigReadsBackTheSame() throws Exception {
		File file = folder.newFile("dbcache.xml");
		read().saveToXml(file);
		// The saved file is read as gb2312. It holds no pk_corp column element, yet the reread
		// config below lists pk_corp, so that column is added on reading rather than stored.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "gb2312").contains("pk_corp</Column>"));

		DBCacheConfig config = DBCacheConfig.readFromXml(file);
		// The parameters of the saved and reread config compare equal to a fresh read, and
		// CanConfigure is still false.
		assertTrue(config.getParamsInfo().valueEquals(read().getParamsInfo()));
		assertFalse(config.getParamsInfo().isCanConfigure());
		TableInfo doc = config.getTableInfo("bd_doc");
		assertEquals("select * from bd_doc where name = '公司'", doc.getBusinessSql());
		assertEquals(Arrays.asList("name", "code", "pk_doc", "pk_corp"), doc.getColumnNames());
		assertTrue(doc.isCorpFilter());
		assertTrue(config.getTableInfo("bd_lfu").isLfuTable());
		assertFalse(config.getTableInfo("bd_defdoc").isManDoc());
	}

	@Test
	public void removeTableAndCopies() throws Exception {
		DBCacheConfig config = read();
		// Changes to the copy and to a template-made table must not reach the original: its keys
		// stay [pk_doc], and the copy still holds bd_lfu after the original drops it.
		DBCacheConfig copy = config.copyOfMySelf();
		assertFalse(copy.getParamsInfo().isCanConfigure());
		copy.addPks("bd_doc", "code");
		TableInfo.createDefaultTableInfoFromTemplate(config.getTableInfo("bd_doc")).getPrimaryKeys().add("name");
		assertEquals(Arrays.asList("pk_doc"), config.getTableInfo("bd_doc").getPrimaryKeys());

		config.removeTable("bd_lfu");
		// After removing bd_lfu and deleting bd_defdoc, only bd_doc is expected to remain.
		config.delete(new String[] { "bd_defdoc" });
		assertEquals(Collections.singleton("bd_doc"), new HashSet<String>(config.getTableNames()));
		assertNull(config.getTableInfo("bd_lfu"));
		assertTrue(copy.contain("bd_lfu"));
	}
}
