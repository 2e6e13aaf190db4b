/*
 * Does the server-side work for the client cache: it runs plain or parameterised queries, reads
 * table structure through DatabaseDescripter, and answers load requests. LoadData handles four
 * kinds of request, and each returns column names with row data or key lists. Rows are queried
 * through a QueryClause over either the source table or a wrapped business SQL. That clause is
 * narrowed by company, by the first primary key and by FilterSqlAnalyzer's provider filter.
 * Deleted keys are kept in dbcache_delpk and handed to update loads. dbcache_matchpk holds key
 * lists only for the length of one matching query.
 */
package nc.bs.dbcache;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import nc.bs.dbcache.exception.DBCacheException;
import nc.bs.dbcache.intf.ICacheVersionBS;
import nc.bs.dbcache.intf.IDBCacheBS;
import nc.bs.framework.common.NCLocator;
import nc.jdbc.framework.ConnectionFactory;
import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;
import nc.ui.dbcache.config.Column;
import nc.ui.dbcache.config.DBCacheConfig;
import nc.ui.dbcache.config.TableInfo;
import nc.vo.dbcache.MatchPkVO;
import nc.vo.dbcache.TableResFactory;
import nc.vo.dbcache.loader.CommonDocAddRequest;
import nc.vo.dbcache.loader.CommonDocAddResponse;
import nc.vo.dbcache.loader.CommonDocDeleteRequest;
import nc.vo.dbcache.loader.CommonDocDeleteResponse;
import nc.vo.dbcache.loader.CommonDocInitLoadRequest;
import nc.vo.dbcache.loader.CommonDocInitLoadResponse;
import nc.vo.dbcache.loader.CommonDocUpdateLoadRequest;
import nc.vo.dbcache.loader.CommonDocUpdateLoadResponse;
import nc.vo.dbcache.loader.LoadRequest;
import nc.vo.dbcache.loader.LoadResponse;
import nc.vo.dbcache.query.QueryClause;
import nc.vo.dbcache.query.StringCriteria;
import nc.vo.dbcache.query.Table;
import nc.vo.dbcache.query.output.ToStringer;
import nc.vo.dbcache.utils.FilterSqlAnalyzer;
import nc.vo.dbcache.utils.ListPageIterator;
import nc.vo.pub.BusinessException;

/**
 * 服务器端缓存服务：在服务器数据库上执行查询、描述表结构、加载缓存数据，并记录删除的主键
 */
public class DBCacheBSImpl extends AbstractDao implements IDBCacheBS {

	/**
	 * Resource path resolved through TableResFactory, used by both createCacheConfigXml and
	 * isCacheConfigXmlExist.
	 */
	private static final String CONFIG_FILE = "cacheconfig/dbcache.xml";

	/**
	 * 用一个连接上的DatabaseDescripter完成的工作
	 */
	private interface DescribeJob<T> {
		/**
		 * Receives a descripter already bound to con; describe closes con after run returns or
		 * throws.
		 */
		T run(DatabaseDescripter descripter, Connection con) throws SQLException;
	}

	/**
	 * Each call opens a new connection from the framework factory; a SQLException is rethrown
	 * unchecked as DBCacheException.
	 */
	@Override
	public Connection getConnection() {
		try {
			return ConnectionFactory.getConnection();
		} catch (SQLException e) {
			throw new DBCacheException("获取数据库连接时出现异常！", e);
		}
	}

	public Object runSQLQuery(String sql, ResultSetProcessor cplProc) throws BusinessException {
		return runQuery(sql, cplProc);
	}

	public Object runSQLQuery(String sql, SQLParameter sp, ResultSetProcessor cplProc) throws BusinessException {
		return runQuery(sql, sp, cplProc);
	}

	/**
	 * Runs sqls[i] with cplProcs[i] in turn, so cplProcs needs at least as many entries as sqls;
	 * results keep the order of sqls.
	 */
	public Object[] runSQLQuery(String[] sqls, ResultSetProcessor[] cplProcs) throws BusinessException {
		Object[] result = new Object[sqls.length];
		for (int i = 0; i < sqls.length; i++) {
			result[i] = runQuery(sqls[i], cplProcs[i]);
		}
		return result;
	}

