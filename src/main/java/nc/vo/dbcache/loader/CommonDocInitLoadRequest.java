/*
 * Holds the inputs for an initial document load: the table descriptor, the user code and the set
 * of organizations to cover.
 */
package nc.vo.dbcache.loader;

import java.util.HashSet;
import java.util.Set;

import nc.ui.dbcache.config.TableInfo;

/**
 * 档案初始化加载请求
 *
 */
public class CommonDocInitLoadRequest extends LoadRequest {
	private static final long serialVersionUID = 1L;
	
	private TableInfo tableInfo = null;//表格信息
	private String userCode = null;//用户主键
	private Set<String> orgSet = null;//组织范围
	
	public Set<String> getOrgSet() {
		// Creates the set on first use, then on every call adds "0001" if it is absent. A set
		// given to setOrgSet is therefore changed in place; for example, setting {"A"} and calling
		// this returns {"A", "0001"}.
		if(orgSet == null)
			orgSet = new HashSet<String>();
		if(!orgSet.contains("0001"))
			orgSet.add("0001");
		return orgSet;
	}
	public void setOrgSet(Set<String> orgSet) {
		this.orgSet = orgSet;
	}
	public String getUserCode() {
		return userCode;
	}
	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
	public TableInfo getTableInfo() {
		return tableInfo;
	}
	public void setTableInfo(TableInfo tableInfo) {
		this.tableInfo = tableInfo;
	}
	
}
