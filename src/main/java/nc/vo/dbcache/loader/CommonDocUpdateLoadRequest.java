/*
 * Holds the inputs for an incremental load: the table descriptor, the user code, the organization
 * set, and two version strings recorded earlier for the data table and the common table. All
 * fields are plain stored references except the organization set, which gets a default.
 */
package nc.vo.dbcache.loader;

import java.util.HashSet;
import java.util.Set;

import nc.ui.dbcache.config.TableInfo;

/**
 * 档案增量加载请求
 *
 */
public class CommonDocUpdateLoadRequest extends LoadRequest {
	private static final long serialVersionUID = -7291243820366230615L;
	
	private TableInfo tableInfo = null;//表格信息
	private String userCode = null;//用户主键
	private Set<String> orgSet = null;//组织范围
	private String oldDataTableVersion = null;//传输记录表保存的数据表版本
	private String oldCommonTableVersion = null;//传输记录表保存的通用表版本
	
	public String getOldCommonTableVersion() {
		return oldCommonTableVersion;
	}
	public void setOldCommonTableVersion(String oldCommonTableVersion) {
		this.oldCommonTableVersion = oldCommonTableVersion;
	}
	public String getOldDataTableVersion() {
		return oldDataTableVersion;
	}
	public void setOldDataTableVersion(String oldDataTableVersion) {
		this.oldDataTableVersion = oldDataTableVersion;
	}
	public Set<String> getOrgSet() {
		// "0001" is added only when the set is first created here, so a null set yields a new set
		// holding just "0001". Unlike the initial-load request, a set supplied through setOrgSet
		// is returned unchanged, so {"A"} stays {"A"}.
		if(orgSet == null){
			orgSet = new HashSet<String>();
			orgSet.add("0001");
		}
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