	/**
	 * Runs one statement once per parameter set; result[i] belongs to sp[i], and an empty array
	 * gives an empty result.
	 */
	public Object[] runSQLQuery(String sql, SQLParameter[] sp, ResultSetProcessor cplProc) throws BusinessException {
		Object[] result = new Object[sp.length];
		for (int i = 0; i < sp.length; i++) {
			result[i] = runQuery(sql, sp[i], cplProc);
		}
		return result;
	}

	public String getDDL(String tableName, List columns) throws BusinessException {
		return describe((descripter, con) -> descripter.getDDL(tableName, columns));
	}

	public Map<String, String> getDDLs(Map<String, String> fdMapping, Map tableNameColumns) throws BusinessException {
		return describe((descripter, con) -> descripter.generateTablesDll(con, fdMapping, tableNameColumns));
	}

	public String[] getTables() throws BusinessException {
		return describe((descripter, con) -> descripter.getTables());
	}

	public boolean isTableExist(String tableName) throws BusinessException {
		return existTable(tableName);
	}

	public String[] getColumns(String tableName) throws BusinessException {
		return describe((descripter, con) -> descripter.getColumns(tableName));
	}

	public String[] getPks(String tableName) throws BusinessException {
		return describe((descripter, con) -> descripter.getPks(tableName));
	}

	/**
	 * Opens one connection per job, binds a fresh DatabaseDescripter to it and closes it in
	 * finally. A SQLException from the job becomes a BusinessException, and an error while closing
	 * becomes a DBCacheException.
	 */
	private <T> T describe(DescribeJob<T> job) throws BusinessException {
		Connection con = getConnection();
		try {
			DatabaseDescripter descripter = new DatabaseDescripter();
			descripter.setConnection(con);
			return job.run(descripter, con);
		} catch (SQLException e) {
			throw new BusinessException("读取数据库结构时出现异常！", e);
		} finally {
			try {
				con.close();
			} catch (SQLException e) {
				throw new DBCacheException("关闭数据库连接时出现异常！", e);
			}
		}
	}

