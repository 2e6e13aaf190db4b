/*
 * A Join that uses the LEFT_JOIN keyword. Its public empty constructor lets Externalizable
 * recreate it before readExternal runs.
 */
package nc.vo.dbcache.query;

public class LeftJoin extends Join {
	public LeftJoin() {

	}

	public LeftJoin(final Table srcTable, final String srcColumn, final Table destTable, final String destColumn) {
		super(srcTable, srcColumn, destTable, destColumn);
	}

	@Override
	String getJoinType() {
		return LEFT_JOIN;
	}
}
