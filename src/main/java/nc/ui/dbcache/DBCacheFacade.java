/*
 * Static entry point for client code: on first use it loads the cache implementation reflectively,
 * keeps it in a shared static field and forwards calls to it. Overloads that omit isIgnoreCommon
 * pass false. runQuery maps to the implementation's dynamic queries, while runStaticQuery maps to
 * its static ones. isCacheEnabled alone checks the runtime first and answers false on the server
 * without loading anything.
 */
package nc.ui.dbcache;

import java.util.List;
import java.util.Vector;

import nc.bs.dbcache.exception.DBCacheException;
import nc.bs.framework.common.RuntimeEnv;
import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;
import nc.vo.dbcache.MatchPkVO;
import nc.vo.dbcache.query.QueryClause;
import nc.vo.pub.BusinessException;

public class DBCacheFacade {

	/**
	 * Shared by all callers and null until a load succeeds. The assignment happens only after the
	 * instance is created and cast, so a failed load is retried on the next call.
	 */
	private static IDBCacheFacade uiCacheFacade = null;

	/**
	 * Instantiates nc.ui.dbcache.UiDBCacheFacade through its no-argument constructor, so that
	 * class must be on the classpath and implement IDBCacheFacade. Any failure, including a
	 * ClassCastException from the cast, is wrapped in DBCacheException, so the public methods can
	 * throw it without declaring it.
	 */
	private static IDBCacheFacade getUiDBCacheFacade() {

		if (uiCacheFacade == null) {
			try {
				uiCacheFacade = (IDBCacheFacade) Class.forName("nc.ui.dbcache.UiDBCacheFacade").newInstance();
			} catch (Exception ex) {
				throw new DBCacheException(ex);
			}
		}
		return uiCacheFacade;
	}

	/**
	 * Node-name form, the same as the overload below with isIgnoreCommon set to false.
	 */
	public static Object runStaticQuery(String node_name, ResultSetProcessor cplProc) {

		return getUiDBCacheFacade().runStaticQuery(node_name, cplProc, false);
	}

	public static Object runStaticQuery(String sql, ResultSetProcessor cplProc, boolean isIgnoreCommon) {

		return getUiDBCacheFacade().runStaticQuery(sql, cplProc, isIgnoreCommon);
	}

	public static Object runStaticQuery(String node_name, SQLParameter sp, ResultSetProcessor cplProc) {
		return getUiDBCacheFacade().runStaticQuery(node_name, sp, cplProc, false);
	}

	public static Object runStaticQuery(String sql, SQLParameter sp, ResultSetProcessor cplProc, boolean isIgnoreCommon) {

		return getUiDBCacheFacade().runStaticQuery(sql, sp, cplProc, isIgnoreCommon);
	}

	public static Vector matchPK(String node_name) {
		return getUiDBCacheFacade().matchPK(node_name);
	}

	public static Vector matchPK(String node_name, String[] pks, String table) {
		return getUiDBCacheFacade().matchPK(node_name, pks, table);
	}

	public static Vector[] batchMatchPK(List<MatchPkVO> matchers) {
		return getUiDBCacheFacade().batchMatchPK(matchers);
	}

	/**
	 * BusinessException from the implementation propagates unchanged.
	 */
	public static Object[] runSmartQuery(String sqls, SQLParameter[] spArray, ResultSetProcessor proc)
			throws BusinessException {
		return getUiDBCacheFacade().runSmartQuery(sqls, spArray, proc);
	}

	public static Object[] runSmartQueryForMatchPk(String sqls, SQLParameter[] spArray, ResultSetProcessor proc)
			throws BusinessException {
		return getUiDBCacheFacade().runSmartQueryForMatchPk(sqls, spArray, proc);
	}

	/**
	 * Despite the name, runQuery goes to runDynamicQuery, and the overloads without a flag pass
	 * false.
	 */
	public static Object runQuery(String node_name, SQLParameter sp, ResultSetProcessor proc) {
		return getUiDBCacheFacade().runDynamicQuery(node_name, sp, proc, false);
	}

