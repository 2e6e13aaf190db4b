/*
 * Reads table, column and primary-key metadata through JDBC DatabaseMetaData and builds CREATE
 * TABLE text that copies a source table's columns and keys. The connection comes from
 * setConnection or from the map-building methods that take one. The database kind is recomputed
 * from the product name on every metadata call and picks the schema filter: Oracle and DB2
 * restrict to the upper-cased user name, others pass null. An instance keeps its metadata object
 * and its lower-cased table list once loaded. The connection is never closed in this class.
 */
package nc.bs.dbcache;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nc.bs.dbcache.exception.DBCacheException;
import nc.bs.logging.Logger;
import nc.ui.dbcache.config.Column;
import nc.ui.dbcache.config.TableInfo;

/**
 * 用于获得数据库的信息
 * 
 */
@SuppressWarnings("unchecked")
public class DatabaseDescripter {
	public static final int UNKNOWN = 0;
	public static final int ORACLE = 1;
	public static final int SQLSEVER = 2;
	public static final int DB2 = 3;
	public static final int HSQL = 4;
	public static final int MYSQL = 5;
	public static final int OSCAR = 6;
	public static int dbType = UNKNOWN;
	/**
	 * Column types left out of generated DDL and flagged as not to cache; they are compared
	 * ignoring case.
	 */
	public static final String[] BIG_OBJ_TYPE = { "BLOB", "CLOB", "IMAGE",
			"TEXT", "NTEXT" };
	private Connection conn = null;
	/**
	 * Fetched lazily by setDBMD on first need and then kept. setConnection does not clear it, so
	 * calls after a connection change still read the first connection's metadata.
	 */
	private DatabaseMetaData dbmd = null;
	/**
	 * Lower-cased table names, or null while not yet loaded. It is reset to null on failure so the
	 * next call reloads it.
	 */
	private ArrayList<String> alTables = null;

