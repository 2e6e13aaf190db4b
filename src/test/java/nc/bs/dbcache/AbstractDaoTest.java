/*
 * Exercises AbstractDao against an in-memory HSQLDB database, with an anonymous subclass supplying
 * the connection. Each test recreates bd_doc empty, then runs statements, batches,
 * semicolon-separated scripts and queries, reads table metadata, runs a QueryClause through both
 * the dao and AbstractCacheQuery, and checks that SQL errors come out as DBCacheException.
 */
package nc.bs.dbcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nc.bs.dbcache.exception.DBCacheException;
import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;
import nc.vo.dbcache.query.AbstractCacheQuery;
import nc.vo.dbcache.query.QueryClause;
import nc.vo.dbcache.query.Table;

import org.junit.Before;
import org.junit.Test;

public class AbstractDaoTest {

	/**
	 * Every connection opened with this URL in the same JVM sees the same in-memory database, so
	 * the dao and the query below share the data.
	 */
	private static final String URL = "jdbc:hsqldb:mem:daotest";

	/**
	 * Collects the first column of every row as a string, in result order.
	 */
	private static final ResultSetProcessor NAMES = rs -> {
		List<String> names = new ArrayList<String>();
		while (rs.next())
			names.add(rs.getString(1));
		return names;
	};

	private final AbstractDao dao = new AbstractDao() {
		// Every dao call takes its connection from here; failures are wrapped in DBCacheException,
		// which is unchecked since the tests call the dao without declaring it.
		public Connection getConnection() {
			try {
				return DriverManager.getConnection(URL, "SA", "");
			} catch (Exception e) {
				throw new DBCacheException(e);
			}
		}
	};

	@Before
	public void createTable() {
		// Dropping and recreating the table before each test means every test starts from an empty
		// table, whatever the others inserted.
		dao.runComplexSql("drop table if exists bd_doc;create table bd_doc (pk_doc varchar(20) primary key, name varchar(50))");
	}

	/**
	 * Adds the values in order as the positional parameters of one statement.
	 */
	private static SQLParameter param(Object... values) {
		SQLParameter sp = new SQLParameter();
		for (Object value : values)
			sp.addParam(value);
		return sp;
	}

	@Test
	public void runsStatementsAndQueriesOnTheCallersConnection() throws Exception {
		assertEquals(1, dao.runSql("insert into bd_doc values ('1', 'a')"));
		// One statement with two parameter sets inserts two rows, and the returned count is their
		// sum.
		assertEquals(2, dao.runBatch("insert into bd_doc values (?, ?)", Arrays.asList(param("2", "b"), param("3", "c"))));
		assertEquals(1, dao.runSql("update bd_doc set name = ? where pk_doc = ?", param("x", "3")));
		// Ordered by pk_doc, rows '1', '2' and '3' give a, b and x, since the update above renamed
		// row '3' from c to x.
		assertEquals(Arrays.asList("a", "b", "x"), dao.runQuery("select name from bd_doc order by pk_doc", NAMES));
		assertEquals(Arrays.asList("b"), dao.runQuery("select name from bd_doc where pk_doc = ?", param("2"), NAMES));
		assertTrue(dao.existTable("bd_doc"));
		assertFalse(dao.existTable("bd_none"));
		// The result map is keyed by the name as it was passed in, while the column names come
		// back upper case in declared order.
		assertEquals(Arrays.asList("PK_DOC", "NAME"), dao.getTableColumns(Arrays.asList("bd_doc")).get("bd_doc").stream()
				.map(c -> c.getName()).collect(java.util.stream.Collectors.toList()));

		QueryClause clause = new QueryClause(new Table("bd_doc"));
		clause.addColumn(new Table("bd_doc"), "name");
		// Descending order on pk_doc reverses the rows, giving x, b, a.
		clause.addOrder(new Table("bd_doc"), "pk_doc", false);
		assertEquals(Arrays.asList("x", "b", "a"), dao.runQuery(clause, NAMES));
		// An AbstractCacheQuery wired to the same connection source must return the same rows for
		// the same clause.
		AbstractCacheQuery query = new AbstractCacheQuery() {
			public Connection getConnection() throws Exception {
				return dao.getConnection();
			}
		};
		assertEquals(Arrays.asList("x", "b", "a"), query.runQuery(clause, NAMES));
	}

	@Test
	public void batchWhenNoErrorRunsTheGoodRowsOneByOne() {
		dao.runSql("insert into bd_doc values ('1', 'a')");
		// The first parameter set repeats key '1'; the call does not throw, row '2' is still
		// inserted, and row '1' keeps its name a.
		dao.runBatchWhenNoError("insert into bd_doc values (?, ?)", Arrays.asList(param("1", "dup"), param("2", "b")));
		assertEquals(Arrays.asList("a", "b"), dao.runQuery("select name from bd_doc order by pk_doc", NAMES));
	}

	@Test
	public void complexSqlSumsTheCountsAndSkipsBlankPieces() {
		// The pieces are insert, blank, insert, update and an empty tail; the blank pieces are
		// skipped, and the three statements each count 1 for a total of 3.
		assertEquals(3, dao.runComplexSql("insert into bd_doc values ('1', 'a'); ;insert into bd_doc values ('2', 'b');"
				+ "update bd_doc set name = 'c' where pk_doc = '1';"));
	}

	@Test
	public void badSqlGivesDBCacheException() {
		try {
			// An unknown table in a query, an unknown table in an insert, and a duplicate key
			// within one batch must each surface as DBCacheException.
			dao.runQuery("select nothing from bd_none", NAMES);
			fail();
		} catch (DBCacheException e) {
		}
		try {
			dao.runSql("insert into bd_none values (1)");
			fail();
		} catch (DBCacheException e) {
		}
		try {
			dao.runBatch("insert into bd_doc values (?, ?)", Arrays.asList(param("1", "a"), param("1", "b")));
			fail();
		} catch (DBCacheException e) {
		}
	}
}
