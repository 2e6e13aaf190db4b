/*
 * Answers client queries from the local HSQLDB cache or passes them to the server's IDBCacheBS. A
 * statement is answered locally only when every table jsqlparser finds in it is configured for
 * initial or LFU loading. Those tables are created, and initial-load tables filled, on first use,
 * with the server version recorded in LocalCacheDao. Refreshes compare that version with
 * ICacheVersionBS and apply deleted and changed rows. LFU tables load rows by key on demand, stamp
 * each row with a use time and drop the oldest past a limit. Loading, refresh and lifecycle
 * methods synchronize on the facade.
 */
package nc.ui.dbcache;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.sf.jsqlparser.util.TablesNamesFinder;
import nc.bs.dbcache.AbstractDao;
import nc.bs.dbcache.exception.DBCacheException;
import nc.bs.dbcache.intf.ICacheVersionBS;
import nc.bs.dbcache.intf.IDBCacheBS;
import nc.bs.framework.common.NCLocator;
import nc.bs.logging.Logger;
import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;
import nc.ui.dbcache.config.DBCacheConfig;
import nc.ui.dbcache.config.ParamsInfo;
import nc.ui.dbcache.config.SysSql;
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
import nc.vo.dbcache.utils.ListPageIterator;
import nc.vo.pub.BusinessException;

/**
 * 客户端缓存实现：配置的表在第一次使用时从服务器加载到本地缓存库，符合条件的查询由本地库回答，其余的交给服务器
 */
public class UiDBCacheFacade implements IDBCacheFacade {

	private static final String CONFIG_FILE = "cacheconfig/dbcache.xml";

	/**
	 * 对服务器的一次调用
	 */
	private interface ServerCall<T> {
		T call(IDBCacheBS server) throws BusinessException;
	}

	/**
	 * Null when the configuration file is not found; isCacheEnabled then reports false and queries
	 * go to the server.
	 */
	private DBCacheConfig config = null;

	/**
	 * Opened lazily by getStore and set back to null by exitSystem.
	 */
	private LocalCacheDao store = null;

	/**
	 * Non-null only while the periodic refresh started by logInDesktop is scheduled.
	 */
	private Timer refreshTimer = null;

	/**
	 * Last use time handed out, on the millisecond clock multiplied by 1000, so consecutive stamps
	 * keep increasing.
	 */
	private long lastLfuTime = 0;

	public UiDBCacheFacade() {
		URL resource = TableResFactory.getInstance().getTableResource(CONFIG_FILE);
		if (resource != null) {
			config = DBCacheConfig.readFromXml(TableResFactory.getFile(resource));
		}
	}

	public boolean isCacheEnabled() {
		return config != null && config.getParamsInfo().isCanInit();
	}

	private ParamsInfo getParams() {
		return config.getParamsInfo();
	}

	/**
	 * Looks the service up for each call and wraps BusinessException in the unchecked
	 * DBCacheException, so callers need not declare it.
	 */
	private <T> T onServer(ServerCall<T> call) {
		try {
			return call.call((IDBCacheBS) NCLocator.getInstance().lookup(IDBCacheBS.class));
		} catch (BusinessException e) {
			throw new DBCacheException(e);
		}
	}

	private LoadResponse loadData(LoadRequest request) {
		return onServer(server -> server.LoadData(request));
	}

	private String getServerVersion(String tableName) {
		// Looks the version up under the lower-cased name, the same key LoadData uses on the
		// server.
		return ((ICacheVersionBS) NCLocator.getInstance().lookup(ICacheVersionBS.class)).getVersion(tableName.toLowerCase());
	}

	/**
	 * 本地缓存库，第一次打开时执行配置的前置SQL
	 */
	private synchronized LocalCacheDao getStore() {
		// The field is assigned before the head SQL runs because runSysSql works through the store
		// field; the head SQL runs once, when the store is first created.
		if (store == null) {
			store = new LocalCacheDao();
			runSysSql(getParams().getHeadSql());
		}
		return store;
	}

