/*
 * Combines two criteria with the operator "OR" through LogicCriteria.
 */
package nc.vo.dbcache.query;

public class OR extends LogicCriteria {

	public OR() {
	}

	public OR(final Criteria left, final Criteria right) {
		super("OR", left, right);
	}
}