	/**
	 * Matches substrings of the lower-cased product name in the order shown. Example: "Microsoft
	 * SQL Server" gives SQLSEVER. A name with no match gives UNKNOWN, which takes the null-schema
	 * branches elsewhere.
	 */
	public int getDBType() throws SQLException {
		DatabaseMetaData dmd = conn.getMetaData();
		String dbName = dmd.getDatabaseProductName();
		int dbType = UNKNOWN;
		dbName = dbName.toLowerCase();
		if (-1 != dbName.indexOf("sql server"))
			dbType = SQLSEVER;
		else if (-1 != dbName.indexOf("oracle"))
			dbType = ORACLE;
		else if (dbName.indexOf("db2") != -1)
			dbType = DB2;
		else if (dbName.indexOf("hsql") != -1)
			dbType = HSQL;
		else if (dbName.indexOf("mysql") != -1)
			dbType = MYSQL;
		else if (dbName.indexOf("oscar") != -1)
			dbType = OSCAR;
		return dbType;
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public String[] getTables() throws SQLException {
		ResultSet rsTables = null;
		try {
			int dbType = getDBType();
			if (alTables == null) {
				alTables = new ArrayList();
				if (dbmd == null)
					setDBMD();
				// HSQL is named only in this method. Elsewhere it falls into the final branch,
				// which passes the same null arguments.
				if (dbType == SQLSEVER || dbType == OSCAR || dbType == HSQL)
					rsTables = dbmd.getTables(null, null, null,
							new String[] { "TABLE" });
				else if (dbType == ORACLE || dbType == DB2)
					rsTables = dbmd.getTables(null, dbmd.getUserName()
							.toUpperCase(), null, new String[] { "TABLE" });
				else {
					rsTables = dbmd.getTables(null, null, null,
							new String[] { "TABLE" });
				}

				while (rsTables.next()) {
					// Names are stored lower-cased, so lookups against this list must use lower
					// case.
					String tableName = rsTables.getString("TABLE_NAME")
							.toLowerCase();

					alTables.add(tableName);
				}
			}
			// An empty list returns a zero-length array, and the finally block still closes the
			// result set.
			if (alTables.size() == 0) {
				return new String[0];
			}
		} catch (SQLException e) {
			Logger.error("获取数据库的所有表时发生异常", e);
			alTables = null;
			throw e;
		} finally {
			// 表列表已缓存时不会打开结果集
			if (rsTables != null)
				rsTables.close();
		}

		// Because the list has at least one entry here, toArray returns an array of exactly its
		// size. Example: one name fills the supplied array, and three names get a new array of
		// length 3.
		return alTables.toArray(new String[1]);
	}

	public String[] getColumns(String table) throws SQLException {
		ResultSet rsColumns = null;
		ArrayList alColumns = new ArrayList();
		try {
			int dbType = getDBType();
			if (dbmd == null)
				setDBMD();
			// The table name is upper-cased before lookup and "%" asks for every column. Column
			// names come back as stored, not lower-cased as in getPks.
			if (dbType == SQLSEVER || dbType == OSCAR)
				rsColumns = dbmd.getColumns(null, null, table.toUpperCase(),
						"%");
			else if (dbType == ORACLE || dbType == DB2)
				rsColumns = dbmd.getColumns(null, dbmd.getUserName()
						.toUpperCase(), table.toUpperCase(), "%");
			else
				rsColumns = dbmd.getColumns(null, null, table.toUpperCase(),
						"%");

			while (rsColumns.next()) {
				alColumns.add(rsColumns.getString("COLUMN_NAME"));
			}

			if (alColumns.size() == 0)
				return new String[0];
		} catch (Exception e) {
			Logger.error("在后台获取表:" + table + "的列名时出错", e);
			throw e;
		} finally {
			if (rsColumns != null)
				rsColumns.close();
		}

		return (String[]) alColumns.toArray(new String[1]);
	}

	public String[] getPks(String tableName) throws SQLException {
		ResultSet rs = null;
		// A set drops duplicate key columns, and the result order is not fixed.
		Set result = new HashSet();
		try {
			if (dbmd == null) {
				setDBMD();
			}
			int dbType = this.getDBType();
			if (dbType == SQLSEVER || dbType == OSCAR) {
				rs = dbmd.getPrimaryKeys(null, null, tableName.toUpperCase());
			} else if (dbType == ORACLE || dbType == DB2) {
				rs = dbmd.getPrimaryKeys(null, dbmd.getUserName().toUpperCase(),
						tableName.toUpperCase());
			} else {
				rs = dbmd.getPrimaryKeys(null, null, tableName.toUpperCase());
			}
			while (rs.next()) {
				result.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				Logger.error("发生异常", ex);
			}
		}
		return (String[]) result.toArray(new String[0]);

	}

	/**
	 * The list is loaded only on the first call for this instance. Later calls reuse it, so tables
	 * created since then are not seen.
	 */
	public boolean isTableExist(String table) throws Exception {

		if (this.alTables == null) {
			getTables();
		}
		if (alTables.contains(table))
			return true;
		return false;
	}

	/**
	 * For each cache table, fdMapping may name another table whose structure is copied; unmapped
	 * tables copy themselves. The connection is replaced, but cached metadata is kept.
	 */
	public Map<String, String> generateTablesDll(Connection con,
			Map fdMapping, Map tableName_columns) throws SQLException {
		Map<String, String> name_ddl_map = new HashMap<String, String>();
		setConnection(con);
		for (Iterator it = tableName_columns.keySet().iterator(); it.hasNext();) {
			String tableName = (String) it.next();
			String dataTable = tableName;
			if (fdMapping.containsKey(tableName)) {
				dataTable = (String) fdMapping.get(tableName);
			}
			String sql = getDDL(tableName, dataTable, (List) tableName_columns.get(tableName));
			name_ddl_map.put(tableName, sql);

		}
		return name_ddl_map;
	}

	/**
	 * A null type throws NullPointerException.
	 */
	public static boolean isBigObjType(String columnType) {
		for (String s : BIG_OBJ_TYPE) {
			if (columnType.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	public String getDDL(String tableName, List columns) throws SQLException {
		return getDDL(tableName, tableName, columns);
	}

	/**
	 * Creates tableName with the columns and primary key of dataTable.
	 */
	public String getDDL(String tableName, String dataTable, List columns) throws SQLException {
		// The filter applies only when the list names real columns. An empty list, or a list
		// holding only the ts marker or only the datatype marker, keeps all columns. Example:
		// [LFU_CACHE_TABLE_TS] copies every column and then appends the ts column.
		columns = handleColumns(columns);
		boolean needFiltColumn = false;
		if (columns != null && columns.size() > 0) {
			if (columns.size() == 1
					&& columns.get(0).equals(TableInfo.LFU_CACHE_TABLE_TS)) {
				needFiltColumn = false;
			} else if (columns.size() == 1 && columns.get(0).equals(TableInfo.FD_CACHE_TABLE_DATATYPE)) {
				needFiltColumn = false;
			} else {
				needFiltColumn = true;
			}
		}
		int dbType = this.getDBType();

		StringBuffer result = new StringBuffer();
		StringBuffer indexBuffer = new StringBuffer("");

		result.append("\nCREATE  TABLE " + tableName + " (\n");
		ResultSet tableMetaData = null;
		if (dbmd == null) {
			setDBMD();
		}
		if (dbType == SQLSEVER || dbType == OSCAR) {
			tableMetaData = dbmd.getColumns(null, null, dataTable
					.toUpperCase(), "%");
		} else if (dbType == ORACLE || dbType == DB2) {
			tableMetaData = dbmd.getColumns(null, dbmd.getUserName()
					.toUpperCase(), dataTable.toUpperCase(), "%");
		} else {
			tableMetaData = dbmd.getColumns(null, null, dataTable
					.toUpperCase(), "%");
		}
		boolean firstLine = true;
		while (tableMetaData.next()) {
			String columnName = tableMetaData.getString("COLUMN_NAME");

			// The metadata name is lower-cased to match the list, which handleColumns has already
			// lower-cased.
			if (needFiltColumn
					&& !columns.contains(columnName.toLowerCase()))
				continue;

			String columnType = tableMetaData.getString("TYPE_NAME");
			int columnSize = tableMetaData.getInt("COLUMN_SIZE");
			int precise = tableMetaData.getInt("DECIMAL_DIGITS");

			// Big-object columns are dropped even when explicitly requested.
			if (isBigObjType(columnType)) {
				continue;
			}

			// A separator is written only before the second and later copied columns.
			if (firstLine) {
				firstLine = false;
			} else {
				result.append(",\n");
			}
			result.append("    " + columnName + " "
					+ convertType(columnType, columnSize, precise) + " ");
		}
		// Marker columns are appended after the copied ones, using definitions from TableInfo.
		if (columns.contains(TableInfo.LFU_CACHE_TABLE_TS)) {
			result.append(",\n");
			result.append("    " + TableInfo.LFU_CACHE_TABLE_TS + " " + TableInfo.LFU_CACHE_TABLE_TS_DEFINE + " ");
		}
		if (columns.contains(TableInfo.FD_CACHE_TABLE_DATATYPE)) {
			result.append(",\n");
			result.append(TableInfo.FD_CACHE_TABLE_DATATYPE_DEFINE);
		}
		tableMetaData.close();
		// 开始处理主键
		ResultSet primaryKeys = null;
		if (dbType == SQLSEVER || dbType == OSCAR) {
			primaryKeys = this.dbmd.getPrimaryKeys(null, null, dataTable
					.toUpperCase());
		} else if (dbType == ORACLE || dbType == DB2) {
			primaryKeys = this.dbmd.getPrimaryKeys(null, dbmd.getUserName()
					.toUpperCase(), dataTable.toUpperCase());
		} else {
			primaryKeys = this.dbmd.getPrimaryKeys(null, null, dataTable
					.toUpperCase());
		}
		// 主键名
		String primaryKeyName = null;
		StringBuffer primaryKeyColumns = new StringBuffer();
		// Key rows are grouped by PK_NAME. When the name changes, the finished group is written as
		// a PRIMARY KEY clause plus an index statement. The last group is written after the loop,
		// without an index. Example: rows (a, PK1) and (b, PK1) give " PRIMARY KEY  (a, b)".
		while (primaryKeys.next()) {
			// 取出主键
			String colName = primaryKeys.getString("COLUMN_NAME");

			// 取出主键名
			String thisKeyName = primaryKeys.getString("PK_NAME");

			// 构造主键语句
			if (((thisKeyName != null) && (primaryKeyName == null))
					|| ((thisKeyName == null) && (primaryKeyName != null))
					|| ((thisKeyName != null) && !thisKeyName
							.equals(primaryKeyName))
					|| ((primaryKeyName != null) && !primaryKeyName
							.equals(thisKeyName))) {
				if (primaryKeyColumns.length() > 0) {
					result.append(",\n" + "PRIMARY KEY ");
					result.append("(" + primaryKeyColumns.toString() + ")");
					// The index name and column list are built verbatim from the table name and
					// the joined key columns.
					indexBuffer.append("\nCREATE INDEX i_" + tableName + "_"
							+ primaryKeyColumns + " ON " + tableName + " ( "
							+ primaryKeyColumns + " ASC ); \n");
				}
				primaryKeyColumns = new StringBuffer();
				primaryKeyName = thisKeyName;
			}
			if (primaryKeyColumns.length() > 0) {
				primaryKeyColumns.append(", ");
			}
			primaryKeyColumns.append(colName);
		}
		primaryKeys.close();
		if (primaryKeyColumns.length() > 0) {
			result.append(",\n" + " PRIMARY KEY ");
			result.append(" (" + primaryKeyColumns.toString() + ")");
		}
		// The index statements follow the table's closing parenthesis and semicolon in the same
		// string.
		result.append("\n);");
		result.append(indexBuffer);
		return result.toString();
	}

	/**
	 * 查询表的列
	 * 
	 * @param con
	 * @param tableNames
	 * @return
	 */
	public Map<String, List<Column>> getTableColumns(Connection con,
			List<String> tableNames) {
		// Any failure wraps the whole call in a DBCacheException, and results for tables already
		// read are discarded. Map keys are the table names exactly as passed.
		Map<String, List<Column>> result = new HashMap<String, List<Column>>();
		setConnection(con);
		try {
			for (String tableName : tableNames) {
				ResultSet tableMetaData = null;
				int dbType = this.getDBType();
				List<Column> columns = new ArrayList();
				if (dbmd == null) {
					setDBMD();
				}
				if (dbType == SQLSEVER || dbType == OSCAR) {
					tableMetaData = dbmd.getColumns(null, null, tableName
							.toUpperCase(), "%");
				} else if (dbType == ORACLE || dbType == DB2) {
					tableMetaData = dbmd.getColumns(null, dbmd.getUserName()
							.toUpperCase(), tableName.toUpperCase(), "%");
				} else {
					tableMetaData = dbmd.getColumns(null, null, tableName
							.toUpperCase(), "%");
				}

				while (tableMetaData.next()) {
					String columnName = tableMetaData.getString("COLUMN_NAME");
					String columnType = tableMetaData.getString("TYPE_NAME");
					Column column = new Column();
					column.writeName(columnName);
					column.writeSystem(false);
					column.setTableName(tableName);
					// Big-object columns are still listed, but flagged so they are not cached.
					column.setShouldNotCache(isBigObjType(columnType));
					column.setNeedCache(true);
					columns.add(column);
				}
				tableMetaData.close();
				result.put(tableName, columns);
			}
		} catch (Exception e) {
			throw new DBCacheException(e);
		}
		return result;
	}

	/**
	 * Returns an empty list, meaning all columns, for null input.
	 */
	private static List<String> handleColumns(List list) {
		// Only the text after the first dot is kept, then it is lower-cased. Example: "t.PK_X"
		// becomes "pk_x".
		if (list == null)
			return new ArrayList();
		List result = new ArrayList();
		String column = null;
		for (int i = 0; i < list.size(); i++) {
			column = (String) list.get(i);
			if (column.indexOf(".") > -1) {
				column = column.substring(column.indexOf(".") + 1, column
						.length());
			}
			result.add(column.toLowerCase());
		}
		return result;
	}

	/**
	 * Branches are tested in order and the first match wins. Examples: NUMBER of size 22 gives
	 * SMALLINT; NUMBER of size 15 with 2 digits gives "DECIMAL (15,2)"; VARCHAR2 of size 20 gives
	 * "VARCHAR (20)"; an unlisted type such as CHAR of size 20 gives "CHAR (20)".
	 */
	private String convertType(String columnType, int columnSize, int precise) {
		if (columnType.equalsIgnoreCase("number") && columnSize == 22) {
			return "SMALLINT";
		} else if (columnType.equalsIgnoreCase("number") && columnSize == 38) {
			return "INT";
		} else if (columnType.equalsIgnoreCase("number") && columnSize == 10) {
			return "SMALLINT";
		} else if (columnType.equalsIgnoreCase("INTEGER")) {
			return "INTEGER";
		} else if (columnType.equalsIgnoreCase("int")) {
			return "INT";
		} else if (columnType.equalsIgnoreCase("smallint")) {
			return "SMALLINT";
		} else if (columnType.equalsIgnoreCase("smallint")) {
			return columnType;
		} else if (columnType.equalsIgnoreCase("varchar2")) {
			return "VARCHAR (" + columnSize + ")";
		} else if (columnType.equalsIgnoreCase("number")) {
			return "DECIMAL (" + columnSize + "," + precise + ")";
		} else if (columnType.equalsIgnoreCase("decimal")) {
			return "DECIMAL (" + columnSize + "," + precise + ")";
		} else {
			return columnType + " (" + columnSize + ")";
		}
	}

	private void setDBMD() throws SQLException {
		this.dbmd = conn.getMetaData();
	}

	/**
	 * Maps each name to its lower-cased key columns. This instance's cached metadata is reused if
	 * it was already fetched from an earlier connection.
	 */
	public Map<String, String[]> getPKS(Connection conn, Set<String> tableNames)
			throws SQLException {
		Map<String, String[]> result = new HashMap<String, String[]>();
		this.setConnection(conn);
		for (String tableName : tableNames) {
			result.put(tableName, getPks(tableName));
		}
		return result;
	}

}
