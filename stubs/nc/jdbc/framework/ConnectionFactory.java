/*
 * Stand-in for the host platform's server database (nc.jdbc.framework.ConnectionFactory). In
 * production that is Oracle, SQL Server or DB2, which DatabaseDescripter's metadata branches are
 * written for and which can't be had here: an in-memory HSQLDB (URL in system property
 * nc.datasource.url, default jdbc:hsqldb:mem:ncserver, user SA) whose DatabaseMetaData reports the
 * product name "Microsoft SQL Server"; everything else is passed through.
 */
package nc.jdbc.framework;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionFactory {

	public static Connection getConnection() throws SQLException {
		String url = System.getProperty("nc.datasource.url", "jdbc:hsqldb:mem:ncserver");
		Connection connection = DriverManager.getConnection(url, "SA", "");
		return (Connection) wrap(connection, Connection.class);
	}

	private static Object wrap(Object target, Class<?> type) {
		InvocationHandler handler = (proxy, method, args) -> {
			if (method.getName().equals("getDatabaseProductName"))
				return "Microsoft SQL Server";
			try {
				Object result = method.invoke(target, args);
				return method.getName().equals("getMetaData") && type == Connection.class ? wrap(result,
						DatabaseMetaData.class) : result;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		return Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