	private void runSysSql(SysSql sysSql) {
		// Null or blank SQL is skipped. With isIgnoreError set, a DBCacheException from running it
		// is swallowed; other exceptions still propagate.
		if (sysSql == null || sysSql.getSql() == null || sysSql.getSql().trim().length() == 0) {
			return;
		}
		try {
			store.runComplexSql(sysSql.getSql());
		} catch (DBCacheException e) {
			if (!sysSql.isIgnoreError()) {
				throw e;
			}
		}
	}

	/**
	 * 语句读取的表（小写），无法解析时为null
	 */
	private List<String> getStatementTables(String sql) {
		try {
			List<String> result = new ArrayList<String>();
			// Names are lower-cased before the configuration and transfer-table lookups.
			for (String table : TablesNamesFinder.findTables(sql)) {
				result.add(table.toLowerCase());
			}
			return result;
		} catch (Exception e) {
			Logger.debug("无法分析SQL读取的表:" + sql);
			// Returning null, as an empty list would, makes prepareLocal send the statement to the
			// server.
			return null;
		}
	}

	/**
	 * 全部表都是初始加载或LFU的缓存表时，加载它们并返回true；否则由服务器回答
	 */
	private boolean prepareLocal(Collection<String> tables) {
		if (!isCacheEnabled() || tables == null || tables.isEmpty()) {
			return false;
		}
		// Every table is checked before any is loaded, so a statement that mixes cached and
		// uncached tables loads nothing; for example, a join with an unconfigured table returns
		// false.
		for (String table : tables) {
			TableInfo tableInfo = config.getTableInfo(table);
			if (!config.contain(table) || !(tableInfo.isInitLoad() || tableInfo.isLfuTable())) {
				return false;
			}
		}
		for (String table : tables) {
			// loadTable returns at once for tables that already have a transfer row.
			loadTable(table);
		}
		return true;
	}

	private boolean isCachedLfuTable(String table) {
		return isCacheEnabled() && table != null && config.contain(table) && config.getTableInfo(table).isLfuTable();
	}

	/**
	 * 表未加载时，建表并加载数据（LFU表只建表），记录服务器版本
	 */
	private synchronized void loadTable(String table) {
		LocalCacheDao store = getStore();
		// A recorded version means the table is already present, so it is not reloaded here;
		// refreshTable applies later changes.
		if (store.getTransferVersion(table) != null) {
			return;
		}
		TableInfo tableInfo = config.getTableInfo(table);
		// The version is read before the data, so a change made during the load leaves the stored
		// version older than the data, and a later version comparison picks the change up again.
		String version = getServerVersion(table);
		// Any table left with this name is dropped and recreated from the DDL before rows go in.
		store.dropTable(tableInfo.getName());
		store.runComplexSql(getDDL(tableInfo));
		// LFU tables start empty; requestLFUCacheData fills them by key.
		if (!tableInfo.isLfuTable()) {
			CommonDocInitLoadRequest request = new CommonDocInitLoadRequest();
			request.setTableInfo(tableInfo);
			request.setOrgSet(getParams().getNeedCachedCorpsSet());
			CommonDocInitLoadResponse response = (CommonDocInitLoadResponse) loadData(request);
			insertRows(tableInfo.getName(), response.getColumnNames(), response.getColumnDatas(), null);
		}
		// The version is recorded last, so a load that fails leaves no transfer row and the next
		// use starts over from dropping the table.
		store.setTransferVersion(table, version);
	}

