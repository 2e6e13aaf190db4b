/*
 * Base for data-access helpers that run SQL against whatever connection a subclass returns from
 * getConnection. Each runner opens its own JdbcSession on a fresh getConnection() result and
 * closes it in finally. Failures from those runners surface as DBCacheException. Key lookups build
 * on the raw runners: getColumnsValues adds a key-equality criterion to a QueryClause for the
 * length of one call, runs the query once per key set keeping only the first row, then removes the
 * criterion. The single-key, first-column and map-returning lookups all reduce to it. Table
 * existence and column listing are delegated to DatabaseDescripter.
 */
package nc.bs.dbcache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import nc.bs.dbcache.exception.DBCacheException;
import nc.bs.logging.Logger;
import nc.jdbc.framework.JdbcSession;
import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;
import nc.ui.dbcache.config.Column;
import nc.vo.dbcache.query.Criteria;
import nc.vo.dbcache.query.QueryClause;
import nc.vo.dbcache.query.StringCriteria;

public abstract class AbstractDao {

	/**
	 * 结果集的每一行作为一个Vector，全部行放在一个Vector中
	 */
	public static final ResultSetProcessor VECTOR_PROCESSOR = rs -> {
		// Each row becomes a Vector of column values in result-set order. An empty result gives an
		// empty outer Vector, not null.
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		// JDBC columns are numbered from 1, hence the 1..count loop.
		int count = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			Vector<Object> row = new Vector<Object>();
			for (int i = 1; i <= count; i++)
				row.add(rs.getObject(i));
			rows.add(row);
		}
		return rows;
	};

	/**
	 * 结果集第一行的各列值，没有行时为null
	 */
	private static final ResultSetProcessor FIRST_ROW_PROCESSOR = rs -> {
		// At most one row is read. When a key matches several rows, the first row the driver
		// returns wins and the rest are ignored.
		if (!rs.next())
			return null;
		// The array is 0-based while JDBC columns are 1-based, so array slot i holds column i+1.
		Object[] row = new Object[rs.getMetaData().getColumnCount()];
		for (int i = 0; i < row.length; i++)
			row[i] = rs.getObject(i + 1);
		return row;
	};

	/**
	 * 获得数据库连接
	 * 
	 * @return
	 */
	public abstract Connection getConnection();

	/**
	 * 运行一个查询Query
	 * 
	 * @param clause
	 * @param processor
	 * @return
	 */
	public Object runQuery(QueryClause clause, ResultSetProcessor processor) {
		return runQuery(clause.getSQL(), processor);
	}

	/**
	 * 运行一个查询Query
	 * 
	 * @param clause
	 * @param parameter
	 * @param processor
	 * @return
	 */
	public Object runQuery(QueryClause clause, SQLParameter parameter,
			ResultSetProcessor processor) {
		return runQuery(clause.getSQL(), parameter, processor);
	}

	/**
	 * 运行一个查询Query
	 * 
	 * @param sql
	 * @param processor
	 * @return
	 */
	public Object runQuery(String sql, ResultSetProcessor processor) {
		JdbcSession session = null;
		try {
			// A new connection and session are used for every query, and closeAll runs in finally
			// even when the query throws.
			session = new JdbcSession(getConnection());
			session.setMaxRows(-1);
			return session.executeQuery(sql, processor);
		} catch (Exception e) {
			throw new DBCacheException("执行查询时出现异常！", e);
		} finally {
			if (session != null)
				session.closeAll();
		}
	}

	/**
	 * 运行一个查询Query
	 * 
	 * @param sql
	 * @param parameter
	 * @param processor
	 * @return
	 */
	public Object runQuery(String sql, SQLParameter parameter,
			ResultSetProcessor processor) {
		JdbcSession session = null;
		try {
			session = new JdbcSession(getConnection());
			session.setMaxRows(-1);
			return session.executeQuery(sql, parameter, processor);
		} catch (Exception e) {
			throw new DBCacheException("执行查询时出现异常！", e);
		} finally {
			if (session != null)
				session.closeAll();
		}
	}

	/**
	 * 批量执行SQl语句
	 * 
	 * @param sql
	 * @param params
	 */
	public int runBatch(String sql, List<SQLParameter> params) {
		int result = 0;

		JdbcSession session = null;
		try {
			session = new JdbcSession(getConnection());
			// All parameter sets are queued on one session and sent with a single executeBatch. A
			// null list fails inside the try and is therefore wrapped as a DBCacheException.
			for (Iterator it = params.iterator(); it.hasNext();) {
				SQLParameter param = (SQLParameter) it.next();
				session.addBatch(sql, param);
			}

			result = session.executeBatch();

		} catch (Exception e) {
			throw new DBCacheException("执行批量操作时出现异常！", e);
		} finally {
			if (session != null)
				session.closeAll();
		}
		return result;
	}

	/**
	 * 批量执行SQL语句，如果出现异常成，改为逐个执行。
	 * 
	 * @param sql
	 * @param params
	 */
	public void runBatchWhenNoError(String sql, List<SQLParameter> params) {
		// If the batch fails, each parameter set is run on its own and single failures are only
		// debug-logged. The fallback never throws. Example: three sets, the batch fails, and set
		// two fails alone, so sets one and three run and the caller sees no error.
		try {
			runBatch(sql, params);
		} catch (Exception e) {
			Logger.error("前台批量执行SQL错误 sql:" + sql + " ,将逐条执行", e);
			for (SQLParameter param : params) {
				try {
					runSql(sql, param);
				} catch (Exception e1) {
					Logger.debug("执行SQL错误错误。" + e1.getMessage());
				}
			}
		}
	}

	/**
	 * 运行Sql语句，不是Query语句。
	 * 
	 * @param sql
	 * @return
	 */
	public int runSql(String sql) {
		int result = 0;
		JdbcSession session = null;
		try {
			session = new JdbcSession(getConnection());
			Logger.debug("执行SQL:" + sql);
			result = session.executeUpdate(sql);
		} catch (Exception e) {
			throw new DBCacheException("执行SQL时出现异常！", e);
		} finally {
			if (session != null)
				session.closeAll();
		}
		return result;
	}

	/**
	 * 运行Sql语句，不是Query语句。
	 * 
	 * @param sql
	 * @param param
	 */
	public int runSql(String sql, SQLParameter param) {
		int result = 0;
		JdbcSession session = null;
		try {
			session = new JdbcSession(getConnection());
			result = session.executeUpdate(sql, param);

		} catch (Exception e) {
			throw new DBCacheException("执行SQL时出现异常！", e);
		} finally {
			if (session != null)
				session.closeAll();
		}

		return result;
	}

	/**
	 * 查询表是否存在。
	 * 
	 * @param tableName
	 * @return
	 */
	public boolean existTable(String tableName) {
		// A new DatabaseDescripter is used on every call, so its table-list cache is rebuilt each
		// time. Stored names are lower-cased, so callers must pass the lower-case table name to
		// get a match.
		boolean result = false;
		Connection con = null;
		try {
			con = getConnection();
			DatabaseDescripter desc = new DatabaseDescripter();
			desc.setConnection(con);
			result = desc.isTableExist(tableName);
		} catch (Exception e) {
			Logger.error("判断表:" + tableName + "是否存在时发生异常！", e);
			throw new DBCacheException("判断数据库中是否存在表:" + tableName + "时出现异常！", e);

		} finally {
			if (con != null) {
				try {
					// No JdbcSession is used here, so the connection is closed directly. A failure
					// while closing replaces the result with an exception.
					con.close();
				} catch (SQLException e) {
					throw new DBCacheException("关闭数据库连接时出现异常！", e);
				}
			}
		}
		return result;
	}

	/**
	 * 表不存在时用给出的DDL建表
	 * 
	 * @param tableName
	 * @param ddl
	 */
	public void createTableIfMissing(String tableName, String ddl) {
		// An existing table leaves the ddl unused. A missing one is created through runSql, so DDL
		// errors surface as DBCacheException.
		if (!existTable(tableName)) {
			runSql(ddl);
		}
	}

	/**
	 * 查出表的所有列名
	 * 
	 * @param tableNames
	 * @return
	 */
	public Map<String, List<Column>> getTableColumns(List<String> tableNames) {
		// Null or empty input returns null, not an empty map.
		if (tableNames == null || tableNames.size() < 1)
			return null;
		Map<String, List<Column>> result = null;
		Connection con = null;
		try {
			con = getConnection();
			DatabaseDescripter des = new DatabaseDescripter();
			// There is no catch here; DatabaseDescripter.getTableColumns wraps its own failures.
			result = des.getTableColumns(con, tableNames);
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
					throw new DBCacheException("关闭数据库连接时出现异常！", e);
				}
			}
		}
		return result;
	}

	/**
	 * 执行一个复杂的update语句，以分号分隔
	 * 
	 * @param expression
	 *            表达式
	 */
	public int runComplexSql(String expression) {
		JdbcSession session = null;
		int result = 0;
		try {
			session = new JdbcSession(getConnection());
			session.setMaxRows(-1);
			// The expression is split at every ';', so statements must not carry semicolons inside
			// literals. Example: "a; ;b" runs a and b, and the blank middle token counts as 0.
			StringTokenizer token = new StringTokenizer(expression, ";");
			while (token.hasMoreTokens()) {
				String sql = token.nextToken();
				int tmpResult = 0;
				if (!sql.trim().equals("")) {
					Logger.debug("执行SQL:" + sql);
					tmpResult = session.executeUpdate(sql);
				}
				// A -1 update count is treated as failure. The throw is inside the try, so it is
				// caught again and rethrown with the generic ComplexUpdate message and the
				// original exception as its cause.
				if (tmpResult == -1) {
					throw new DBCacheException(sql + "执行出错");
				}
				// The result is the sum of the update counts of all executed statements.
				result += tmpResult;

			}
		} catch (Exception e) {
			Logger.error("执行ComplexUpdate时出现异常！", e);
			throw new DBCacheException("执行ComplexUpdate时出现异常！", e);
		} finally {
			if (session != null)
				session.closeAll();
		}
		return result;
	}

	/**
	 * 按主键查找：每个键值对应查询的第一列，找不到时为null
	 * 
	 * @param queryClause
	 *            getTablePK()为主键列
	 * @param values
	 */
	public Object[] findColumnValues(QueryClause queryClause, Object[] values) {
		// The result is aligned by index with values, and a key with no row gives null in its
		// slot.
		return firstColumn(getColumnsValue(queryClause, values));
	}

	/**
	 * 按组合主键查找：每组键值对应查询的第一列，找不到时为null
	 */
	public Object[] findColumnsValues(QueryClause queryClause, Object[][] values) {
		return firstColumn(getColumnsValues(queryClause, values));
	}

	/**
	 * 按主键查找：每个键值对应查询的全部列，找不到时为null
	 */
	public Object[][] getColumnsValue(QueryClause queryClause, Object[] pks) {
		// Each key is wrapped in a one-element array so the single-key case reuses the
		// composite-key lookup.
		Object[][] keys = new Object[pks.length][];
		for (int i = 0; i < pks.length; i++) {
			keys[i] = new Object[] { pks[i] };
		}
		return getColumnsValues(queryClause, keys);
	}

	/**
	 * 按组合主键查找：getTablePK()为逗号分隔的主键列，每组键值对应查询的全部列，找不到时为null
	 */
	public Object[][] getColumnsValues(QueryClause queryClause, Object[][] vPks) {
		// Unqualified key columns get the base table alias. Example: getTablePK() "pk_a, t2.pk_b"
		// with alias "t" gives "t.pk_a = ? and t2.pk_b = ?".
		String[] pkColumns = queryClause.getTablePK().split(",");
		StringBuffer where = new StringBuffer();
		for (int i = 0; i < pkColumns.length; i++) {
			String column = pkColumns[i].trim();
			if (column.indexOf('.') < 0) {
				column = queryClause.getBaseTable().getAlias() + "." + column;
			}
			where.append(i == 0 ? "" : " and ").append(column).append(" = ?");
		}
		// 条件只在本次查询期间加入查询对象
		Criteria criteria = new StringCriteria(where.toString());
		// The criterion is added before getSQL and removed in finally, so the clause is returned
		// as it came even if a query throws. The SQL is built once and reused for every key set.
		queryClause.addCriteria(criteria);
		try {
			String sql = queryClause.getSQL();
			Object[][] result = new Object[vPks.length][];
			for (int i = 0; i < vPks.length; i++) {
				SQLParameter sp = new SQLParameter();
				// Values are bound in key-column order, so each key set must have as many values
				// as there are key columns. The placeholder string returned by addParams is not
				// needed here.
				addParams(sp, Arrays.asList(vPks[i]));
				// Each key set costs one query, and a set with no matching row stores null.
				result[i] = (Object[]) runQuery(sql, sp, FIRST_ROW_PROCESSOR);
			}
			return result;
		} finally {
			queryClause.removeCriteria(criteria);
		}
	}

	/**
	 * 批量查询：每个键值对应查询的全部列，找不到的键值不在结果中
	 */
	public Map<String, Object[]> runBatchQuery(QueryClause queryClause, String[] matcher) {
		// Keys with no row are left out of the map, and duplicate entries in matcher collapse into
		// one map entry.
		Object[][] rows = getColumnsValue(queryClause, matcher);
		Map<String, Object[]> result = new HashMap<String, Object[]>();
		for (int i = 0; i < matcher.length; i++) {
			if (rows[i] != null) {
				result.put(matcher[i], rows[i]);
			}
		}
		return result;
	}

	/**
	 * 把values逐个加入sp，返回同样个数的"?, ?"占位符
	 */
	public static String addParams(SQLParameter sp, Collection<?> values) {
		// Example: values [a, b, c] yields "?, ?, ?" with three parameters added in order. An
		// empty collection yields "" and adds nothing.
		StringBuffer marks = new StringBuffer();
		for (Object value : values) {
			marks.append(marks.length() == 0 ? "?" : ", ?");
			sp.addParam(value);
		}
		return marks.toString();
	}

	/**
	 * 各行第一列的文本，null仍为null
	 */
	public static List<String> getFirstColumn(List<? extends List<?>> rows) {
		List<String> result = new ArrayList<String>();
		for (List<?> row : rows) {
			// The value is converted with toString and null stays null. An empty row throws,
			// because get(0) is called.
			result.add(row.get(0) == null ? null : row.get(0).toString());
		}
		return result;
	}

	private static Object[] firstColumn(Object[][] rows) {
		Object[] result = new Object[rows.length];
		for (int i = 0; i < rows.length; i++) {
			// A null row, meaning no match, stays null in the result.
			result[i] = rows[i] == null ? null : rows[i][0];
		}
		return result;
	}
}
