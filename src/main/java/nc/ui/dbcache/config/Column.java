/*
 * Serializable description of one table column and its caching flags, with a copy method and a
 * name test. needCache is filtered through shouldNotCache only when setNeedCache runs, so
 * shouldNotCache must be set first for it to take effect.
 */
package nc.ui.dbcache.config;

import java.io.Serializable;

public class Column implements Serializable {

	private static final long serialVersionUID = -6097158271189408703L;

	private String name = "";

	private boolean system = false;

	private boolean needCache = false;

	private boolean mustCache = false;
	
	private boolean shouldNotCache;

	private String tableName = "";
	
	//是否需要持久化列。
	private boolean needPersist = true;

	//表名
	public  String getTableName(){
		return this.tableName;	
	}
	
	public void  setTableName(String tableName){
		this.tableName = tableName;
	}
	
	 /** 
	  * 
	  * 列是否需要Cache
	  * 
	  * 	
	  */
	public boolean isNeedCache () {
		return needCache;
	}
	
	public void  setNeedCache (boolean needCache) {
		// The boolean & evaluates both sides, and the result is needCache and not shouldNotCache.
		// For example, shouldNotCache true with true passed stores false, and a later
		// setShouldNotCache does not revise it.
		this.needCache = !shouldNotCache & needCache;
	}

	public Column() {
		super();
	}

	public Column(String columnName) {
		this.name = columnName;
	}

	/** 
	 *
	 * 是否系统定义列
	 * 
	 * 	
	 */
	public boolean isSystem() {
		return system;
	}

	public void writeSystem(boolean arg) {
		this.system = arg;
	}

	/** 
	 *
	 * 列名
	 * 	
	 */
	public String getName() {
		return name;
	}

	public void writeName(String name) {
		this.name = name;
	}

	/**
	 * Case-insensitive match, with either side allowed a tableName prefix: with tableName bd_a and
	 * name code, both CODE and bd_a.code match; null never matches.
	 */
	public boolean isColumnName(String name) {
		if (name == null)
			return false;
		
		if (this.name.equalsIgnoreCase(name) 
				|| this.name.equalsIgnoreCase(tableName+"."+name)
				|| name.equalsIgnoreCase(tableName+"."+this.name)	
				) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * 必须缓存列
	 */
	public boolean isMustCache() {
		return mustCache;
	}

	public void setMustCache(boolean mustCache) {
		this.mustCache = mustCache;
	}

	public Column copyOfMySelf() {
		Column result = new Column();
		result.setMustCache(this.isMustCache());
		// Runs while the copy's shouldNotCache is still false, so needCache is copied as it is
		// before the veto flag is copied below.
		result.setNeedCache(this.isNeedCache());
		result.setTableName(this.getTableName());
		result.writeName(this.getName());
		result.writeSystem(this.isSystem());
		result.setShouldNotCache(this.isShouldNotCache());
		result.setNeedPersist(this.isNeedPersist());
		return result;
		
	}

	/**
	 * 列是否 不能缓存
	 */
	public boolean isShouldNotCache() {
		return shouldNotCache;
	}

	public void setShouldNotCache(boolean shouldNotCache) {
		this.shouldNotCache = shouldNotCache;
	}

	public boolean isNeedPersist() {
		return needPersist;
	}

	public void setNeedPersist(boolean needPersist) {
		this.needPersist = needPersist;
	}
	
	
	
}
