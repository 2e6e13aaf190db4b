/*
 * A Join that uses the INNER_JOIN keyword. Its public empty constructor lets Externalizable
 * recreate it before readExternal runs.
 */
package nc.vo.dbcache.query;

public class InnerJoin extends Join {
	public InnerJoin() {

	}

	public InnerJoin(final Table srcTable, final String srcColumn, final Table destTable, final String destColumn) {
		super(srcTable, srcColumn, destTable, destColumn);
	}

	@Override
	String getJoinType() {
		return INNER_JOIN;
	}
}
