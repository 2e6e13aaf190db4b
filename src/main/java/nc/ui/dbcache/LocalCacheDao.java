/*
 * Opens the client's embedded HSQLDB file database. It records, in dbcache_transfer, the server
 * version text at which each cache table was loaded. Table names are lower-cased on every read and
 * write of that table, so callers may pass names in any case. Besides this bookkeeping, it drops
 * one or all tables and shuts the database down.
 */
package nc.ui.dbcache;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Vector;

import nc.bs.dbcache.AbstractDao;
import nc.bs.dbcache.DatabaseDescripter;
import nc.bs.dbcache.exception.DBCacheException;
import nc.jdbc.framework.SQLParameter;

/**
 * 客户端本地缓存库：nc.dbcache.dir目录（默认为用户目录下的NCCACHE）中名为dbcache的HSQLDB文件库。
 * 表dbcache_transfer记录每个已缓存表加载时的服务器版本。
 */
public class LocalCacheDao extends AbstractDao {

	/**
	 * Built once; every getConnection call opens a new connection to it with the fixed SA account.
	 */
	private final String url;

	public LocalCacheDao() {
		// For example, with no property set and a home directory of /home/u, the database files
		// live under /home/u/NCCACHE with the base name dbcache.
		String dir = System.getProperty("nc.dbcache.dir", new File(System.getProperty("user.home"), "NCCACHE").getPath());
		url = "jdbc:hsqldb:file:" + new File(dir, "dbcache").getPath();
	}

	@Override
	public Connection getConnection() {
		try {
			return DriverManager.getConnection(url, "SA", "");
		} catch (Exception e) {
			throw new DBCacheException("打开本地缓存库时出现异常！", e);
		}
	}

	/**
	 * 表加载时的服务器版本，未加载时为null
	 */
	public String getTransferVersion(String tableName) {
		createTransferTable();
		Vector rows = (Vector) runQuery("select versionno from dbcache_transfer where tablename = ?",
				tableParameter(tableName), VECTOR_PROCESSOR);
		// Reads only the first row; the primary key on tablename allows at most one.
		return rows.isEmpty() ? null : (String) ((Vector) rows.get(0)).get(0);
	}

	public void setTransferVersion(String tableName, String version) {
		// Deletes before inserting because tablename is the primary key, and a second insert for
		// the same name would be rejected.
		removeTransfer(tableName);
		SQLParameter sp = tableParameter(tableName);
		sp.addParam(version);
		runSql("insert into dbcache_transfer (tablename, versionno) values (?, ?)", sp);
	}

	public void removeTransfer(String tableName) {
		createTransferTable();
		runSql("delete from dbcache_transfer where tablename = ?", tableParameter(tableName));
	}

	/**
	 * 已加载的表
	 */
	public List<String> getTransferTables() {
		createTransferTable();
		return getFirstColumn((List<List<?>>) runQuery("select tablename from dbcache_transfer", VECTOR_PROCESSOR));
	}

	/**
	 * 删除本地库中的全部表，包括传输记录
	 */
	public void dropAllTables() {
		// Reads the table list on its own connection and closes it before any drop; an error while
		// closing is ignored.
		Connection con = getConnection();
		String[] tables;
		try {
			DatabaseDescripter descripter = new DatabaseDescripter();
			descripter.setConnection(con);
			tables = descripter.getTables();
		} catch (Exception e) {
			throw new DBCacheException("读取本地缓存表时出现异常！", e);
		} finally {
			try {
				con.close();
			} catch (Exception e) {
			}
		}
		for (String table : tables) {
			dropTable(table);
		}
	}

	public void dropTable(String tableName) {
		// "if exists" lets dropping a table that does not exist pass without error.
		runSql("drop table " + tableName + " if exists");
	}

	/**
	 * 关闭本地库
	 */
	public void shutdown() {
		// HSQLDB's shutdown statement closes the file database.
		runSql("shutdown");
	}

	private void createTransferTable() {
		createTableIfMissing("dbcache_transfer",
				"create table dbcache_transfer (tablename varchar(100) primary key, versionno varchar(50))");
	}

	private SQLParameter tableParameter(String tableName) {
		SQLParameter sp = new SQLParameter();
		sp.addParam(tableName.toLowerCase());
		return sp;
	}
}
