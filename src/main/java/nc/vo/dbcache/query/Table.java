/*
 * A query table with a name and an alias, used as the source of qualified columns and written as
 * "name" or "name alias" in a FROM list.
 */
package nc.vo.dbcache.query;

import java.io.Serializable;

import nc.vo.dbcache.query.output.Output;
import nc.vo.dbcache.query.output.Outputable;

/**
 * 查询中的表，带别名；未指定别名时别名即表名
 */
public class Table implements Outputable, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	private String alias;

	public Table(String name) {
		this(name, name);
	}

	public Table(String name, String alias) {
		this.name = name;
		// A null alias falls back to the name, so new Table("bd_doc", null) behaves exactly like
		// new Table("bd_doc").
		this.alias = alias == null ? name : alias;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * 本表的一列
	 */
	public Column getColumn(String columnName) {
		// The column keeps a reference to this table, so it is written with this table's alias.
		return new Column(this, columnName);
	}

	/**
	 * 写出 "表名"，别名不同时写出 "表名 别名"
	 */
	public void write(Output out) {
		out.print(name);
		// Table("bd_doc") writes "bd_doc", while Table("bd_doc", "d") writes "bd_doc d".
		if (!name.equals(alias)) {
			out.print(' ').print(alias);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Table)) {
			return false;
		}
		Table other = (Table) o;
		// Both name and alias must match: Table("bd_doc") equals Table("bd_doc", "bd_doc") but not
		// Table("bd_doc", "d").
		return name.equals(other.name) && alias.equals(other.alias);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal tables always share a hash code.
		return name.hashCode() * 31 + alias.hashCode();
	}
}