	/**
	 * 配置中保存的建表语句，没有时从服务器取得并保存
	 */
	private String getDDL(TableInfo tableInfo) {
		// trim is called on the result, so config.getDDL must give text rather than null for a
		// table without DDL.
		String ddl = config.getDDL(tableInfo.getName());
		if (ddl.trim().length() > 0) {
			return ddl;
		}
		Map<String, List<String>> tableColumns = config.getTableNameColumnsMap(tableInfo);
		// One server call returns DDL for the tables in the mapping. Each returned table that is
		// configured and still lacks DDL has it stored, so later loads of those tables make no
		// call.
		Map<String, String> ddls = onServer(server -> server.getDDLs(config.getFDMapping(), tableColumns));
		for (Map.Entry<String, String> entry : ddls.entrySet()) {
			if (config.contain(entry.getKey()) && config.getDDL(entry.getKey()).trim().length() == 0) {
				config.setDDL(entry.getKey(), entry.getValue());
			}
		}
		ddl = ddls.get(tableInfo.getName());
		// When the batch has nothing for this table, single-table DDL is requested from its column
		// list and stored.
		if (ddl == null) {
			ddl = onServer(server -> server.getDDL(tableInfo.getName(), tableColumns.get(tableInfo.getName())));
			config.setDDL(tableInfo.getName(), ddl);
		}
		return ddl;
	}