	/**
	 * 按请求的种类加载缓存表的数据
	 */
	public LoadResponse LoadData(LoadRequest loadRequest) throws BusinessException {
		// Init load: every row of the load columns, narrowed to the request's org set when the
		// table filters by company, with no key filter.
		if (loadRequest instanceof CommonDocInitLoadRequest) {
			CommonDocInitLoadRequest request = (CommonDocInitLoadRequest) loadRequest;
			List<String> columns = getLoadColumns(request.getTableInfo());
			return new CommonDocInitLoadResponse(columns, queryRows(request.getTableInfo(), columns,
					request.getOrgSet(), null));
		}
		if (loadRequest instanceof CommonDocUpdateLoadRequest) {
			CommonDocUpdateLoadRequest request = (CommonDocUpdateLoadRequest) loadRequest;
			TableInfo tableInfo = request.getTableInfo();
			CommonDocUpdateLoadResponse response = new CommonDocUpdateLoadResponse();
			ICacheVersionBS versionBS = (ICacheVersionBS) NCLocator.getInstance().lookup(ICacheVersionBS.class);
			// 版本未变时不返回数据
			if (versionBS.getVersion(tableInfo.getName().toLowerCase()).equals(request.getOldDataTableVersion())) {
				response.setColumnDatas(new ArrayList<List<?>>());
				response.setReservedPks(new HashSet<String>());
				return response;
			}
			// Otherwise the whole filtered table is returned with every key recorded in
			// dbcache_delpk for it, so the client can remove deleted rows before it reinserts the
			// changed ones.
			List<String> columns = getLoadColumns(tableInfo);
			response.setColumnNames(columns);
			response.setColumnDatas(queryRows(tableInfo, columns, request.getOrgSet(), null));
			response.setReservedPks(getDeletedPks(tableInfo.getName()));
			return response;
		}
		if (loadRequest instanceof CommonDocAddRequest) {
			CommonDocAddRequest request = (CommonDocAddRequest) loadRequest;
			CommonDocAddResponse response = new CommonDocAddResponse();
			// Each side is loaded only when its key list is given, and the base side also needs
			// its TableInfo; a skipped side leaves its response fields unset.
			if (request.getPk_docs() != null) {
				List<String> columns = getLoadColumns(request.getTableInfo());
				response.setColumnNames(columns);
				response.setColumnDatas(queryRows(request.getTableInfo(), columns, null, request.getPk_docs()));
			}
			if (request.getBasTableInfo() != null && request.getBas_pk_docs() != null) {
				List<String> columns = getLoadColumns(request.getBasTableInfo());
				response.setBascolumnNames(columns);
				response.setBasColumnDatas(queryRows(request.getBasTableInfo(), columns, null, request.getBas_pk_docs()));
			}
			return response;
		}
		if (loadRequest instanceof CommonDocDeleteRequest) {
			CommonDocDeleteRequest request = (CommonDocDeleteRequest) loadRequest;
			CommonDocDeleteResponse response = new CommonDocDeleteResponse();
			// getMissingPks gives an empty list for a side whose TableInfo or keys are null.
			response.setDeletedPks(getMissingPks(request.getTableInfo(), request.getPk_docs()));
			response.setBasDeletedPks(getMissingPks(request.getBasTableInfo(), request.getBas_pk_docs()));
			// Double-side keys are keys sent for both sides that still exist on both. For example,
			// pk_docs {a,b,c} and bas_pk_docs {b,c,d}, with c missing on the first side, give {b}.
			Set<String> doubleSidePks = new HashSet<String>();
			if (request.getPk_docs() != null && request.getBas_pk_docs() != null) {
				doubleSidePks.addAll(request.getPk_docs());
				doubleSidePks.retainAll(request.getBas_pk_docs());
				doubleSidePks.removeAll(response.getDeletedPks());
				doubleSidePks.removeAll(response.getBasDeletedPks());
			}
			response.setDoubleSidePks(doubleSidePks);
			return response;
		}
		throw new BusinessException("不支持的数据加载请求：" + loadRequest);
	}

	/**
	 * 缓存表需要加载的列：配置的列，未配置时为表中除大对象外的全部列
	 */
	private List<String> getLoadColumns(TableInfo tableInfo) {
		// Configured column names are used as given. Without them, the source table's columns are
		// read, those marked isShouldNotCache are skipped, and the rest are added in lower case.
		List<String> columns = tableInfo.getNeedCacheColumnNames();
		if (columns.isEmpty()) {
			String table = getSourceTable(tableInfo);
			for (Column column : getTableColumns(Arrays.asList(table)).get(table)) {
				if (!column.isShouldNotCache()) {
					columns.add(column.getName().toLowerCase());
				}
			}
		}
		return columns;
	}

	private String getSourceTable(TableInfo tableInfo) {
		String dataTable = tableInfo.getDataTable();
		// A null or blank dataTable falls back to the cache table's own name; for example,
		// dataTable "  " gives getName().
		return dataTable != null && dataTable.trim().length() > 0 ? dataTable : tableInfo.getName();
	}

	/**
	 * 缓存表的数据行：有业务SQL时从业务SQL中选取；按公司过滤时只取orgs中的公司；keys不为null时只取第一个主键在keys中的行
	 */
	private List<List<?>> queryRows(TableInfo tableInfo, List<String> columns, Set<String> orgs, List<String> keys) {
		// An empty, non-null key list returns no rows without querying; null keys mean no key
		// filter.
		if (keys != null && keys.isEmpty()) {
			return new ArrayList<List<?>>();
		}
		String businessSql = tableInfo.getBusinessSql();
		// A business SQL becomes a derived table aliased t, so the requested columns must be among
		// its output columns.
		Table table = businessSql != null && businessSql.trim().length() > 0 ? new Table("(" + businessSql + ")", "t")
				: new Table(getSourceTable(tableInfo));
		QueryClause clause = new QueryClause(table);
		for (String column : columns) {
			clause.addColumn(table, column);
		}
		SQLParameter sp = new SQLParameter();
		// The company filter applies only when orgs is given and the table is set to filter by
		// company. Init and update loads pass orgs; add and delete loads pass null.
		if (orgs != null && tableInfo.isCorpFilter()) {
			clause.addCriteria(inCriteria(table.getColumn(tableInfo.getCorpColumnName()), orgs, sp));
		}
		if (keys != null) {
			// Keys are matched against the first primary key column only.
			clause.addCriteria(inCriteria(table.getColumn(tableInfo.getPrimaryKeys().get(0)), keys, sp));
		}
		// The provider filter is looked up by the cache table name, not the source table name.
		FilterSqlAnalyzer.getInstance().addProviderFilter(clause, tableInfo.getName());
		// Both in-lists bind into the same sp, so parameters follow the criteria order: orgs
		// first, then keys.
		return (List<List<?>>) runQuery(clause, sp, VECTOR_PROCESSOR);
	}

