/*
 * Combines two criteria with the operator "AND" through LogicCriteria.
 */
package nc.vo.dbcache.query;

public class AND extends LogicCriteria {

	public AND() {
	}

	public AND(final Criteria left, final Criteria right) {
		super("AND", left, right);
	}

}
