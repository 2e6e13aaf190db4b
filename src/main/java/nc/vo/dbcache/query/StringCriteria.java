/*
 * Criterion holding raw WHERE text, printed inside parentheses so an OR within it keeps its
 * grouping when criteria are joined by AND.
 */
package nc.vo.dbcache.query;

import nc.vo.dbcache.query.output.Output;

public class StringCriteria extends Criteria {
	private static final long serialVersionUID = 1L;
	
	private String strWhere;

	public StringCriteria() {
	}
	
	public StringCriteria(String strWhere) {
		this.strWhere = strWhere;
	}

	public void write(Output out) {
		out.print('(').print(strWhere).print(')');
	}

}
