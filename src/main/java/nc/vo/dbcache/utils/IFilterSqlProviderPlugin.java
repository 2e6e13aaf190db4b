package nc.vo.dbcache.utils;

/**
 * sql过滤条件
 */
public interface IFilterSqlProviderPlugin {
	/**
	 * sql过滤条件接口
	 * @param tableName
	 */
	public String getFilter(String tableName);
	/**
	 * 是否进行过滤，根据表名
	 * @param tableName
	 */
	public boolean accept(String tableName);
}
