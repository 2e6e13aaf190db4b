/*
 * Joins two conditions with an operator and writes them wrapped in parentheses, so conditions can
 * nest into a tree.
 */
package nc.vo.dbcache.query;

import nc.vo.dbcache.query.output.Output;

/**
 * 用逻辑运算符连接的两个条件，写出 "( 左 运算符 右 )"
 */
public class LogicCriteria extends Criteria {
	private static final long serialVersionUID = 1L;

	private String operator;

	private Criteria left;

	private Criteria right;

	public LogicCriteria() {
	}

	public LogicCriteria(String operator, Criteria left, Criteria right) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public void write(Output out) {
		// Each side goes through Output.print(Object), so a nested LogicCriteria writes its own
		// parentheses, giving for example "( ( a AND b ) OR c )".
		out.print("( ").print(left).print(' ').print(operator).print(' ').print(right).print(" )");
	}
}
