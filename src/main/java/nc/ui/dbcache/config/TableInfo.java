/*
 * Holds the cache configuration for one database table: its name, column descriptors, primary
 * keys, SQL text and flags such as initial load, group filtering, extend and LFU. Columns are
 * matched by Column.isColumnName, and isMustCachedColumn combines column flags, primary key
 * membership and the group column name to decide which columns a trimmed template copy keeps.
 * copyOfMySelf and createDefaultTableInfoFromTemplate build new instances by calling
 * Column.copyOfMySelf for each column and copying the primary key list. Equality and hashing use
 * only the table name, so two instances with the same name count as one map key or set entry.
 */
package nc.ui.dbcache.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableInfo implements Serializable {
	private static final long serialVersionUID = 1675656L;;
	/**
	 * Paired with LFU_CACHE_TABLE_TS_DEFINE, which gives it a varchar(50) SQL type.
	 */
	public static final String LFU_CACHE_TABLE_TS="dbcache_lfu_ts";
	
  public static final String FD_CACHE_TABLE_DATATYPE="datatype";
  /**
   * The leading and trailing spaces let this fragment be concatenated into SQL text without adding
   * separators.
   */
  public static final String FD_CACHE_TABLE_DATATYPE_DEFINE=" datatype INT DEFAULT 0 ";
  
  public static final String LFU_CACHE_TABLE_TS_DEFINE="varchar(50)";
	private String name;

	private String dataTable=null;// 新的缓存方案数据库表名
	/**
	 * Stays true in copies unless the source has a non-null dataTable, because only then is it
	 * copied.
	 */
	private boolean isManDoc = true;

	/**
	 * setPrimaryKeys stores the caller's list itself, so later changes through either reference
	 * affect this object.
	 */
	private List<String> primaryKeys;
	private List<Column> columns = new ArrayList<Column>();
	private boolean reInit = false;//=================== 是否重新初始化缓存；默认为false；true重新初始化
	private boolean initLoad = true;//===============采用初次加载策略，是否第一次访问，执行SQL加载到内存，默认是true；初次装载！
	private boolean corpFilter = false;//=================集团过滤，默认不过滤
	private String corpColumnName = "pk_corp";//================集团缺省列名，默认pk_corp
	
	private boolean isLfuTable=false;
	
	private boolean extendTable = false;// =====================true 是扩展缓存
	private String businessSql = "";//===================真正的业务sql，有where的

	private String sql = "";
	
	/**
	 * getCreateTableSql trims this on every read, so it must stay non-null; neither copy method
	 * carries it over, so copies return an empty string.
	 */
	private String createTableSql="";

	private boolean updatedRefresh = true;

	private boolean needCache=false;//===================默认不高级主动缓存
	

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

	public boolean isNeedCache() {
		return needCache;
	}

	public void setNeedCache(boolean isFrequently) {
		this.needCache = isFrequently;
	}

	public String getCreateTableSql() {
		return createTableSql.trim();
	}

	public void setCreateTableSql(String createTableSql) {
		this.createTableSql = createTableSql;
	}

	public TableInfo() {
		this.primaryKeys = new ArrayList<String>();
	}

	public boolean isCorpFilter() {
		return this.corpFilter;
	}

	public void writeCorpFilter(boolean isCorpFilter) {
		this.corpFilter = isCorpFilter;
	}

	public boolean isInitLoad() {
		return this.initLoad;
	}

	public void writeInitLoad(boolean initLoad) {
		this.initLoad = initLoad;
	}

	/**
	 * No duplicate check: adding a second column with the same name leaves getColumnByName
	 * returning the earlier one.
	 */
	public void addColumn(Column colName) {
		this.columns.add(colName);
	}
	
	public void addColumns(List<Column> columns){
		this.columns.addAll(columns);
	}
	
	/**
	 * Returns the first column in list order that isColumnName accepts, or null when none does.
	 */
	public Column getColumnByName(String name){
		for (Column column : this.columns){
			if(column.isColumnName(name))
				return column;
		}
		return null;
	}

	/**
	 * Returns right after the removal, so the for-each loop never advances over the changed list;
	 * only the first matching column is removed.
	 */
	public boolean removeColumnByName(String colName) {
		for (Column column : this.columns){
			if(column.isColumnName(colName)){
				return this.columns.remove(column);
			}
		}
		return false;
	}
	
	public String[] getColumnNameArray(){
		return this.getColumnNames().toArray(new String[0]);
	}

	public  List<String> getColumnNames(){
		List<String>  result=new ArrayList<String>();
		for (Column column : this.columns){
				result.add(column.getName());
		}
		return result;
	}
	
	 /**
	  * Keeps list order and drops columns flagged isShouldNotCache, so the result can be shorter
	  * than getColumnNames.
	  */
	 public List<String> getNeedCacheColumnNames(){
		 List<String>  result=new ArrayList<String>();
			for (Column column : this.columns){
				if(column.isShouldNotCache())
					continue;
				result.add(column.getName());
			}
			return result;
	 }

	public String getName() {
		return this.name;
	}

	public void writeName(String name) {
		this.name = name;
	}

	public List<String> getPrimaryKeys() {
		return this.primaryKeys;
	}

	public void setPrimaryKeys(List<String> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	public void addPrimaryKey(String keyName) {
		this.primaryKeys.add(keyName);
	}

	public void removePrimaryKey(String keyName) {
		this.primaryKeys.remove(keyName);
	}

	public String getSql() {
		return this.sql;
	}

	/**
	 * Same text as getSql, except a null SQL comes back as an empty string.
	 */
	public String getDDL() {
		if (this.sql == null) {
			return "";
		}

		return this.sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * Only the name is compared: two configurations with different columns or SQL but the same
	 * name are equal, which keeps hashCode consistent.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TableInfo)) {
			return false;
		}

		final TableInfo tableInfo = (TableInfo) o;

		if (this.name != null ? !this.name.equals(tableInfo.name) : tableInfo.name != null) {
			return false;
		}

		return true;
	}

	public int hashCode() {
		return this.name != null ? this.name.hashCode() : 0;
	}

	/**
	 * Name and SQL are inserted as they are, and the SQL sits in a CDATA section followed by one
	 * space; name bd_x and SQL select 1 give <TableInfo name="bd_x"> then <Sql><![CDATA[select 1
	 * ]]></Sql></TableInfo>.
	 */
	public String toXML() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(" <TableInfo name=\"" + this.name + "\">\n");
		buffer.append("<Sql><![CDATA[" + getSql() + " ]]></Sql>");
		buffer.append("</TableInfo>");

		return buffer.toString();
	}

	public String toString() {
		return "TableInfo{name='" + this.name + "}";
	}

	public String getBusinessSql() {
		return this.businessSql;
	}

	public void setBusinessSql(String businessSql) {
		this.businessSql = businessSql;
	}

	public boolean isExtendTable() {
		return this.extendTable;
	}

	public void writeExtendTable(boolean isExtendTable) {
		this.extendTable = isExtendTable;
	}

	public boolean isUpdatedRefresh() {
		return this.updatedRefresh;
	}

	public void setUpdatedRefresh(boolean updatedDownLoad) {
		this.updatedRefresh = updatedDownLoad;
	}

	/**
	 * Columns are copied one by one, and the copy gets its own primary key list. Manual-doc state is only carried over when
	 * a data table is set; otherwise the copy keeps the default true.
	 */
	public TableInfo copyOfMySelf() {
		TableInfo result = new TableInfo();
		result.setBusinessSql(getBusinessSql());
		for (Column column : this.getColumns())
			result.addColumn(column.copyOfMySelf());

		if (this.getDataTable() != null) {
			result.setDataTable(this.getDataTable());
			result.setManDoc(this.isManDoc);
		}
		result.setPrimaryKeys(new ArrayList<String>(this.getPrimaryKeys()));
		result.setSql(this.getSql());
		result.writeCorpFilter(isCorpFilter());
		result.setCorpColumnName(this.getCorpColumnName());

		result.writeExtendTable(isExtendTable());
		result.writeInitLoad(isInitLoad());
		result.setReInit(isReInit());
		result.writeName(getName());
		result.setUpdatedRefresh(isUpdatedRefresh());
		result.setPrimaryKeys(new ArrayList<String>(this.getPrimaryKeys()));
		result.setNeedCache(isNeedCache());
		
		result.setLfuTable(this.isLfuTable);

		return result;
	}

	/**
	 * Like copyOfMySelf, but keeps only the columns that isMustCachedColumn accepts on the
	 * template. The result gets its own copy of the template's primary key list.
	 */
	public static TableInfo createDefaultTableInfoFromTemplate(TableInfo templateInfo) {
		// The filter runs against the template's own primary keys and group column name, so it
		// does not depend on the state of the result being built.
		TableInfo result = new TableInfo();
		result.setBusinessSql(templateInfo.getBusinessSql());
		for (Column column : templateInfo.getColumns())
			if (templateInfo.isMustCachedColumn(column))
				result.addColumn(column.copyOfMySelf());

		if (templateInfo.getDataTable() != null) {
			result.setDataTable(templateInfo.getDataTable());
			result.setManDoc(templateInfo.isManDoc());
		}
		result.setPrimaryKeys(new ArrayList<String>(templateInfo.getPrimaryKeys()));
		result.setSql(templateInfo.getSql());
		result.writeCorpFilter(templateInfo.isCorpFilter());

		result.setCorpColumnName(templateInfo.getCorpColumnName());
		
		result.writeExtendTable(templateInfo.isExtendTable());
		result.writeInitLoad(templateInfo.isInitLoad());
		result.setReInit(templateInfo.isReInit());
		result.writeName(templateInfo.getName());
		result.setUpdatedRefresh(templateInfo.isUpdatedRefresh());
		result.setPrimaryKeys(new ArrayList<String>(templateInfo.getPrimaryKeys()));
		result.setNeedCache(templateInfo.isNeedCache());
		result.setLfuTable(templateInfo.isLfuTable());

		return result;
	}

	/**
	 * The group column (default pk_corp) is kept even when corpFilter is false, and primary keys
	 * match in the qualified forms that isPrimaryKey accepts.
	 */
	public boolean isMustCachedColumn(Column column){
		if (column.isMustCache()  || column.isSystem()  || isPrimaryKey(column.getName()) || column.isColumnName(this.getCorpColumnName())) 
			return true;
		else
			return false;
	}

	public boolean isReInit() {
		return this.reInit;
	}

	public void setReInit(boolean reInit) {
		this.reInit = reInit;
	}

	/**
	 * Matching ignores case and accepts a table-qualified name on either side: with name bd_x and
	 * key entry PK_X, both pk_x and bd_x.pk_x match, and an entry bd_x.pk_x matches pk_x; a null
	 * name gives the prefix null.
	 */
	public boolean isPrimaryKey(String key) {
		if (key == null){
			return false;
	}

		for (String pKey : getPrimaryKeys()) {
			if ((pKey.equalsIgnoreCase(key)) || (pKey.equalsIgnoreCase(this.name + "." +key))
					|| (key.equalsIgnoreCase(this.name + "." +pKey))) {
				return true;
			}
		}

		return false;
	}
	
	  public String getCorpColumnName() {
	    return this.corpColumnName;
	  }
	  
	  public void setCorpColumnName(String corpColumnName) {
	    this.corpColumnName = corpColumnName;
	  }
	  
	  public boolean isLfuTable() {
			return isLfuTable;
		}

		public void setLfuTable(boolean isLfuTable) {
			this.isLfuTable = isLfuTable;
		}
		
	 /**
	  * Null means no data table is set; TableInfoContainer.getFDTableInfo skips such entries when
	  * searching by data table.
	  */
	 public String getDataTable() {
		    return this.dataTable;
		  }

		  public void setDataTable(String dataTable) {
		    this.dataTable = dataTable;
		  }

		  public boolean isManDoc() {
		    return this.isManDoc;
		  }

		  public void setManDoc(boolean isManDoc) {
		    this.isManDoc = isManDoc;
		  }
}
