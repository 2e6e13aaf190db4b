/*
 * Carries the result of an add request as two pairs of lists: field names with their data for the
 * main table, and the same pair for the associated parent table. Fields stay null unless set, and
 * the accessors neither check nor copy what they store.
 */
package nc.vo.dbcache.loader;

import java.util.List;

public class CommonDocAddResponse extends LoadResponse {
	private static final long serialVersionUID = 2894902337802666425L;
	private List<List<?>> columnDatas = null;// 数据内容
	private List<String> columnNames = null;// 需要加载的字段名称
	private List<List<?>> basColumnDatas = null;// 关联（父类）数据内容
	private List<String> bascolumnNames = null;// 关联（父类）需要加载的字段名称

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

	public List<List<?>> getBasColumnDatas() {
		return basColumnDatas;
	}

	public void setBasColumnDatas(List<List<?>> basColumnDatas) {
		this.basColumnDatas = basColumnDatas;
	}

	public List<String> getBascolumnNames() {
		return bascolumnNames;
	}

	public void setBascolumnNames(List<String> bascolumnNames) {
		this.bascolumnNames = bascolumnNames;
	}
	
}
