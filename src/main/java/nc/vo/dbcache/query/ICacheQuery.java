package nc.vo.dbcache.query;

import java.sql.SQLException;

import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;

public interface ICacheQuery {
	/**
	 * 运行查询，使用指定的ResultSetProcessor 来处理结果集
	 * 
	 * @param clause
	 *            sql and parameters
	 * 
	 * @return pojo instance
	 */
	Object runQuery(QueryClause clause, ResultSetProcessor processor) throws SQLException;

	/**
	 * Same as the overload above, but parameter values are supplied separately from the clause.
	 */
	Object runQuery(QueryClause clause, SQLParameter parameter, ResultSetProcessor processor) throws SQLException;
}