	/**
	 * 按每页getPageLoadSize()行插入；lfuTime不为null时同时写入dbcache_lfu_ts
	 */
	private void insertRows(String table, List<String> columns, List<List<?>> rows, String lfuTime) {
		// Builds the column list and the placeholders together; for example, columns [a, b] give
		// "a, b" and "?, ?". With lfuTime, the timestamp column and one more "?" follow.
		StringBuffer names = new StringBuffer();
		StringBuffer marks = new StringBuffer();
		for (String column : columns) {
			names.append(names.length() == 0 ? "" : ", ").append(column);
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		if (lfuTime != null) {
			names.append(", ").append(TableInfo.LFU_CACHE_TABLE_TS);
			marks.append(", ?");
		}
		String sql = "insert into " + table + " (" + names + ") values (" + marks + ")";
		// For example, 2500 rows with a page load size of 1000 go as batches of 1000, 1000 and
		// 500.
		ListPageIterator<List<?>> pages = new ListPageIterator<List<?>>(rows, getParams().getPageLoadSize());
		while (pages.hasNext()) {
			List<SQLParameter> params = new ArrayList<SQLParameter>();
			for (List<?> row : pages.nextPage()) {
				SQLParameter sp = new SQLParameter();
				// Row values must follow the order of columns, because the placeholders are
				// positional.
				AbstractDao.addParams(sp, row);
				if (lfuTime != null) {
					sp.addParam(lfuTime);
				}
				params.add(sp);
			}
			getStore().runBatch(sql, params);
		}
	}

	/**
	 * 按主键删除本地行，主键值取自rows中columns所列的列；表没有主键时删除全部行
	 */
	private void deleteRows(TableInfo tableInfo, List<String> columns, List<List<?>> rows) {
		List<String> pks = tableInfo.getPrimaryKeys();
		// Without a primary key there is no way to match single rows, so the whole table is
		// emptied; the callers in this class then insert every returned row.
		if (pks.isEmpty()) {
			getStore().runSql("delete from " + tableInfo.getName());
			return;
		}
		StringBuffer where = new StringBuffer();
		int[] positions = new int[pks.size()];
		// Builds "k1 = ? and k2 = ?" and records where each key sits in columns; for example, keys
		// [id, org] over columns [org, name, id] give positions [2, 0].
		for (int i = 0; i < positions.length; i++) {
			where.append(i == 0 ? "" : " and ").append(pks.get(i)).append(" = ?");
			positions[i] = indexOfIgnoreCase(columns, pks.get(i));
		}
		List<SQLParameter> params = new ArrayList<SQLParameter>();
		for (List<?> row : rows) {
			SQLParameter sp = new SQLParameter();
			for (int position : positions) {
				sp.addParam(row.get(position));
			}
			params.add(sp);
		}
		getStore().runBatch("delete from " + tableInfo.getName() + " where " + where, params);
	}

	/**
	 * Case-insensitive, so column names returned by the server in any case match the configured
	 * key names.
	 */
	private static int indexOfIgnoreCase(List<String> names, String name) {
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new DBCacheException("加载的数据中没有主键列" + name);
	}

	/**
	 * Wraps each key as a one-column row, for use with a column list that holds only the key.
	 */
	private static List<List<?>> keyRows(Collection<String> keys) {
		List<List<?>> rows = new ArrayList<List<?>>();
		for (String key : keys) {
			rows.add(Arrays.asList(key));
		}
		return rows;
	}

	/**
	 * 按服务器的变化刷新已加载的表，并记录新的版本
	 */
	private synchronized void refreshTable(String table) {
		LocalCacheDao store = getStore();
		String oldVersion = store.getTransferVersion(table);
		// Only tables that are already loaded and still configured are refreshed, and only when
		// refreshing is allowed.
		if (!getParams().isCanRefresh() || oldVersion == null || !config.contain(table)) {
			return;
		}
		TableInfo tableInfo = config.getTableInfo(table);
		// Read before the changes are fetched, for the same reason as in loadTable.
		String version = getServerVersion(table);
		if (tableInfo.isLfuTable()) {
			refreshLfuData(table);
		} else {
			CommonDocUpdateLoadRequest request = new CommonDocUpdateLoadRequest();
			request.setTableInfo(tableInfo);
			request.setOrgSet(getParams().getNeedCachedCorpsSet());
			request.setOldDataTableVersion(oldVersion);
			CommonDocUpdateLoadResponse response = (CommonDocUpdateLoadResponse) loadData(request);
			// Unset column names mean the server saw the same version and sent no data, so the
			// stored version is left as it is.
			if (response.getColumnNames() == null) {
				return;
			}
			if (!tableInfo.getPrimaryKeys().isEmpty()) {
				// Keys recorded as deleted on the server are removed first. Returned rows are then
				// deleted by key and reinserted, which replaces changed rows and adds new ones.
				deleteRows(tableInfo, Arrays.asList(tableInfo.getPrimaryKeys().get(0)), keyRows(response.getReservedPks()));
			}
			deleteRows(tableInfo, response.getColumnNames(), response.getColumnDatas());
			insertRows(tableInfo.getName(), response.getColumnNames(), response.getColumnDatas(), null);
		}
		// For LFU tables the new version is recorded even though refreshLfuData itself compares no
		// versions.
		store.setTransferVersion(table, version);
	}

	private void refreshLoadedTables() {
		for (String table : getStore().getTransferTables()) {
			refreshTable(table);
		}
	}

	/**
	 * Null, an empty collection and an empty array count as empty; any other value, such as a
	 * count of 0, does not.
	 */
	private static boolean isEmptyResult(Object result) {
		return result == null || (result instanceof Collection && ((Collection) result).isEmpty())
				|| (result instanceof Object[] && ((Object[]) result).length == 0);
	}

	public Object runStaticQuery(String statement, SQLParameter params, ResultSetProcessor proc, boolean ignoreCommon) {
		List<String> tables = getStatementTables(statement);
		// ignoreCommon sends the statement to the server even when its tables are cached; when
		// prepareLocal returns true, it has already loaded the tables.
		if (ignoreCommon || !prepareLocal(tables)) {
			return onServer(server -> server.runSQLQuery(statement, params, proc));
		}
		Object result = getStore().runQuery(statement, params, proc);
		// An empty local result can come from stale data, so when configured each table is
		// refreshed and the query runs once more.
		if (isEmptyResult(result) && getParams().isRefreshWhenNoDataFound()) {
			for (String table : tables) {
				refreshTable(table);
			}
			result = getStore().runQuery(statement, params, proc);
		}
		return result;
	}

	public Object runStaticQuery(String queryNode, SQLParameter sp, ResultSetProcessor proc) {
		return runStaticQuery(queryNode, sp, proc, false);
	}

	public Object runStaticQuery(String statement, ResultSetProcessor proc, boolean isIgnoreCommon) {
		return runStaticQuery(statement, null, proc, isIgnoreCommon);
	}

	public Object runStaticQuery(String statement, ResultSetProcessor proc) {
		return runStaticQuery(statement, null, proc, false);
	}

	/**
	 * 先刷新服务器版本已变化的表，再同runStaticQuery
	 */
	public Object runDynamicQuery(String statement, SQLParameter params, ResultSetProcessor proc, boolean ignoreCommon) {
		// Before querying, each loaded table marked isUpdatedRefresh is compared with its server
		// version and refreshed when the two differ, which costs one version lookup per table.
		if (!ignoreCommon && isCacheEnabled() && getParams().isCheckVersionForUpdatedRefresh()) {
			for (String table : getStore().getTransferTables()) {
				TableInfo tableInfo = config.getTableInfo(table);
				if (tableInfo != null && tableInfo.isUpdatedRefresh()
						&& !getServerVersion(table).equals(getStore().getTransferVersion(table))) {
					refreshTable(table);
				}
			}
		}
		return runStaticQuery(statement, params, proc, ignoreCommon);
	}

	public Object runDynamicQuery(String statement, ResultSetProcessor proc, boolean isIgnoreCommon) {
		return runDynamicQuery(statement, null, proc, isIgnoreCommon);
	}

	public Object runDynamicQuery(String queryNode, ResultSetProcessor proc) {
		return runDynamicQuery(queryNode, null, proc, false);
	}

	public Object runDynamicQuery(String statement, SQLParameter params, ResultSetProcessor proc) {
		return runDynamicQuery(statement, params, proc, false);
	}

	public Vector getFromDBCache(String nodeName) {
		return getFromDBCache(nodeName, false);
	}

	public Vector getFromDBCache(String statement, boolean isIgnoreCommon) {
		return (Vector) runStaticQuery(statement, null, AbstractDao.VECTOR_PROCESSOR, isIgnoreCommon);
	}

	public Vector[] getFromDBCache(String[] nodeNames) {
		Vector[] result = new Vector[nodeNames.length];
		for (int i = 0; i < nodeNames.length; i++) {
			result[i] = getFromDBCache(nodeNames[i]);
		}
		return result;
	}

	public Object[] runSmartQuery(String sql, SQLParameter[] spArray, ResultSetProcessor proc) throws BusinessException {
		// After the tables are prepared, all parameter sets run against the same store; result[i]
		// belongs to spArray[i].
		if (!prepareLocal(getStatementTables(sql))) {
			return onServer(server -> server.runSQLQuery(sql, spArray, proc));
		}
		Object[] result = new Object[spArray.length];
		for (int i = 0; i < spArray.length; i++) {
			result[i] = getStore().runQuery(sql, spArray[i], proc);
		}
		return result;
	}

	public void refreashTable(String tableName) {
		if (isCacheEnabled()) {
			// The name is lower-cased before the configuration lookups in refreshTable.
			refreshTable(tableName.toLowerCase());
		}
	}

	public Object[] findColumnValues(QueryClause queryClause, Object[] values) throws Exception {
		// The table names the clause reports decide between the local store and the server, as for
		// SQL statements.
		if (prepareLocal(queryClause.getTableNames())) {
			return getStore().findColumnValues(queryClause, values);
		}
		return onServer(server -> server.findColumnValues(queryClause, values));
	}

	public Object[] findColumnValues(QueryClause queryClause, Object[][] values) throws Exception {
		if (prepareLocal(queryClause.getTableNames())) {
			return getStore().findColumnsValues(queryClause, values);
		}
		return onServer(server -> server.findColumnsValues(queryClause, values));
	}

	public Object[] findColumnValues(QueryClause queryClause, Object[] firstValue, Object[] secondValue)
			throws Exception {
		// Pairs the two arrays by index; for example, [a, b] and [1, 2] give [[a, 1], [b, 2]], so
		// secondValue needs at least as many entries as firstValue.
		Object[][] keys = new Object[firstValue.length][];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = new Object[] { firstValue[i], secondValue[i] };
		}
		return findColumnValues(queryClause, keys);
	}

