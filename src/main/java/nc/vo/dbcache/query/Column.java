/*
 * Models one query column that writes itself into an Output, qualified by its table's alias when a
 * table is set.
 */
package nc.vo.dbcache.query;

import java.io.Serializable;

import nc.vo.dbcache.query.output.Output;
import nc.vo.dbcache.query.output.Outputable;

/**
 * 查询中的列；有表时写出 "别名.列名"，否则只写列名
 */
public class Column implements Outputable, Serializable {
	private static final long serialVersionUID = 1L;

	private Table table;

	private String name;

	public Column() {
	}

	public Column(Table table, String name) {
		this.table = table;
		this.name = name;
	}

	public Table getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public void write(Output out) {
		// With no table only the bare name is written; for Table("bd_doc", "d") and name "code"
		// the text is "d.code", and for Table("bd_doc") it is "bd_doc.code".
		if (table != null) {
			out.print(table.getAlias()).print('.');
		}
		out.print(name);
	}
}
