package nc.bs.dbcache.intf;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;
import nc.ui.dbcache.config.Column;
import nc.vo.dbcache.MatchPkVO;
import nc.vo.dbcache.loader.LoadRequest;
import nc.vo.dbcache.loader.LoadResponse;
import nc.vo.dbcache.query.QueryClause;
import nc.vo.pub.BusinessException;

/**
 * Server-side cache service. Every method but the two delete groups can throw BusinessException to
 * report failure.
 */
public interface IDBCacheBS {

	/**
	 * @param sql
	 * @param cplProc
	 * @return Object
	 * @throws nc.vo.pub.BusinessException
	 */
	Object runSQLQuery(String sql, nc.jdbc.framework.processor.ResultSetProcessor cplProc) throws BusinessException;

	/**
	 * @param sql
	 * @param sp
	 * @param cplProc
	 * @return Object
	 * @throws nc.vo.pub.BusinessException
	 */
	Object runSQLQuery(String sql, nc.jdbc.framework.SQLParameter sp,
			nc.jdbc.framework.processor.ResultSetProcessor cplProc)
			throws BusinessException;

	/**
	 * runSQLQuery method for multi sql.
	 * @param sqls String[]
	 * @param cplProcs ResultSetProcessor[]
	 * @throws BusinessException
	 * @return Object[]
	 */

	Object[] runSQLQuery(String[] sqls, nc.jdbc.framework.processor.ResultSetProcessor[] cplProcs)
			throws BusinessException;

	/**
	 * One SQL statement is run once per parameter set; the result array has one entry per element
	 * of sp.
	 */
	Object[] runSQLQuery(String sql, SQLParameter[] sp, ResultSetProcessor cplProc) throws BusinessException;

	Object runQuery(QueryClause queryClause,
			ResultSetProcessor cplProc) throws BusinessException;

	Object runQuery(QueryClause queryClause, SQLParameter sp,
			ResultSetProcessor cplProc) throws BusinessException;

	
	/**
	 * Builds DDL text for the given table and columns, so the client can create a matching local
	 * table.
	 */
	String getDDL(String tableName,  @SuppressWarnings("rawtypes") List columns) throws BusinessException;

	Object[] findColumnValues(QueryClause queryClause,
			Object[] values) throws BusinessException;

	Object[] findColumnsValues(QueryClause queryClause,
			Object[][] values) throws BusinessException;

	/**
	 * Looks up column values by primary key, giving one row of values per entry in pks.
	 */
	Object[][] getColumnsValue(QueryClause queryClause, Object[] pks) throws BusinessException;

	Object[][] getColumnsValues(QueryClause queryClause, Object[][] vPks) throws BusinessException;

	/**
	 * @param loadRequest
	 * @return
	 * @throws BusinessException
	 */
	LoadResponse LoadData(LoadRequest loadRequest) throws BusinessException;

	String[] getTables() throws BusinessException;

	boolean isTableExist(String tableName) throws BusinessException;

	/**
	 * Deprecated; getTableColumns gives column data for several tables in one call.
	 */
	@Deprecated
	String[] getColumns(String tableName) throws BusinessException;

	@Deprecated
	String[] getPks(String tableName) throws BusinessException;

	/**
	 * Keys of tableNameColumns are carried into the returned map, each paired with its generated
	 * DDL; fdMapping names the data table that describes a table.
	 */
	Map<String, String> getDDLs(Map<String, String> fdMapping, @SuppressWarnings("rawtypes") Map tableNameColumns) throws BusinessException;

	Map<String, List<Column>> getTableColumns(List<String> tables) throws BusinessException;

	/**
	 * 根据where条件删除数据
	 * 
	 * @param table
	 * @param pk
	 * @param whereClause
	 */	
	void delByWhereClause(String table, String pk, String whereClause);

	/**
	 * Same as the overload above, with bind parameters for placeholders in whereClause.
	 */
	void delByWhereClause(String table, String pk, String whereClause, SQLParameter[] sp);

	/**
	 * 根据主键删除数据
	 * 
	 * @param tableName
	 * @param pks
	 */
	void delPKs(String tableName, String[] pks);

	/**
	 * When backupConfig is true, the current configuration is kept before a new one is written.
	 */
	void createCacheConfigXml(boolean backupConfig) throws BusinessException;

	boolean isCacheConfigXmlExist() throws BusinessException;

	int	runComplexSql(String sql) throws BusinessException;
	
	/**
	 * 批量查询。
	 * @param matcher
	 * @return
	 * @throws BusinessException
	 */
	public Map<String, Object[]> runBatchQuery(QueryClause queryClause, String matcher[]) throws BusinessException ;
	
	/**
	 * Matches the given keys through a temporary table, so a long key list does not go into one IN
	 * clause.
	 */
	Vector runMatchPkWithTempTable(String sql, String[] pks)throws BusinessException;
	
	public Vector[] batchMatchPK(List<MatchPkVO> matchers)throws BusinessException;

	/**
	 * 分页获取主键。
	 * @param sql 
	 * @param pageSize 
	 * */
	Map fetchPagedPrimaryKeys(String sql, int pageSize)throws BusinessException;
}