	public Object[][] findColumnsValues(QueryClause queryClause, Object[] values) throws Exception {
		if (prepareLocal(queryClause.getTableNames())) {
			return getStore().getColumnsValue(queryClause, values);
		}
		return onServer(server -> server.getColumnsValue(queryClause, values));
	}

	public Object[][] findColumnsValues(QueryClause queryClause, Object[][] values) throws Exception {
		if (prepareLocal(queryClause.getTableNames())) {
			return getStore().getColumnsValues(queryClause, values);
		}
		return onServer(server -> server.getColumnsValues(queryClause, values));
	}

	/**
	 * 表已配置，且所列的每一列都是它配置的列（未配置列的表缓存全部列）
	 */
	public boolean isTableCached(String tableName, List<String> columns) {
		if (config == null || !config.contain(tableName)) {
			return false;
		}
		TableInfo tableInfo = config.getTableInfo(tableName);
		// A null column list, or a table with no configured columns, counts as cached.
		if (columns == null || tableInfo.getColumns().isEmpty()) {
			return true;
		}
		for (String column : columns) {
			if (tableInfo.getColumnByName(column) == null) {
				return false;
			}
		}
		return true;
	}

	public synchronized void destroyDBCache() {
		if (isCacheEnabled()) {
			// Drops the local tables but leaves the store open, so with the transfer rows gone,
			// later queries load the tables again on first use.
			getStore().dropAllTables();
		}
	}