	public static Object runQuery(String sql, SQLParameter sp, ResultSetProcessor proc, boolean isIgnoreCommon) {
		return getUiDBCacheFacade().runDynamicQuery(sql, sp, proc, isIgnoreCommon);
	}

	public static Object runQuery(String node_name, ResultSetProcessor processor) {
		return getUiDBCacheFacade().runDynamicQuery(node_name, processor, false);
	}

	public static Object runQuery(String node_name, ResultSetProcessor processor, boolean isIgnoreCommon) {
		return getUiDBCacheFacade().runDynamicQuery(node_name, processor, isIgnoreCommon);
	}

	public static Vector getFromDBCache(String node_name) {
		return getUiDBCacheFacade().getFromDBCache(node_name);
	}

	public static Vector getFromDBCache(String node_name, boolean isIgnoreCommon) {
		return getUiDBCacheFacade().getFromDBCache(node_name, isIgnoreCommon);
	}

	public static Vector[] getFromDBCache(String[] nodeNames) {
		return getUiDBCacheFacade().getFromDBCache(nodeNames);
	}

	public static void refreashTable(String table_name) {
		getUiDBCacheFacade().refreashTable(table_name);
	}

	public static Object[] findColumnValues(QueryClause queryClause, Object[] values) throws Exception {
		return getUiDBCacheFacade().findColumnValues(queryClause, values);
	}

	/**
	 * Chosen over the Object[] overload whenever values has a two-dimensional array as its static
	 * type, since Object[][] is also an Object[].
	 */
	public static Object[] findColumnValues(QueryClause queryClause, Object[][] values) throws Exception {
		return getUiDBCacheFacade().findColumnValues(queryClause, values);

	}

	public static Object[][] findColumnsValues(QueryClause queryClause, Object[] values) throws Exception {
		return getUiDBCacheFacade().findColumnsValues(queryClause, values);
	}

	public static Object[][] findColumnsValues(QueryClause queryClause, Object[][] values) throws Exception {
		return getUiDBCacheFacade().findColumnsValues(queryClause, values);

	}

	// queryClause : 表名.查询字段 firstValue : 主值列表 secondValue 组合值列表
	public static Object[] findColumnValues(QueryClause queryClause, Object[] firstValue, Object[] secondValue)
			throws Exception {

		return getUiDBCacheFacade().findColumnValues(queryClause, firstValue, secondValue);
	}

	public static boolean isTableCached(String tableName, List<String> columns) {
		return getUiDBCacheFacade().isTableCached(tableName, columns);
	}

	public static void destroyDBCache() {
		getUiDBCacheFacade().destroyDBCache();
	}

	/**
	 * Forwards to the implementation's logOut, so the desktop-named method here maps to a
	 * differently named one there.
	 */
	public static void logOutDesktop() {
		getUiDBCacheFacade().logOut();
	}

	public static void logInDesktop() {
		getUiDBCacheFacade().logInDesktop();
	}

	/**
	 * 关闭系统.
	 */
	public static void exitSystem() {
		getUiDBCacheFacade().exitSystem();
	}

	public static void requestLFUCacheData(String table, String[] pks) {
		getUiDBCacheFacade().requestLFUCacheData(table, pks);
	}

	public static boolean refreshLfuData(String table) {
		return getUiDBCacheFacade().refreshLfuData(table);
	}

	/**
	 * Checked before getUiDBCacheFacade, so in the server runtime no reflective load is attempted
	 * by this call and no DBCacheException can come from it.
	 */
	public static boolean isCacheEnabled() {
		if (RuntimeEnv.getInstance().isRunningInServer()) {
			return false;// 服务端不使用DBCACHE
		}
		return getUiDBCacheFacade().isCacheEnabled();
	}
}
