/*
 * Checks that CacheProxy's change events record deleted keys and raise table versions, which it
 * reads back through the server-side IDBCacheBS and ICacheVersionBS services. Outside the server
 * the version rises at once; inside the server the raise is held until the call ends and is
 * dropped when the call fails. The two tests use different tables, bd_doc and bd_psn, so their
 * versions and deleted keys stay apart even though the services and table data are shared.
 */
package nc.bs.bd.cache;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import nc.bs.dbcache.AbstractDao;
import nc.bs.dbcache.intf.ICacheVersionBS;
import nc.bs.dbcache.intf.IDBCacheBS;
import nc.bs.framework.common.NCLocator;
import nc.bs.framework.common.RuntimeEnv;
import nc.bs.framework.component.RemoteProcessComponetFactory;
import nc.jdbc.framework.SQLParameter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CacheProxyTest {

	private static IDBCacheBS server;

	private static ICacheVersionBS versions;

	@BeforeClass
	public static void createServerTable() throws Exception {
		server = (IDBCacheBS) NCLocator.getInstance().lookup(IDBCacheBS.class);
		versions = (ICacheVersionBS) NCLocator.getInstance().lookup(ICacheVersionBS.class);
		// Rows d001 and d002 have code 'a' and d003 has code 'b'; the delete-by-where-clause
		// events below depend on these values.
		server.runComplexSql("create table bd_doc (pk_doc char(4) primary key, code varchar(10));"
				+ "insert into bd_doc values ('d001', 'a');insert into bd_doc values ('d002', 'a');insert into bd_doc values ('d003', 'b')");
	}

	@After
	public void leaveServer() {
		// Resetting the flag after each test keeps the outside-server test from seeing true,
		// whatever order JUnit runs the tests in.
		RuntimeEnv.getInstance().setRunningInServer(false);
	}

	private List<?> deleted(String table) throws Exception {
		SQLParameter sp = new SQLParameter();
		sp.addParam(table);
		// VECTOR_PROCESSOR gives each row as a list, so each expected entry is built with row(),
		// and ordering by pk makes the comparison stable.
		return (List<?>) server.runSQLQuery("select pk from dbcache_delpk where tablename = ? order by pk", sp,
				AbstractDao.VECTOR_PROCESSOR);
	}

	private static List<String> row(String value) {
		return Arrays.asList(value);
	}

	@Test
	public void eventsRecordKeysAndRaiseTheVersionAtOnceOutsideTheServer() throws Exception {
		// The upper-case name counts toward the same version as "bd_doc".
		CacheProxy.fireDataInserted("BD_DOC", "d004");
		assertEquals("1", versions.getVersion("bd_doc"));
		CacheProxy.fireDataUpdated("bd_doc", "d001");
		CacheProxy.fireDataDeleted("bd_doc", null);
		// Together the update and the delete with a null key raise the version from 1 to 2, and
		// the null key adds no row to the deleted keys.
		assertEquals("2", versions.getVersion("bd_doc"));

		CacheProxy.fireDataDeleted("bd_doc", "d009");
		CacheProxy.fireDataDeletedBatch("BD_DOC", new String[] { "d007", "d008" });
		// The where clause is resolved to keys on the server table, so code = 'b' records d003 and
		// the parameterised code = 'a' records d001 and d002.
		CacheProxy.fireDataDeletedByWhereClause("bd_doc", "pk_doc", "code = 'b'");
		CacheProxy.fireDataDeletedByWhereClause("bd_doc", "pk_doc", "code = ?", new SQLParameter[] { param("a") });
		assertEquals(Arrays.asList(row("d001"), row("d002"), row("d003"), row("d007"), row("d008"), row("d009")),
				deleted("bd_doc"));
		// The four delete calls raise the version from 2 to 6, one step per call; the batch of two
		// keys counts once.
		assertEquals("6", versions.getVersion("bd_doc"));
	}

	@Test
	public void insideTheServerTheRaiseWaitsForTheEndOfTheCall() throws Exception {
		RuntimeEnv.getInstance().setRunningInServer(true);
		RemoteProcessComponetFactory factory = (RemoteProcessComponetFactory) NCLocator.getInstance().lookup(
				"RemoteProcessComponetFactory");
		CacheProxy.fireDataUpdated("bd_psn", "p1");
		CacheProxy.fireDataDeleted("bd_psn", "p2");
		// An unset version reads as "0", and the raise is still pending here although the deleted
		// key p2 has already been stored.
		assertEquals("0", versions.getVersion("bd_psn"));
		assertEquals(Arrays.asList(row("p2")), deleted("bd_psn"));
		factory.endCallSucceeded();
		// Ending the call successfully applies the two pending raises.
		assertEquals("2", versions.getVersion("bd_psn"));

		CacheProxy.fireDataInserted("bd_psn", "p3");
		factory.endCallFailed(new IllegalStateException());
		factory.endCallSucceeded();
		// The failed call drops the raise from the p3 insert, so the later successful end has
		// nothing pending and the version stays 2.
		assertEquals("2", versions.getVersion("bd_psn"));
	}

	private static SQLParameter param(String value) {
		SQLParameter sp = new SQLParameter();
		sp.addParam(value);
		return sp;
	}
}
