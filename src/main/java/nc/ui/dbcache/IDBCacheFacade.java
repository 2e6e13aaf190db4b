/*
 * Contract that the class loaded by DBCacheFacade must implement; the facade casts the
 * reflectively created instance to this type and forwards its static methods here.
 */
package nc.ui.dbcache;

import java.util.List;
import java.util.Vector;

import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;
import nc.vo.dbcache.MatchPkVO;
import nc.vo.dbcache.query.QueryClause;
import nc.vo.pub.BusinessException;

public interface IDBCacheFacade {

	/**
	 * Unlike the query methods, DBCacheFacade reaches both the flag-less and the flagged
	 * getFromDBCache forms directly.
	 */
	Vector getFromDBCache(String nodeName);

	Vector getFromDBCache(String statement, boolean isIgnoreCommon);

	Vector[] getFromDBCache(String[] nodeNames);

	/**
	 * Flagged and flag-less variants exist for both static and dynamic queries. DBCacheFacade
	 * calls only the flagged static and dynamic forms, passing false where its caller gives no
	 * flag.
	 */
	Object runStaticQuery(String statement, SQLParameter params, ResultSetProcessor proc, boolean ignoreCommon);
	
	Object runStaticQuery(String queryNode, SQLParameter sp, ResultSetProcessor proc);

	Object runDynamicQuery(String statement, ResultSetProcessor proc, boolean isIgnoreCommon);

	
	Object runDynamicQuery(String queryNode, ResultSetProcessor proc);
	
	Object runDynamicQuery(String statement, SQLParameter params, ResultSetProcessor proc, boolean ignoreCommon);

	Object runDynamicQuery(String statement, SQLParameter params, ResultSetProcessor proc);

	Vector matchPK(String query);

	Vector matchPK(String statement, String[] pks, String tableName);

	public Vector[] batchMatchPK(List<MatchPkVO> matchers);

	Object runStaticQuery(String statement, ResultSetProcessor proc,
			boolean isIgnoreCommon);

	Object runStaticQuery(String statement, ResultSetProcessor proc);

	Object[] runSmartQuery(String sql, SQLParameter[] spArray,
			ResultSetProcessor proc) throws BusinessException;

	Object[] runSmartQueryForMatchPk(String sql, SQLParameter[] spArray,
			ResultSetProcessor proc) throws BusinessException;

	void refreashTable(String tableName);

	/**
	 * Both findColumnValues value shapes return a flat Object[], while findColumnsValues returns
	 * Object[][].
	 */
	Object[] findColumnValues(QueryClause queryClause, Object[] values)
			throws Exception;

	Object[] findColumnValues(QueryClause queryClause, Object[][] values)
			throws Exception;

	Object[] findColumnValues(QueryClause queryClause, Object[] firstValue,
			Object[] secondValue) throws Exception;

	Object[][] findColumnsValues(QueryClause queryClause, Object[] values)
			throws Exception;

	Object[][] findColumnsValues(QueryClause queryClause,
			Object[][] values) throws Exception;

	void destroyDBCache();

	/**
	 * Reached through DBCacheFacade.logOutDesktop.
	 */
	void logOut();

	void exitSystem();

	void logInDesktop();

	/**
	 * requestLFUCacheData and refreshLfuData are passed through by DBCacheFacade with the same
	 * arguments, and only refreshLfuData reports a result.
	 */
	void requestLFUCacheData(String table, String[] pks);

	boolean refreshLfuData(String table);

	boolean isTableCached(String tableName, List<String> columns);

	/**
	 * @return true : 使用DBcache 机制 false：DBCache 机制不起作用。
	 */
	boolean isCacheEnabled();

}