	private StringCriteria inCriteria(nc.vo.dbcache.query.Column column, Collection<String> values, SQLParameter sp) {
		// The column's text form is followed by an in-list whose contents come from addParams,
		// which receives sp together with the values.
		return new StringCriteria(ToStringer.toString(column) + " in (" + addParams(sp, values) + ")");
	}

	/**
	 * keys中已没有数据行的主键
	 */
	private List<String> getMissingPks(TableInfo tableInfo, List<String> keys) {
		List<String> result = new ArrayList<String>();
		if (tableInfo == null || keys == null) {
			return result;
		}
		// Queries only the first key column with the same keys as its filter, so the returned
		// values are keys that still exist. For example, keys [a, b] with only a present give [b].
		List<String> pkColumn = Arrays.asList(tableInfo.getPrimaryKeys().get(0));
		Set<String> existing = new HashSet<String>(getFirstColumn(queryRows(tableInfo, pkColumn, null, keys)));
		// Keeps the order of keys, and a repeated missing key appears once for each occurrence.
		for (String key : keys) {
			if (!existing.contains(key)) {
				result.add(key);
			}
		}
		return result;
	}

	/**
	 * 已记录为删除的主键
	 */
	private Set<String> getDeletedPks(String tableName) {
		// Ensures the table exists first, so a table with no recorded deletions gives an empty
		// set.
		createDelPkTable();
		SQLParameter sp = new SQLParameter();
		sp.addParam(tableName.toLowerCase());
		// LinkedHashSet collapses keys recorded more than once and keeps the order in which rows
		// came back.
		return new LinkedHashSet<String>(getFirstColumn((List<List<?>>) runQuery(
				"select pk from dbcache_delpk where tablename = ?", sp, VECTOR_PROCESSOR)));
	}

	private void createDelPkTable() {
		createTableIfMissing("dbcache_delpk", "create table dbcache_delpk (tablename varchar(100), pk varchar(100))");
	}

	public void delPKs(String tableName, String[] pks) {
		createDelPkTable();
		// The table name is stored in lower case, which matches the lookup in getDeletedPks; the
		// batch holds one row per key.
		runBatch("insert into dbcache_delpk (tablename, pk) values (?, ?)", pkParams(tableName.toLowerCase(), pks));
	}

	/**
	 * 每个主键一组参数：owner和该主键
	 */
	private List<SQLParameter> pkParams(String owner, String[] pks) {
		// Shared by dbcache_delpk, where the owner is the table name, and dbcache_matchpk, where
		// the owner is the match id.
		List<SQLParameter> params = new ArrayList<SQLParameter>();
		for (String pk : pks) {
			SQLParameter sp = new SQLParameter();
			sp.addParam(owner);
			sp.addParam(pk);
			params.add(sp);
		}
		return params;
	}

	public void delByWhereClause(String table, String pk, String whereClause) {
		// The single null parameter set makes the select run exactly once, without parameters.
		delByWhereClause(table, pk, whereClause, new SQLParameter[] { null });
	}