	public synchronized void logInDesktop() {
		if (!isCacheEnabled()) {
			return;
		}
		if (getParams().isStartupCache()) {
			// isReInit tables lose their transfer row first, so loadTable drops and reloads them;
			// other tables load only when absent.
			for (TableInfo tableInfo : config.getInitLoadTableInfos()) {
				if (tableInfo.isReInit()) {
					getStore().removeTransfer(tableInfo.getName());
				}
				loadTable(tableInfo.getName());
			}
		}
		if (getParams().isRefreshCacheWhenLogin()) {
			refreshLoadedTables();
		}
		// At most one timer exists. It runs on a daemon thread and first fires one interval after
		// login; for example, an interval of 5 minutes gives 300000 ms.
		if (getParams().isStartupAutoRefresh() && refreshTimer == null) {
			long interval = getParams().getRefreshInterval() * 60L * 1000L;
			refreshTimer = new Timer("dbcache-refresh", true);
			refreshTimer.schedule(new TimerTask() {
				public void run() {
					try {
						// Errors are caught and logged because an exception escaping a TimerTask
						// stops its Timer.
						refreshLoadedTables();
					} catch (Exception e) {
						Logger.error("定时刷新缓存时出现异常", e);
					}
				}
			}, interval, interval);
		}
	}

	public synchronized void logOut() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	public synchronized void exitSystem() {
		// Stops the timer, then runs the end SQL and shuts the store down; store is set to null so
		// a later getStore opens it again.
		logOut();
		if (store != null) {
			runSysSql(getParams().getEndSql());
			store.shutdown();
			store = null;
		}
	}

