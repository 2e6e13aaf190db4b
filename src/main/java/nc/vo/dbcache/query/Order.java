/*
 * One ORDER BY entry: a column plus its direction, written as the column text with an optional
 * DESC suffix.
 */
package nc.vo.dbcache.query;

import java.io.Serializable;

import nc.vo.dbcache.query.output.Output;
import nc.vo.dbcache.query.output.Outputable;

/**
 * ORDER BY中的一列及其顺序
 */
public class Order implements Outputable, Serializable {
	private static final long serialVersionUID = 1L;

	private Column column;

	private boolean ascending;

	public Order(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public Column getColumn() {
		return column;
	}

	public void write(Output out) {
		out.print(column);
		// Ascending is the SQL default, so only descending adds text; column d.num with ascending
		// false writes "d.num DESC".
		if (!ascending) {
			out.print(" DESC");
		}
	}
}
