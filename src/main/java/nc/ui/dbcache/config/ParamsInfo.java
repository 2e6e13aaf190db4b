/*
 * Holds the global cache parameters: the head and end SysSql statements, page load size, init,
 * refresh and configure flags, refresh interval, a comma-separated list of corps to cache, and an
 * LFU limit. Values are copied in two ways that carry different fields: the copy constructor and
 * copyOfMySelf. valueEquals compares only some of the fields and treats the corp list as an
 * unordered set. getNeedCachedCorpsSet turns the corp list into the set actually used, adding a
 * corp from a system property and the fixed "0001".
 */
package nc.ui.dbcache.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ParamsInfo {

	private SysSql headSql = null;

	private SysSql endSql = null;


	private int pageLoadSize = 1000;

	private boolean canInit = true;

	private boolean canRefresh = true;

	private boolean canConfigure = true;

	private boolean refreshCacheWhenLogin = false;

	private boolean startupCache = false;

	private boolean startupAutoRefresh = false;

	private int refreshInterval = 30;

	/**
	 * Comma-separated list, empty by default. valueEquals calls split on it directly, so it relies
	 * on this field not being null. getNeedCachedCorpsSet tolerates null.
	 */
	private String needCacheCorps = "";


	private boolean refreshWhenNoDataFound = true;

	private boolean checkVersionForUpdatedRefresh = true;

	private boolean canModifyCorps = true;
	
    private int lfuLimit = 10000;

	/**
	 * Starts with fresh SysSql objects, each with empty SQL and ignoreError true, so a new
	 * instance has non-null head and end SQL.
	 */
	public ParamsInfo() {
		headSql = new SysSql();
		endSql = new SysSql();
	}

	/**
	 * Shares the source's SysSql objects instead of copying them. canConfigure,
	 * checkVersionForUpdatedRefresh, canModifyCorps and lfuLimit are not taken from the source and
	 * keep their defaults.
	 */
	public ParamsInfo(ParamsInfo info) {
		this.canInit = info.canInit;
		this.canRefresh = info.canRefresh;
		this.endSql = info.endSql;
		this.headSql = info.headSql;
		this.needCacheCorps = info.needCacheCorps;
		this.pageLoadSize = info.pageLoadSize;
		this.refreshCacheWhenLogin = info.refreshCacheWhenLogin;
		this.refreshInterval = info.refreshInterval;
		this.refreshWhenNoDataFound = info.refreshWhenNoDataFound;
		this.startupAutoRefresh = info.startupAutoRefresh;
		this.startupCache = info.startupCache;
	}

	public boolean isCanInit() {
		return canInit;
	}

	public void setCanInit(boolean canInit) {
		this.canInit = canInit;
	}

	public boolean isCanRefresh() {
		return canRefresh;
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	public SysSql getEndSql() {
		return endSql;
	}

	public void setEndSql(SysSql endSql) {
		this.endSql = endSql;
	}

	public SysSql getHeadSql() {
		return headSql;
	}

	public void setHeadSql(SysSql headSql) {
		this.headSql = headSql;
	}

	public String getNeedCacheCorps() {
		return needCacheCorps;
	}

	public void setNeedCacheCorps(String needCacheCorps) {
		this.needCacheCorps = needCacheCorps;
	}

	public int getPageLoadSize() {
		return pageLoadSize;
	}

	public void setPageLoadSize(int pageLoadSize) {
		this.pageLoadSize = pageLoadSize;
	}

	public boolean isRefreshCacheWhenLogin() {
		return refreshCacheWhenLogin;
	}

	public void setRefreshCacheWhenLogin(boolean refreshCacheWhenLogin) {
		this.refreshCacheWhenLogin = refreshCacheWhenLogin;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public boolean isRefreshWhenNoDataFound() {
		return refreshWhenNoDataFound;
	}

	public void setRefreshWhenNoDataFound(boolean rawSelectWhenNoDataCached) {
		this.refreshWhenNoDataFound = rawSelectWhenNoDataCached;
	}

	public boolean isStartupAutoRefresh() {
		return startupAutoRefresh;
	}

	public void setStartupAutoRefresh(boolean isStartupAutoRefresh) {
		this.startupAutoRefresh = isStartupAutoRefresh;
	}

	public boolean isStartupCache() {
		return startupCache;
	}

	public void setStartupCache(boolean isStartupCache) {
		this.startupCache = isStartupCache;
	}

	/**
	 * Compares the flags, page size, refresh interval, both SysSql values (case- and
	 * whitespace-insensitive), and the corp lists without regard to order. canConfigure,
	 * checkVersionForUpdatedRefresh, canModifyCorps and lfuLimit are not compared. For example,
	 * "1002,1003" and "1003,1002" count as equal.
	 */
	public boolean valueEquals(ParamsInfo info) {
		if (this.canInit == info.canInit
				&& this.canRefresh == info.canRefresh
				&& this.refreshCacheWhenLogin == info.refreshCacheWhenLogin
				&& this.refreshWhenNoDataFound == info.refreshWhenNoDataFound
				&& this.startupAutoRefresh == info.startupAutoRefresh
				&& this.startupCache == info.startupCache
				&& this.pageLoadSize == info.pageLoadSize
				&& this.refreshInterval == info.refreshInterval
				&& SysSql.valueEquals(this.endSql, info.getEndSql())
				&& SysSql.valueEquals(this.headSql, info.getHeadSql())
				&& valueEquals(this.needCacheCorps.split(","),
						info.needCacheCorps.split(","))) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the element counts first, then compares the sets. "a,a" against "a,b" has 2 elements
	 * each, but the sets {a} and {a,b} differ, so the result is false. "a,a,b" against "a,b,b" has
	 * 3 elements each and both sets are {a,b}, so the result is true.
	 */
	private boolean valueEquals(String[] corps1, String[] corps2) {
		if (corps1 == corps2)
			return true;
		if (corps1.length != corps2.length)
			return false;

		Set<String> set1 = new HashSet<String>();
		set1.addAll(Arrays.asList(corps1));

		Set<String> set2 = new HashSet<String>();
		set2.addAll(Arrays.asList(corps2));
		if (set1.equals(set2))
			return true;
		return false;
	}

	/**
	 * With needCacheCorps "1002,1003" and no UserPKCorp property, the default "0001" is used and
	 * the result is {1002,1003,0001}. "0001" is added in every case. The property value is
	 * trimmed, and a value of one character or less is dropped.
	 */
	public Set<String> getNeedCachedCorpsSet() {
		Set<String> pkSet = new HashSet<String>();
		String needCacheCorps = getNeedCacheCorps();
		if (needCacheCorps != null && needCacheCorps.length() > 0) {
			String[] pks = needCacheCorps.split(",");
			for (int i = 0; i < pks.length; i++) {
				pkSet.add(pks[i]);
			}
		}
		String userPKCorp  = System.getProperty("UserPKCorp", "0001").trim();
		if (userPKCorp.length() > 1) {
			pkSet.add(userPKCorp);
		}
		pkSet.add("0001");
		return pkSet;
	}

	/**
	 * Carries over every field. headSql and endSql are shared with the source.
	 */
	public ParamsInfo copyOfMySelf() {
		ParamsInfo result = new ParamsInfo();
		result.setCanInit(isCanInit());
		result.setCanRefresh(isCanRefresh());
		result.setEndSql(getEndSql());
		result.setHeadSql(getHeadSql());
		result.setNeedCacheCorps(getNeedCacheCorps());
		result.setPageLoadSize(getPageLoadSize());
		result.setRefreshCacheWhenLogin(isRefreshCacheWhenLogin());
		result.setRefreshInterval(getRefreshInterval());
		result.setRefreshWhenNoDataFound(isRefreshWhenNoDataFound());
		result.setStartupAutoRefresh(isStartupAutoRefresh());
		result.setStartupCache(isStartupCache());
		result.setCheckVersionForUpdatedRefresh(isCheckVersionForUpdatedRefresh());
		result.setCanModifyCorps(isCanModifyCorps());
		result.setLfuLimit(lfuLimit);
		result.setCanConfigure(isCanConfigure());
		return result;
	}

	public boolean isCanConfigure() {
		return canConfigure;
	}

	public void setCanConfigure(boolean canConfig) {
		this.canConfigure = canConfig;
	}

	public boolean isCheckVersionForUpdatedRefresh() {
		return this.checkVersionForUpdatedRefresh;
	}

	public void setCheckVersionForUpdatedRefresh(
			boolean checkVersionForUpdatedRefresh) {
		this.checkVersionForUpdatedRefresh = checkVersionForUpdatedRefresh;
	}

	public boolean isCanModifyCorps() {
		return canModifyCorps;
	}

	public void setCanModifyCorps(boolean canModifyCorps) {
		this.canModifyCorps = canModifyCorps;
	}

	public int getLfuLimit() {
		return lfuLimit;
	}

	public void setLfuLimit(int lfuLimit) {
		this.lfuLimit = lfuLimit;
	}

}
