/*
 * Returns the result of an initial load as a list of column names together with the data read for
 * them.
 */
package nc.vo.dbcache.loader;

import java.util.List;

public class CommonDocInitLoadResponse extends LoadResponse {
	private static final long serialVersionUID = 1L;
	
	private List<List<?>> columnDatas = null;//数据内容
	private List<String> columnNames = null;//返回列名称
	/**
	 * @param queryColumns 查询列
	 * @param datas　查询返回数据
	 */
	public CommonDocInitLoadResponse(List<String> queryColumns,
			List<List<?>> datas) {
		// No no-argument constructor is declared, so both lists must be supplied when the object
		// is built; the setters can replace either one later.
		this.columnNames = queryColumns;
		this.columnDatas = datas;
	}
	public List<String> getColumnNames() {
		return columnNames;
	}
	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}
	public List<List<?>> getColumnDatas() {
		return columnDatas;
	}
	public void setColumnDatas(List<List<?>> columnDatas) {
		this.columnDatas = columnDatas;
	}
	
}
