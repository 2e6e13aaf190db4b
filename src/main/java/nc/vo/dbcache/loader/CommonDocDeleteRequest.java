/*
 * Holds the inputs of a delete request: a table descriptor with the document keys to look up, an
 * associated table descriptor with its own keys, and the organization and user. The fields mirror
 * the add request but live in a separate type. Every field starts null, and the accessors store
 * and return references unchanged.
 */
package nc.vo.dbcache.loader;

import java.util.List;

import nc.ui.dbcache.config.TableInfo;

public class CommonDocDeleteRequest extends LoadRequest {
	private static final long serialVersionUID = 1L;
	private TableInfo tableInfo = null;// 表格信息
	private TableInfo basTableInfo = null;// 关联表格信息
	private List<String> pk_docs = null;// 待查询档案主键
	private List<String> bas_pk_docs = null;// 关联（父类）查询主键
	private String pk_org = null;// 所在组织
	private String userId = null;// 用户主键
	
	public List<String> getBas_pk_docs() {
		return bas_pk_docs;
	}
	public void setBas_pk_docs(List<String> bas_pk_docs) {
		this.bas_pk_docs = bas_pk_docs;
	}
	public TableInfo getBasTableInfo() {
		return basTableInfo;
	}
	public void setBasTableInfo(TableInfo basTableInfo) {
		this.basTableInfo = basTableInfo;
	}
	public List<String> getPk_docs() {
		return pk_docs;
	}
	public void setPk_docs(List<String> pk_docs) {
		this.pk_docs = pk_docs;
	}
	public String getPk_org() {
		return pk_org;
	}
	public void setPk_org(String pk_org) {
		this.pk_org = pk_org;
	}
	public TableInfo getTableInfo() {
		return tableInfo;
	}
	public void setTableInfo(TableInfo tableInfo) {
		this.tableInfo = tableInfo;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
}
