/*
 * Runs the SQL text of a QueryClause on a connection supplied by the subclass and returns whatever
 * the ResultSetProcessor builds from the result set. Each call opens a new JdbcSession on a fresh
 * getConnection() result and closes it in finally, whether the query succeeds or fails. Any
 * failure is rethrown as SQLException.
 */
package nc.vo.dbcache.query;

import java.sql.Connection;
import java.sql.SQLException;

import nc.jdbc.framework.JdbcSession;
import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;

public abstract class AbstractCacheQuery implements ICacheQuery {

	@Override
	public Object runQuery(QueryClause clause, ResultSetProcessor processor) throws SQLException {
		return runQuery(clause.getSQL(), processor);
	}

	@Override
	public Object runQuery(QueryClause clause, SQLParameter parameter, ResultSetProcessor processor) throws SQLException {
		return runQuery(clause.getSQL(), parameter, processor);
	}

	protected Object runQuery(String sql, ResultSetProcessor processor) throws SQLException {
		JdbcSession session = null;
		try {
			session = new JdbcSession(getConnection());
			session.setMaxRows(-1);
			return session.executeQuery(sql, processor);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e.toString());
		} finally {
			// session is still null if getConnection or the JdbcSession constructor throws, so
			// this check avoids calling closeAll on null.
			if (session != null) {
				session.closeAll();
			}
		}
	}

	protected Object runQuery(String sql, SQLParameter parameter, ResultSetProcessor processor) throws SQLException {
		JdbcSession session = null;
		try {
			session = new JdbcSession(getConnection());
			session.setMaxRows(-1);
			return session.executeQuery(sql, parameter, processor);
		} catch (Exception e) {
			// Unlike the overload without parameters, this one prints no stack trace before
			// wrapping.
			throw new SQLException(e.toString());
		} finally {
			if (session != null) {
				session.closeAll();
			}
		}
	}

	public abstract Connection getConnection() throws Exception;
}