	public void delByWhereClause(String table, String pk, String whereClause, SQLParameter[] sp) {
		// Collects the keys that match whereClause, once per parameter set, and records all of
		// them as deleted for table; this method does not delete the rows themselves.
		String sql = "select " + pk + " from " + table + " where " + whereClause;
		List<String> pks = new ArrayList<String>();
		for (SQLParameter param : sp) {
			pks.addAll(getFirstColumn((List<List<?>>) runQuery(sql, param, VECTOR_PROCESSOR)));
		}
		delPKs(table, pks.toArray(new String[0]));
	}

	/**
	 * 为服务器上的缓存配置中未指定主键的表补上数据库中的主键，写回原文件
	 */
	public void createCacheConfigXml(boolean backupConfig) throws BusinessException {
		URL resource = TableResFactory.getInstance().getTableResource(CONFIG_FILE);
		if (resource == null) {
			throw new BusinessException("找不到缓存配置文件" + CONFIG_FILE);
		}
		File file = TableResFactory.getFile(resource);
		try {
			// The backup is written next to the configuration as dbcache.xml.bak and replaces any
			// earlier backup.
			if (backupConfig) {
				Files.copy(file.toPath(), new File(file.getParentFile(), "dbcache.xml.bak").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			throw new BusinessException("备份缓存配置文件时出现异常！", e);
		}
		DBCacheConfig config = DBCacheConfig.readFromXml(file);
		for (TableInfo tableInfo : config.getTables()) {
			// Only tables without configured keys are filled, from the keys of their source table;
			// configured keys stay as they are.
			if (tableInfo.getPrimaryKeys().isEmpty()) {
				tableInfo.getPrimaryKeys().addAll(Arrays.asList(getPks(getSourceTable(tableInfo))));
			}
		}
		// The whole configuration is written back over the file it was read from.
		config.saveToXml(file);
	}

	public boolean isCacheConfigXmlExist() throws BusinessException {
		return TableResFactory.getInstance().getTableResource(CONFIG_FILE) != null;
	}

	/**
	 * 主键先写入dbcache_matchpk，SQL中的"?"换成本次主键的子查询，查询后删除本次的主键
	 */
	public Vector runMatchPkWithTempTable(String sql, String[] pks) throws BusinessException {
		// Each call tags its keys with a random match id, so calls that share the table each see
		// only their own keys.
		createTableIfMissing("dbcache_matchpk", "create table dbcache_matchpk (matchid varchar(50), pk varchar(100))");
		String matchId = UUID.randomUUID().toString();
		runBatch("insert into dbcache_matchpk (matchid, pk) values (?, ?)", pkParams(matchId, pks));
		SQLParameter sp = new SQLParameter();
		sp.addParam(matchId);
		try {
			// Only the first "?" in sql is replaced by the subquery. sp holds only the match id,
			// so the subquery's placeholder is the only one bound.
			return (Vector) runQuery(sql.replaceFirst("\\?", "select pk from dbcache_matchpk where matchid = ?"), sp,
					VECTOR_PROCESSOR);
		} finally {
			// Runs in finally, so this call's keys are removed even when the query fails.
			runSql("delete from dbcache_matchpk where matchid = ?", sp);
		}
	}

	public Vector[] batchMatchPK(List<MatchPkVO> matchers) throws BusinessException {
		Vector[] result = new Vector[matchers.size()];
		for (int i = 0; i < result.length; i++) {
			// Each matcher gets its own insert, query and delete cycle.
			result[i] = runMatchPkWithTempTable(matchers.get(i).getSql(), matchers.get(i).getPks());
		}
		return result;
	}

	/**
	 * 分页获取主键：页号从0开始，每页为该页主键的List
	 */
	public Map fetchPagedPrimaryKeys(String sql, int pageSize) throws BusinessException {
		// All keys are read into memory first and then split into pages; page numbers count up
		// from 0 in the order ListPageIterator yields them.
		ListPageIterator<String> pages = new ListPageIterator<String>(getFirstColumn((List<List<?>>) runQuery(sql,
				VECTOR_PROCESSOR)), pageSize);
		Map<Integer, List<String>> result = new HashMap<Integer, List<String>>();
		for (int page = 0; pages.hasNext(); page++) {
			result.put(page, pages.nextPage());
		}
		return result;
	}
}
