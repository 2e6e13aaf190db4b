package nc.bs.dbcache.intf;

/**
 * 缓存资源版本服务
 */
public interface ICacheVersionBS {
	/**
	 * 将指定资源的版本号加一
	 * 
	 * @param resourceId
	 */
	void updateVersion(String resourceId);

	/**
	 * 指定资源的当前版本号，没有时为"0"
	 * 
	 * @param resourceId
	 */
	String getVersion(String resourceId);
}
