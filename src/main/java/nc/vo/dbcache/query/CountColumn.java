/*
 * Renders a count expression: count(alias.name) when a table is set, otherwise count(name); the
 * no-argument form gives count(*).
 */
package nc.vo.dbcache.query;

import nc.vo.dbcache.query.output.Output;

public class CountColumn extends Column {

	public CountColumn(final Table table, final String name) {
		super(table, name);
	}

	public CountColumn() {
		super(null, "*");
	}

	@Override
	public void write(final Output out) {
		if (getTable() != null) {
			out.print("count(" + getTable().getAlias())
					.print('.')
					.print(getName() + ")");
		} else {
			out.print("count(" + getName() + ")");
		}
	}

}
