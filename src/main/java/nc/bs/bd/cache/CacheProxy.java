/*
 * Turns data-change notices for a table into cache upkeep. Delete notices first remove the
 * affected keys, or the rows matched by a where clause, through the database cache service. Every
 * delete, insert and update notice then bumps the table's cache version. Inside a server the bump
 * is deferred: a component registers itself as a thread-scope post-process and calls the version
 * service only when postProcess runs. Outside a server the bump happens at once.
 */
package nc.bs.bd.cache;

import nc.bs.dbcache.exception.DBCacheException;
import nc.bs.dbcache.intf.ICacheVersionBS;
import nc.bs.dbcache.intf.IDBCacheBS;
import nc.bs.framework.common.NCLocator;
import nc.bs.framework.common.RuntimeEnv;
import nc.bs.framework.component.RemoteProcessComponent;
import nc.bs.framework.component.RemoteProcessComponetFactory;
import nc.jdbc.framework.SQLParameter;

public class CacheProxy {
	/**
	 * Only static entry points are offered, so no instance is ever created.
	 */
	private CacheProxy() {

	};

	/**
	 * 此类用于在事务提交后执行更新版本的工作
	 * 
	 */
	static class UpdateVersionPostTransactionProcess implements
			RemoteProcessComponent {
		/**
		 * Key under which this instance is registered with the post-process factory.
		 */
		private String name = null;

		private String resourceId = null;

		/**
		 * 更新指定资源的版本号
		 * 
		 * @param resourceId
		 */
		public static void updateVersion(String resourceId) {
			// On the server, constructing the object is enough, because the constructor registers
			// it and the update waits for postProcess. Off the server there is no such hook, so
			// the version is updated right away.
			if (RuntimeEnv.getInstance().isRunningInServer()) {
				new UpdateVersionPostTransactionProcess(resourceId);
			} else {
				doUpdate(resourceId);
			}
		}

		private UpdateVersionPostTransactionProcess(String resourceId) {
			this.resourceId = resourceId;
			// Appending the identity hash gives each pending update its own key, so two notices
			// for the same table in one thread register separately.
			this.name = "UpdateVersionPostTransactionProcess"
					+ System.identityHashCode(this);
			// Registration happens inside the constructor, so the object is handed out before
			// construction ends. Keep every field assignment above this call.
			getRemoteProcessComponetFactory().addThreadScopePostProcess(name,
					this);
		}

		/**
		 * An error notification leaves the version unchanged.
		 */
		@Override
		public void postErrorProcess(Throwable error) {
		}

		@Override
		public void postProcess() {
			doUpdate(resourceId);
		}

		/**
		 * Lower-casing makes "FOO" and "foo" share one version entry. A null name fails inside the
		 * try and surfaces wrapped as a DBCacheException, like any service failure.
		 */
		private static void doUpdate(String resource) {
			ICacheVersionBS cacheVersionBs = getCacheVersionBS();
			try {
				cacheVersionBs.updateVersion(resource.toLowerCase());
			} catch (Exception e) {
				throw new DBCacheException(e);
			}
		}

		@Override
		public void preProcess() {
		}

	}

	/**
	 * 记录删除事件
	 * 
	 * @param tableName
	 * @param pk
	 */
	public static void fireDataDeleted(String tableName, String pk) {
		// A null pk is ignored, and then the version is not bumped either.
		if (pk != null) {
			fireDataDeletedBatch(tableName, new String[] { pk });
		}
	}

	/**
	 * 记录删除事件
	 * 
	 * @param tableName
	 * @param pks
	 */
	public static void fireDataDeletedBatch(String tableName, String[] pks) {
		// A null array skips both the deletion and the version bump. An empty array is still
		// passed on and still bumps the version.
		if (pks != null) {
			((IDBCacheBS) NCLocator.getInstance().lookup(IDBCacheBS.class))
					.delPKs(tableName, pks);

			UpdateVersionPostTransactionProcess.updateVersion(tableName);
		}
	}

	/**
	 * 记录将要执行的删除SQL
	 * 
	 * @param tableName
	 * 
	 * @param pk_fieldname
	 *            主键字段名
	 * @param whereClause
	 *            SQL条件语句
	 */
	public static void fireDataDeletedByWhereClause(String tableName,
			String pk_fieldname, String whereClause) {
		// Unlike the pk variants there is no null check here; the arguments go to the cache
		// service exactly as given.
		IDBCacheBS dbcacheBS = (IDBCacheBS) NCLocator.getInstance().lookup(
				IDBCacheBS.class);
		dbcacheBS.delByWhereClause(tableName, pk_fieldname, whereClause);

		UpdateVersionPostTransactionProcess.updateVersion(tableName);
	}

	/**
	 * 记录将要执行的删除SQL
	 * 
	 * @param tableName
	 * 
	 * @param pk_fieldname
	 *            主键字段名
	 * @param whereClause
	 *            SQL条件语句
	 * @param parms
	 *            SQL语句的条件值
	 */
	public static void fireDataDeletedByWhereClause(String tableName,
			String pk_fieldname, String whereClause, SQLParameter[] parms) {
		IDBCacheBS dbcacheBS = (IDBCacheBS) NCLocator.getInstance().lookup(
				IDBCacheBS.class);
		dbcacheBS.delByWhereClause(tableName, pk_fieldname, whereClause, parms);

		UpdateVersionPostTransactionProcess.updateVersion(tableName);
	}

	private static RemoteProcessComponetFactory getRemoteProcessComponetFactory() {
		// The factory is looked up by a plain name string, not by interface class.
		return (RemoteProcessComponetFactory) NCLocator.getInstance().lookup(
				"RemoteProcessComponetFactory");
	}

	private static ICacheVersionBS getCacheVersionBS() {
		return (ICacheVersionBS) NCLocator.getInstance().lookup(
				"nc.bs.dbcache.intf.ICacheVersionBS");
	}

	/**
	 * 记录插入事件
	 * 
	 * @param tableName
	 * @param pk
	 */
	public static void fireDataInserted(String tableName, String pk) {
		// The pk is not used. An insert only bumps the version and removes nothing from the cache.
		UpdateVersionPostTransactionProcess.updateVersion(tableName);
	}

	/**
	 * 记录更新事件
	 * 
	 * @param tableName
	 * @param pk
	 */
	public static void fireDataUpdated(String tableName, String pk) {
		UpdateVersionPostTransactionProcess.updateVersion(tableName);
	}

}
