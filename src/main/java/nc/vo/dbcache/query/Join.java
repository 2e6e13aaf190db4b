/*
 * Renders one SQL join clause, "<type> <table> ON <src> = <dest>", with the condition indented,
 * and serializes itself by hand. Subclasses supply only the keyword. The constructor resolves both
 * column names through their tables and keeps the source column but not the source table.
 * writeExternal and readExternal must keep the same order, srcColumn, destTable, destColumn, or
 * deserialization misreads the fields.
 */
package nc.vo.dbcache.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import nc.vo.dbcache.query.output.Output;
import nc.vo.dbcache.query.output.Outputable;
import nc.vo.dbcache.query.output.ToStringer;

public abstract class Join implements Outputable, Externalizable {
	public static final String INNER_JOIN = " INNER JOIN ";
	public static final String LEFT_JOIN = " LEFT JOIN";
	public static final String RIGHT_JOIN = " RIGHT JOIN ";

	private Column srcColumn;
	private Table destTable;
	private Column destColumn;

	public Join() {

	}

	protected Join(final Table srcTable, final String srcColumn, final Table destTable, final String destColumn) {
		this.srcColumn = srcTable.getColumn(srcColumn);
		this.destTable = destTable;
		this.destColumn = destTable.getColumn(destColumn);
	}

	abstract String getJoinType();

	public Table getDestTable() {
		return this.destTable;
	}

	/**
	 * A space is printed after the keyword, so the output stays separated whether or not the
	 * constant ends in one; LEFT_JOIN does not. The indent and unindent calls bracket only the ON
	 * condition.
	 */
	public void write(final Output out) {
		out.print(getJoinType() + " ");
		out.print(this.destTable);
		out.print(" ON  ");
		out.indent();
		out.print(this.srcColumn);
		out.print(" = ");
		out.print(this.destColumn);
		out.unindent();
	}

	@Override
	public String toString() {
		return ToStringer.toString(this);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(this.srcColumn);
		out.writeObject(this.destTable);
		out.writeObject(this.destColumn);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.srcColumn = (Column) in.readObject();
		this.destTable = (Table) in.readObject();
		this.destColumn = (Column) in.readObject();
	}
}
