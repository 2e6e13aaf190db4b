/*
 * Stand-in for the host platform's JDBC layer (nc.jdbc.framework), which no registry serves:
 * one connection, its statements and a batch, on plain JDBC with parameters bound by position.
 */
package nc.jdbc.framework;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nc.jdbc.framework.processor.ResultSetProcessor;

/**
 * Wraps one JDBC connection. Each query or update prepares a new statement and records it so
 * closeAll can close it. addBatch instead reuses one statement per distinct SQL text until
 * executeBatch runs every batch and forgets them.
 */
public class JdbcSession {

	private Connection connection;

	private int maxRows = 0;

	private List<Statement> statements = new ArrayList<Statement>();

	private Map<String, PreparedStatement> batch = new LinkedHashMap<String, PreparedStatement>();

	public JdbcSession(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Zero or less: no limit.
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public Object executeQuery(String sql, ResultSetProcessor processor) throws SQLException {
		return executeQuery(sql, null, processor);
	}

	public Object executeQuery(String sql, SQLParameter parameter, ResultSetProcessor processor) throws SQLException {
		PreparedStatement stmt = prepare(sql, parameter);
		if (maxRows > 0)
			stmt.setMaxRows(maxRows);
		ResultSet rs = stmt.executeQuery();
		try {
			return processor.handleResultSet(rs);
		} finally {
			rs.close();
		}
	}

	public int executeUpdate(String sql) throws SQLException {
		return executeUpdate(sql, null);
	}

	public int executeUpdate(String sql, SQLParameter parameter) throws SQLException {
		return prepare(sql, parameter).executeUpdate();
	}

	public void addBatch(String sql, SQLParameter parameter) throws SQLException {
		PreparedStatement stmt = batch.get(sql);
		if (stmt == null) {
			stmt = prepare(sql, null);
			batch.put(sql, stmt);
		}
		bind(stmt, parameter);
		stmt.addBatch();
	}

	/**
	 * Runs every statement's batch; the sum of the counts.
	 */
	public int executeBatch() throws SQLException {
		int result = 0;
		for (PreparedStatement stmt : batch.values()) {
			for (int count : stmt.executeBatch()) {
				if (count > 0)
					result += count;
			}
		}
		batch.clear();
		return result;
	}

	/**
	 * Closes the statements and the connection.
	 */
	public void closeAll() {
		for (Statement stmt : statements) {
			try {
				stmt.close();
			} catch (SQLException e) {
			}
		}
		statements.clear();
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
		}
	}

	private PreparedStatement prepare(String sql, SQLParameter parameter) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql);
		statements.add(stmt);
		bind(stmt, parameter);
		return stmt;
	}

	private void bind(PreparedStatement stmt, SQLParameter parameter) throws SQLException {
		if (parameter == null)
			return;
		for (int i = 0; i < parameter.getCountParams(); i++) {
			stmt.setObject(i + 1, parameter.get(i));
		}
	}
}
