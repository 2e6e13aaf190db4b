/*
 * Returns an incremental load result: column names with their data, plus a set of reserved
 * document keys that holds each key once. setReservedPks stores the given set itself, not a copy.
 */
package nc.vo.dbcache.loader;

import java.util.List;
import java.util.Set;

public class CommonDocUpdateLoadResponse extends LoadResponse {
	private static final long serialVersionUID = 972852043658925360L;
	private Set<String> reservedPks = null;//本地有，但服务器没有的档案主键集合
	private List<String> columnNames = null;//返回所有列名称
	private List<List<?>> columnDatas = null;//返回所有列数据
	
	public List<List<?>> getColumnDatas() {
		return columnDatas;
	}
	public void setColumnDatas(List<List<?>> columnDatas) {
		this.columnDatas = columnDatas;
	}
	public List<String> getColumnNames() {
		return columnNames;
	}
	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}
	public Set<String> getReservedPks() {
		return reservedPks;
	}
	public void setReservedPks(Set<String> pks) {
		this.reservedPks = pks;
	}
	
}