	/**
	 * 本地没有的主键从服务器加载，已有的更新使用时间；超过getLfuLimit()时先删除最久未用的行，本次请求的行保留
	 */
	public synchronized void requestLFUCacheData(String table, String[] pks) {
		if (!isCachedLfuTable(table) || pks == null || pks.length == 0) {
			return;
		}
		// Ensures the LFU table exists, empty if new, before keys are looked up in it.
		loadTable(table.toLowerCase());
		TableInfo tableInfo = config.getTableInfo(table);
		String pk = tableInfo.getPrimaryKeys().get(0);
		String lfuTime = nextLfuTime();
		Set<String> held = new HashSet<String>();
		// The local keys and the requested keys are both compared without trailing spaces; for
		// example, a stored "A01  " counts as held for a request of "A01".
		for (String key : getLocalKeys(tableInfo, Arrays.asList(pks))) {
			// 定长列的值带尾部空格，数据库比较时不计
			held.add(key.replaceAll(" +$", ""));
		}
		List<String> missing = new ArrayList<String>();
		// Duplicate requested keys are collapsed before the missing list is built.
		for (String key : new HashSet<String>(Arrays.asList(pks))) {
			if (!held.contains(key.replaceAll(" +$", ""))) {
				missing.add(key);
			}
		}
		// Held rows get this call's use time, bound through the stripped keys.
		if (!held.isEmpty()) {
			SQLParameter sp = new SQLParameter();
			sp.addParam(lfuTime);
			String marks = AbstractDao.addParams(sp, held);
			getStore().runSql("update " + tableInfo.getName() + " set " + TableInfo.LFU_CACHE_TABLE_TS + " = ? where "
					+ pk + " in (" + marks + ")", sp);
		}
		if (!missing.isEmpty()) {
			CommonDocAddRequest request = new CommonDocAddRequest();
			request.setTableInfo(tableInfo);
			request.setPk_docs(missing);
			CommonDocAddResponse response = (CommonDocAddResponse) loadData(request);
			// Fetched rows are inserted with the same use time as the rows touched above.
			insertRows(tableInfo.getName(), response.getColumnNames(), response.getColumnDatas(), lfuTime);
		}
		// Ordering by the use-time text sorts newest first, because the stamps are fixed-width
		// digit strings.
		Vector rows = (Vector) getStore().runQuery("select " + pk + ", " + TableInfo.LFU_CACHE_TABLE_TS + " from "
				+ tableInfo.getName() + " order by " + TableInfo.LFU_CACHE_TABLE_TS + " desc", AbstractDao.VECTOR_PROCESSOR);
		// Rows beyond the limit are the oldest, and any stamped by this call are spared; for
		// example, a limit of 100 with 120 rows deletes the last 20 minus those stamped now.
		if (rows.size() > getParams().getLfuLimit()) {
			List<List<?>> old = new ArrayList<List<?>>(rows.subList(getParams().getLfuLimit(), rows.size()));
			old.removeIf(row -> lfuTime.equals(row.get(1)));
			deleteRows(tableInfo, Arrays.asList(pk), old);
		}
	}

	/**
	 * 使用时间的文本，按时间先后排序
	 */
	private synchronized String nextLfuTime() {
		// Two calls within the same millisecond t give t*1000 and t*1000+1, so a stamp never
		// repeats or goes backwards.
		lastLfuTime = Math.max(System.currentTimeMillis() * 1000L, lastLfuTime + 1);
		// Padded to 19 digits, enough for any long, so text order matches numeric order.
		return String.format("%019d", lastLfuTime);
	}

	/**
	 * 本地已有的主键；keys为null时为全部主键
	 */
	private List<String> getLocalKeys(TableInfo tableInfo, Collection<String> keys) {
		String pk = tableInfo.getPrimaryKeys().get(0);
		SQLParameter sp = new SQLParameter();
		String sql = "select " + pk + " from " + tableInfo.getName();
		if (keys != null) {
			sql += " where " + pk + " in (" + AbstractDao.addParams(sp, keys) + ")";
		}
		return AbstractDao.getFirstColumn((List<List<?>>) getStore().runQuery(sql, sp, AbstractDao.VECTOR_PROCESSOR));
	}

