/*
 * Keeps TableInfo objects in a synchronized map keyed by whatever name is passed to put, which
 * need not equal TableInfo.getName. Callers look entries up by that key, or scan all values with
 * getFDTableInfo to match on the data table name. copyOfMySelf builds a new container holding
 * TableInfo.copyOfMySelf of each entry under the same keys.
 */
package nc.ui.dbcache.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableInfoContainer {

    private Map<String, TableInfo> tableInfoMap = Collections.synchronizedMap(new HashMap<String, TableInfo>(50));
    

	public Map<String, TableInfo> getTableInfoMap() {
        return tableInfoMap;
    }

    public void setTableInfoMap(Map<String, TableInfo> tableInfoMap) {
        this.tableInfoMap = tableInfoMap;
    }

	/**
	 * Returns a new list of the current values, so changing it does not change the map; it is
	 * empty when the map is null or empty.
	 */
	public List<TableInfo> getTableInfos() {
		
		List<TableInfo> infos = new ArrayList<TableInfo>();
		
		if(tableInfoMap == null || tableInfoMap.isEmpty()){
			 
		}else{
			infos.addAll(tableInfoMap.values());
		}
		
		return infos;
	}

	/**
	 * This is the map's live key view, so later puts and removals show through it.
	 */
	public Set<String> getTableNames() {
		return tableInfoMap.keySet();
	}

	public void put(String name, TableInfo info){
		tableInfoMap.put(name, info);
	}

	public TableInfo getTableInfo(String tableName) {
		return tableInfoMap.get(tableName);
	}
	
	public void removeTableInfo(String tableName) {
		 tableInfoMap.remove(tableName);
	}
	
	/**
	 * Copies every TableInfo one level deep; each copy has its own primary key list.
	 */
	public TableInfoContainer copyOfMySelf(){
		TableInfoContainer result = new TableInfoContainer();
		
		Map<String, TableInfo> tableInfoMapCopy = Collections.synchronizedMap(new HashMap<String, TableInfo>(50));
		
		for(String tableName : this.tableInfoMap.keySet()){
			TableInfo info  = this.getTableInfo(tableName).copyOfMySelf();
			tableInfoMapCopy.put(tableName, info);
		}
		
		result.setTableInfoMap(tableInfoMapCopy);
		return result;
		
	}
	 /**
	  * Entries whose keys already exist are replaced by the incoming values.
	  */
	 public void addAll(Map<String, TableInfo> tables){
		 this.tableInfoMap.putAll(tables);
	 }
	 
	 
	/**
	 * The stored name is trimmed and lowercased but the argument only lowercased: stored " BD_X "
	 * matches "bd_x", while the argument " bd_x" matches nothing; with several matches, the first
	 * in HashMap iteration order wins.
	 */
	public TableInfo getFDTableInfo(String dataTable) {
		for(String tableName : this.tableInfoMap.keySet()){
			TableInfo info  = this.getTableInfo(tableName);
			if(info.getDataTable() !=  null && info.getDataTable().trim().toLowerCase().equals(dataTable.toLowerCase()) ){
				return info;
			}
		}
		return null;
	 }
}
