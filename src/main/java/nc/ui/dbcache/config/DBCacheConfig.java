/*
 * Holds the cache configuration: a container of TableInfo entries plus one ParamsInfo of global
 * settings. From the container it builds maps of table name to column list and of table name to
 * data table, which callers use to build or query cached tables. The per-table getters and setters
 * look the table up through getTableInfo, which lowercases the name, and then call the TableInfo.
 * When that lookup yields null, as it does for a null name, these methods throw
 * NullPointerException. Reading and writing XML go through ConfigXMLParser, and copyOfMySelf
 * duplicates both parts through their own copy methods.
 */
package nc.ui.dbcache.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DBCacheConfig {

	private TableInfoContainer tableContainer = new TableInfoContainer();

	private ParamsInfo paramsInfo = new ParamsInfo();;

	public ParamsInfo getParamsInfo() {
		return paramsInfo;
	}

	public void setParamsInfo(ParamsInfo paramsInfo) {
		this.paramsInfo = paramsInfo;
	}

	/**
	 * Skips every table that has a non-empty create SQL. A table with a non-blank data table gets
	 * FD_CACHE_TABLE_DATATYPE appended unless it is a man doc. Any other table gets
	 * LFU_CACHE_TABLE_TS only if it is an LFU table. The columns are appended to the list returned
	 * by getColumnNames. Entries are keyed by table name, so a later table with the same name
	 * replaces an earlier one.
	 */
	public Map getTableNameColumnsMap() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for (Iterator it = tableContainer.getTableInfos().iterator(); it
				.hasNext();) {

			TableInfo tableinfo = (TableInfo) it.next();
			if (tableinfo.getCreateTableSql() != null
					&& tableinfo.getCreateTableSql().length() >= 1) {
				continue;
			}
			


			List<String> columns = tableinfo.getColumnNames();

			if (tableinfo.getDataTable() != null
					&& tableinfo.getDataTable().trim().length() > 0) {
				if (!tableinfo.isManDoc())
					columns.add(TableInfo.FD_CACHE_TABLE_DATATYPE);
				result.put(tableinfo.getName(), columns);
			} else {
				if (tableinfo.isLfuTable()) {
					columns.add(TableInfo.LFU_CACHE_TABLE_TS);
				}
				result.put(tableinfo.getName(), columns);
			}
		}
		return result;
	}
	
	/**
	 * Builds the same kind of map for ti plus a few other tables from the container. ti is always
	 * included, even if it has create SQL. The others are the first tables, in container order,
	 * that have no create SQL.
	 */
	public Map getTableNameColumnsMap(TableInfo ti) {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		
		List<TableInfo> chooses = new ArrayList<TableInfo>();
		chooses.add(ti);
		
		// nextInt(4) yields 0 to 3, so space is 1 to 4. With space 2, the loop adds the first two
		// eligible tables and stops. The result therefore differs from call to call.
		int space = new Random().nextInt(4)+1;
		
		for(TableInfo tableinfo : tableContainer.getTableInfos()) {
			if(space <=0) break;
			
			if (tableinfo.getCreateTableSql() != null
					&& tableinfo.getCreateTableSql().length() >= 1) {
				continue;
			}
			
			chooses.add(tableinfo);
			space--;
		}
		
		
		
		for(TableInfo tableinfo : chooses) {
			List<String> columns = tableinfo.getColumnNames();

			if (tableinfo.getDataTable() != null
					&& tableinfo.getDataTable().trim().length() > 0) {
				if (!tableinfo.isManDoc())
					columns.add(TableInfo.FD_CACHE_TABLE_DATATYPE);
				result.put(tableinfo.getName(), columns);
			} else {
				if (tableinfo.isLfuTable()) {
					columns.add(TableInfo.LFU_CACHE_TABLE_TS);
				}
				result.put(tableinfo.getName(), columns);
			}
		}
		return result;
	}

	/**
	 * Keeps only tables that have a non-blank data table and no create SQL. Each gets
	 * FD_CACHE_TABLE_DATATYPE appended unless it is a man doc.
	 */
	public Map getCommonDocTableNameColumnsMap() {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for (Iterator it = tableContainer.getTableInfos().iterator(); it
				.hasNext();) {

			TableInfo tableinfo = (TableInfo) it.next();

			if (tableinfo.getDataTable() == null
					|| tableinfo.getDataTable().trim().length() < 1) {
				continue;
			}
			if (tableinfo.getCreateTableSql() != null
					&& tableinfo.getCreateTableSql().length() >= 1) {
				continue;
			}

			List<String> columns = tableinfo.getColumnNames();
			if (!tableinfo.isManDoc())
				columns.add(TableInfo.FD_CACHE_TABLE_DATATYPE);

			result.put(tableinfo.getName(), columns);
		}
		return result;
	}

	/**
	 * Unlike the column maps, this one includes tables that have create SQL. Any table with a
	 * non-blank data table maps its name to that data table.
	 */
	public Map getFDMapping() {
		Map<String, String> fdMapping = new HashMap<String, String>();

		for (Iterator it = tableContainer.getTableInfos().iterator(); it
				.hasNext();) {
			TableInfo tableinfo = (TableInfo) it.next();
			if (tableinfo.getDataTable() != null
					&& tableinfo.getDataTable().trim().length() > 0) {
				fdMapping.put(tableinfo.getName(), tableinfo.getDataTable());
			}
		}
		return fdMapping;
	}

	public Collection<String> getTableNames() {
		return tableContainer.getTableNames();
	}

	/**
	 * The name is lowercased before the lookup, and a null name gives false instead of throwing.
	 */
	public boolean contain(String table) {
		if (table != null) {
			return getTableNames().contains(table.toLowerCase());
		}
		return false;
	}


	/**
	 * Removes the table stored under this name from the container.
	 */
	public void removeTable(String tableName) {
		tableContainer.removeTableInfo(tableName);
	}

	public void updateTable(TableInfo table) {
		tableContainer.put(table.getName(), table);
	}

	public void addTable(TableInfo table) {
		tableContainer.put(table.getName(), table);
	}

	/**
	 * The new, otherwise blank TableInfo is stored under the name exactly as passed. getTableInfo
	 * and contain lowercase their argument before looking it up.
	 */
	public TableInfo addTable(String table) {
		TableInfo info = new TableInfo();
		info.writeName(table);
		tableContainer.put(table, info);
		return info;
	}

	public List<TableInfo> getTables() {
		return tableContainer.getTableInfos();
	}

	public TableInfo getTableInfo(String tableName) {
		if (tableName != null) {
			return tableContainer.getTableInfo(tableName.toLowerCase());
		}
		return null;
	}

	public TableInfo getFDTableInfo(String dataTable) {
		return tableContainer.getFDTableInfo(dataTable);
	}

	public void saveToXml(File file) {
		ConfigXMLParser parser = new ConfigXMLParser(file);
		parser.saveToXml(this);
	}

	public static DBCacheConfig readFromXml(File file) {
		ConfigXMLParser parser = new ConfigXMLParser(file);
		return parser.loadCacheConfigXml();
	}

	public TableInfoContainer getTableContainer() {
		return tableContainer;
	}

	public void setTableContainer(TableInfoContainer tableContainer) {
		this.tableContainer = tableContainer;
	}

	/**
	 * The new ParamsInfo shares its head and end SysSql objects with this one, so changing one of
	 * those changes both configs.
	 */
	public DBCacheConfig copyOfMySelf() {
		DBCacheConfig result = new DBCacheConfig();
		result.setParamsInfo(getParamsInfo().copyOfMySelf());
		result.setTableContainer(getTableContainer().copyOfMySelf());
		return result;
	}

	public List<TableInfo> getInitLoadTableInfos() {
		List<TableInfo> result = new ArrayList<TableInfo>();
		for (TableInfo table : getTables()) {
			if (table.isInitLoad()) {
				result.add(table);
			}
		}
		return result;
	}


	/**
	 * Throws NullPointerException for a null name, where contain returns false.
	 */
	public boolean isTableCached(String tableName) {
		return contain(tableName.toLowerCase());
	}

	public void addPks(String tableName, String column) {
		getTableInfo(tableName).addPrimaryKey(column);
	}

	public void addPks(String tableName, String[] column) {
		TableInfo info = getTableInfo(tableName);
		for (int i = 0; i < column.length; i++) {
			info.addPrimaryKey(column[i]);
		}
	}

	public Collection<String> getColumns(String tableName) {
		return getTableInfo(tableName).getColumnNames();
	}

	/**
	 * Every element must be a String, or the cast throws ClassCastException. Each is added as a
	 * new Column through addColumns(String, String).
	 */
	public void addColumns(String tableName, List columns) {
		Iterator iterator = columns.iterator();
		while (iterator.hasNext()) {
			String col = (String) iterator.next();
			this.addColumns(tableName, col);
		}
	}

	public void addColumns(String tableName, String columnName) {
		getTableInfo(tableName).addColumn(new Column(columnName));
	}

	public void removeColumn(String tableName, String column) {
		getTableInfo(tableName).removeColumnByName(column);
	}

	/**
	 * Same result as addTable(String), but the entry is stored through addTable(TableInfo) under
	 * info.getName().
	 */
	public TableInfo addTableInfo(String name) {
		TableInfo info = new TableInfo();
		info.writeName(name);
		addTable(info);
		return info;
	}

	public void setDDL(String tableName, String ddl) {
		getTableInfo(tableName).setSql(ddl);
	}

	public void setReInit(String tableName, boolean isReInit) {
		getTableInfo(tableName).setReInit(isReInit);
	}

	public void setInitLoad(String tableName, boolean isInit) {
		getTableInfo(tableName).writeInitLoad(isInit);
	}

	public void setCorpFilter(String tableName, boolean isCorp) {
		getTableInfo(tableName).writeCorpFilter(isCorp);
	}

	public String getDDL(String tableName) {
		return getTableInfo(tableName).getDDL();
	}

	public boolean isReInit(String tableName) {
		return getTableInfo(tableName).isReInit();
	}

	public boolean isInitLoad(String tableName) {
		return getTableInfo(tableName).isInitLoad();
	}

	public boolean isCorpFilter(String tableName) {
		return getTableInfo(tableName).isCorpFilter();
	}

	public boolean isExtendTable(String tableName) {
		return getTableInfo(tableName).isExtendTable();
	}

	public Collection<TableInfo> getCorpFiltTableInfos() {
		Collection<TableInfo> result = new ArrayList<TableInfo>();
		for (TableInfo table : getTables()) {
			if (table.isCorpFilter()) {
				result.add(table);
			}
		}
		return result;
	}

	/**
	 * Each name is passed to removeTable as given, without lowercasing.
	 */
	public void delete(String[] tables) {
		for (int i = 0; i < tables.length; i++) {
			String table = tables[i];
			this.removeTable(table);
		}
	}

	public static void main(String[] args) {

	}
}