	/**
	 * 删除服务器上已删除的主键，其余的行用服务器的数据替换，保留使用时间
	 */
	public synchronized boolean refreshLfuData(String table) {
		if (!isCachedLfuTable(table)) {
			return false;
		}
		loadTable(table.toLowerCase());
		TableInfo tableInfo = config.getTableInfo(table);
		String pk = tableInfo.getPrimaryKeys().get(0);
		List<String> held = getLocalKeys(tableInfo, null);
		// With no local rows there is nothing to refresh.
		if (held.isEmpty()) {
			return true;
		}
		CommonDocDeleteRequest deleteRequest = new CommonDocDeleteRequest();
		deleteRequest.setTableInfo(tableInfo);
		deleteRequest.setPk_docs(held);
		// The server reports which held keys no longer exist; those rows are deleted and the keys
		// removed from held.
		List<String> deleted = ((CommonDocDeleteResponse) loadData(deleteRequest)).getDeletedPks();
		deleteRows(tableInfo, Arrays.asList(pk), keyRows(deleted));
		held.removeAll(deleted);
		if (held.isEmpty()) {
			return true;
		}
		Map<String, String> lfuTimes = new HashMap<String, String>();
		// Use times are saved by key text before the rows are replaced, so each refreshed row
		// keeps its earlier time.
		for (Object row : (Vector) getStore().runQuery("select " + pk + ", " + TableInfo.LFU_CACHE_TABLE_TS + " from "
				+ tableInfo.getName(), AbstractDao.VECTOR_PROCESSOR)) {
			lfuTimes.put(String.valueOf(((Vector) row).get(0)), (String) ((Vector) row).get(1));
		}
		CommonDocAddRequest addRequest = new CommonDocAddRequest();
		addRequest.setTableInfo(tableInfo);
		addRequest.setPk_docs(held);
		CommonDocAddResponse response = (CommonDocAddResponse) loadData(addRequest);
		// Current rows for the returned keys are deleted, and each row is then inserted on its own
		// so that it carries its own time.
		deleteRows(tableInfo, response.getColumnNames(), response.getColumnDatas());
		int position = indexOfIgnoreCase(response.getColumnNames(), pk);
		for (List<?> row : response.getColumnDatas()) {
			insertRows(tableInfo.getName(), response.getColumnNames(), Arrays.<List<?>> asList(row),
					lfuTimes.get(String.valueOf(row.get(position))));
		}
		return true;
	}

	/**
	 * 语句中的一个"?"代表主键列表；LFU缓存表先请求这些主键，再在本地执行，其他表由服务器用临时表匹配
	 */
	public Vector matchPK(String statement, String[] pks, String tableName) {
		if (!isCachedLfuTable(tableName)) {
			// tableName may be null, for example from batchMatchPK; isCachedLfuTable rejects null,
			// so such calls go to the server.
			return onServer(server -> server.runMatchPkWithTempTable(statement, pks));
		}
		if (pks.length == 0) {
			return new Vector();
		}
		requestLFUCacheData(tableName, pks);
		SQLParameter sp = new SQLParameter();
		String marks = AbstractDao.addParams(sp, Arrays.asList(pks));
		// The first "?" becomes a placeholder list bound to the keys, one placeholder per key.
		return (Vector) getStore().runQuery(statement.replaceFirst("\\?", marks), sp, AbstractDao.VECTOR_PROCESSOR);
	}

	public Vector matchPK(String query) {
		return (Vector) runDynamicQuery(query, AbstractDao.VECTOR_PROCESSOR);
	}

	public Vector[] batchMatchPK(List<MatchPkVO> matchers) {
		Vector[] result = new Vector[matchers.size()];
		for (int i = 0; i < result.length; i++) {
			List<String> tables = getStatementTables(matchers.get(i).getSql());
			// Only the first table found is checked, so a statement whose first table is not an
			// LFU table goes to the server.
			String table = tables == null || tables.isEmpty() ? null : tables.get(0);
			result[i] = matchPK(matchers.get(i).getSql(), matchers.get(i).getPks(), table);
		}
		return result;
	}

	/**
	 * 同runSmartQuery；语句读取LFU缓存表时，先请求每组参数的第一个值所代表的主键
	 */
	public Object[] runSmartQueryForMatchPk(String sql, SQLParameter[] spArray, ResultSetProcessor proc)
			throws BusinessException {
		List<String> tables = getStatementTables(sql);
		List<String> keys = new ArrayList<String>();
		for (SQLParameter sp : spArray) {
			keys.add(String.valueOf(sp.get(0)));
		}
		// SQL that cannot be parsed skips the LFU requests, and runSmartQuery then parses the
		// statement again to decide where it runs.
		for (String table : tables == null ? new ArrayList<String>() : tables) {
			if (isCachedLfuTable(table)) {
				requestLFUCacheData(table, keys.toArray(new String[0]));
			}
		}
		return runSmartQuery(sql, spArray, proc);
	}
}
