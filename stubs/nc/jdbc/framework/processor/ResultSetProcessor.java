/*
 * Stand-in for the host platform's JDBC layer (nc.jdbc.framework), which no registry serves:
 * turns a result set into whatever object the caller wants.
 */
package nc.jdbc.framework.processor;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetProcessor extends Serializable {

	Object handleResultSet(ResultSet rs) throws SQLException;
}
