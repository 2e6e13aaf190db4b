/*
 * Keeps one counter per resource id in the dbcache_version table. updateVersion raises it by one
 * and getVersion returns it as text. Both methods first call versionParameter, which creates the
 * table on first use.
 */
package nc.bs.dbcache;

import java.sql.Connection;
import java.sql.SQLException;

import nc.bs.dbcache.exception.DBCacheException;
import nc.bs.dbcache.intf.ICacheVersionBS;
import nc.jdbc.framework.ConnectionFactory;
import nc.jdbc.framework.SQLParameter;
import nc.jdbc.framework.processor.ResultSetProcessor;

/**
 * 缓存资源版本服务，版本号保存在服务器数据库的dbcache_version表中
 */
public class CacheVersionBSImpl extends AbstractDao implements ICacheVersionBS {

	/**
	 * Converts the first row's long to text, for example 7 becomes "7"; an empty result gives "0".
	 */
	private static final ResultSetProcessor VERSION_PROCESSOR = rs -> rs.next() ? String.valueOf(rs.getLong(1)) : "0";

	@Override
	public Connection getConnection() {
		try {
			return ConnectionFactory.getConnection();
		} catch (SQLException e) {
			throw new DBCacheException("获取数据库连接时出现异常！", e);
		}
	}

	@Override
	public void updateVersion(String resourceId) {
		SQLParameter sp = versionParameter(resourceId);
		// 没有版本记录时从1开始
		if (runSql("update dbcache_version set versionno = versionno + 1 where resourceid = ?", sp) == 0) {
			runSql("insert into dbcache_version (resourceid, versionno) values (?, 1)", sp);
		}
	}

	@Override
	public String getVersion(String resourceId) {
		return (String) runQuery("select versionno from dbcache_version where resourceid = ?",
				versionParameter(resourceId), VERSION_PROCESSOR);
	}

	/**
	 * The table check runs before every version access; the returned parameter holds only the
	 * resource id.
	 */
	private SQLParameter versionParameter(String resourceId) {
		createTableIfMissing("dbcache_version",
				"create table dbcache_version (resourceid varchar(100) primary key, versionno bigint)");
		SQLParameter sp = new SQLParameter();
		sp.addParam(resourceId);
		return sp;
	}
}
