/*
 * Builds a SELECT statement as an object graph and renders it as SQL text through Output. Callers
 * fill the column, criteria, join and order lists with the add methods. write() then prints
 * SELECT, the columns, a FROM list from findAllUsedTables, any join lines, criteria joined by AND,
 * and ORDER BY. getWhereClause() and getFromClause() render parts of that text alone, while
 * getTables and getTableNames report every table the query touches. writeExternal and readExternal
 * carry the whole state in one fixed field order.
 */
package nc.vo.dbcache.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import nc.vo.dbcache.query.output.Output;
import nc.vo.dbcache.query.output.Outputable;
import nc.vo.dbcache.query.output.ToStringer;

/**
 * SELECT语句类。一个<code>QueryClause</code>用于构造 可以立即 转换为SQL语句字符串的SELECT对象。
 * <p>
 * 当前实现的 功能包括 指定DISTINCT，增加 SELECT列，增加连接（JOIN），构造WHERE子句，
 * 指定排序表达式及顺序等
 * <p>
 * 属性：
 * <ul>
 * <li> distinct ：指定查询是否使用DISTINCT 语法</li>
 * <li>baseTable</li>
 * </ul>
 * 
 * @see nc.vo.dbcache.query.Table
 * 
 */
public class QueryClause implements Outputable,Externalizable {

	public static final int indentSize = 4;

	/**
	 * The base table of this query.
	 */
	private Table baseTable;

	/**
	 * 所 查询表的 主键
	 */
	private String tablePK;
	/**
	 * The columns that get selected by this query.
	 */
	private List columns;

	/**
	 * The Criteria objects that get placed in the where clause.
	 */
	private List criteria;
	/**
	 * The Order objects that get placed in the order by clause.
	 */
	private List order;

	private List joins;

	private boolean isDistinct = false;

	/**
	 * Used by Externalizable deserialization; the four lists stay null until readExternal assigns
	 * them, so add and list methods need readExternal to run first.
	 */
	public QueryClause() {
	}
	/**
	 * Starts with empty lists and DISTINCT off; tablePK stays null until setTablePK is called.
	 */
	public QueryClause(Table baseTable) {
		this.baseTable = baseTable;
		columns = new ArrayList();
		criteria = new ArrayList();
		order = new ArrayList();
		joins = new ArrayList();
	}

	public boolean isDistinct() {
		return isDistinct;
	}
	public void setDistinct(boolean distinct) {
		isDistinct = distinct;
	}
	public Table getBaseTable() {
		return baseTable;
	}
	public void setBaseTable(Table baseTable) {
		this.baseTable = baseTable;
	}

	public void addColumn(Column column) {
		columns.add(column);
	}

	public String getTablePK() {
		return tablePK;
	}
	public void setTablePK(String tablePK) {
		this.tablePK = tablePK;
	}
	/**
	 * The stored Column is whatever Table.getColumn returns for the name, so the column belongs to
	 * the given table rather than to baseTable.
	 */
	public void addColumn(Table table, String columname) {
		addColumn(table.getColumn(columname));
	}

	public void addColumns(Table table, String columnNames[]) {
		for (int i = 0; i < columnNames.length; ++i)
			addColumn(table, columnNames[i]);

	}

	public void removeColumn(Column column) {
		columns.remove(column);
	}

	public void removeAllColumns() {
		columns.clear();
	}

	/**
	 * Read-only view backed by the live list, so later add or remove calls show through it; the
	 * other list methods behave the same way.
	 */
	public List listColumns() {
		return Collections.unmodifiableList(columns);
	}

	public void addCriteria(Criteria criteria) {
		this.criteria.add(criteria);
	}

	public void removeCriteria(Criteria criteria) {
		this.criteria.remove(criteria);
	}

	public List listCriteria() {
		return Collections.unmodifiableList(criteria);
	}

	public void removeAllCriteria() {
		criteria.clear();
	}

	/**
	 * Expresses the join as a WHERE criterion instead of a Join entry and turns DISTINCT on to
	 * suppress duplicate rows. While no Join entries exist, findAllUsedTables puts both tables
	 * into FROM.
	 */
	public void addJoinCriteria(Table srcTable, String srcColumnname,
			Table destTable, String destColumnname) {
		setDistinct(true);
		addCriteria(new JoinCriteria(srcTable.getColumn(srcColumnname),
				destTable.getColumn(destColumnname)));
	}

	public void addJoin(Join theJoin) {
		joins.add(theJoin);
	}

	/**
	 * Join entries are printed after the FROM list. As soon as one exists, findAllUsedTables lists
	 * only the base table.
	 */
	public void addInnerJoin(Table srcTable, String srcColumnname,
			Table destTable, String destColumnname) {
		joins
				.add(new InnerJoin(srcTable, srcColumnname, destTable,
						destColumnname));
	}

	public void addLeftJoin(Table srcTable, String srcColumnname,
			Table destTable, String destColumnname) {
		joins.add(new LeftJoin(srcTable, srcColumnname, destTable,
				destColumnname));
	}

	public void addRightJoin(Table srcTable, String srcColumnname,
			Table destTable, String destColumnname) {
		joins.add(new RightJoin(srcTable, srcColumnname, destTable,
				destColumnname));
	}

	public void removeJoin(Join join) {
		joins.remove(join);
	}

	public void addOrder(Order order) {
		this.order.add(order);
	}

	public void addOrder(Table table, String columnname, boolean ascending) {
		addOrder(new Order(table.getColumn(columnname), ascending));
	}

	public void removeOrder(Order order) {
		this.order.remove(order);
	}

	public void removeAllOrder() {
		order.clear();
	}

	public List listOrder() {
		return Collections.unmodifiableList(order);
	}

	public List listJoin() {
		return Collections.unmodifiableList(joins);
	}

	public String toString() {
		return ToStringer.toString(this);
	}

	/**
	 * DISTINCT is printed after the SELECT line has already ended, so it opens the next line ahead
	 * of the column list.
	 */
	public void write(Output out) {
		// <select>:= SELECT [DISTINCT]
		// columnexpression{[,columnexpression]} FROM table [WHERE whereclause]
		// [ORDER BY orderclause]
		out.println("SELECT");
		if (isDistinct) {
			out.print(" DISTINCT ");
		}

		out.indent();
		appendList(out, columns, ",");
		out.unindent();

		out.println("FROM");
		out.indent();
		appendList(out, findAllUsedTables(), ",");
		out.unindent();
		// The private overload adds join lines, WHERE and ORDER BY, so ORDER BY appears only
		// through this call and getFromClause.
		getWhereClause(out);
	}

	/**
	 * Prints each join on its own line, then one line break, then WHERE with criteria separated by
	 * AND, then ORDER BY; empty lists print no keyword.
	 */
	private void getWhereClause(Output out) {
		if (joins.size() > 0) {
			out.indent();
			for (Iterator iterator = joins.iterator(); iterator.hasNext();) {
				Join join = (Join) iterator.next();
				out.println(join);
			}
		}
		out.println();

		if (criteria.size() > 0) {
			out.println("WHERE");
			out.indent();
			appendList(out, criteria, "AND");
			out.unindent();
		}

		if (order.size() > 0) {
			out.println("ORDER BY");
			out.indent();
			appendList(out, order, ",");
			out.unindent();
		}
	}
	
	/**
	 * 获取where子句字符串
	 */
	public String getWhereClause(){
		Output out = new Output("    ");
		// Unlike the private getWhereClause(Output), getWhere leaves out ORDER BY, so this text
		// carries only the join lines and WHERE.
		getWhere(out);
		
		return out.toString();
	}
	
	private void getWhere(Output out) {
		if (joins.size() > 0) {
			out.indent();
			for (Iterator iterator = joins.iterator(); iterator.hasNext();) {
				Join join = (Join) iterator.next();
				out.println(join);
			}
		}
		out.println();
		if (criteria.size() > 0) {
			out.println("WHERE");
			out.indent();
			appendList(out, criteria, "AND");
			out.unindent();
		}
	}
	
	/**
	 * 获取from子句字符串
	 */
	public String getFromClause(){
		// Produces what write() prints without the SELECT keyword and column list: FROM, joins,
		// WHERE and ORDER BY.
		Output out = new Output("    ");
		
		out.println("FROM");
		out.indent();
		appendList(out, findAllUsedTables(), ",");
		out.unindent();
		getWhereClause(out);
		return out.toString();
	}

	/**
	 * Writes each element, a space, the separator unless it is the last, then a line break. For
	 * criteria a and b with AND this gives "a AND" and "b " on two lines. An empty collection
	 * prints nothing, and every element must implement Outputable or the cast throws.
	 */
	private void appendList(Output out, Collection collection, String seperator) {
		Iterator i = collection.iterator();
		// hasNext is read before the current element is written, so the separator is left off
		// after the last element.
		for (boolean hasNext = i.hasNext(); hasNext;) {
			Outputable curr = (Outputable) i.next();
			hasNext = i.hasNext();
			curr.write(out);
			out.print(' ');
			if (hasNext)
				out.print(seperator);
			out.println();
		}
	}

	/*
	 * Find all used tables: base table, columns, join criteria, order and joins
	 */
	public List<Table> getTables() {

		// The base table goes first, even when null. Later tables are appended once each in
		// first-seen order, with contains (equals) skipping duplicates.
		List<Table> allTables = new ArrayList();
		allTables.add(baseTable);

		Iterator i = columns.iterator();
		while (i.hasNext()) {
			Table curr = ((Column) i.next()).getTable();
			if (!allTables.contains(curr) && curr != null)
				allTables.add(curr);
		}

		// Only JoinCriteria contribute tables; any other Criteria fails the cast and is skipped by
		// the catch.
		i = criteria.iterator();
		while (i.hasNext()) {
			try {
				JoinCriteria curr = (JoinCriteria) i.next();
				if (!allTables.contains(curr.getSource().getTable()))
					allTables.add(curr.getSource().getTable());
				if (!allTables.contains(curr.getDest().getTable()))
					allTables.add(curr.getDest().getTable());
			} catch (ClassCastException ex) {
				// ignore only JoinCriteria needed 
			}
		}

		i = order.iterator();
		while (i.hasNext()) {
			Order curr = (Order) i.next();
			Table c = curr.getColumn().getTable();
			if (!allTables.contains(c))
				allTables.add(c);
		}

		// Only getDestTable of each Join is added, and join tables count here though
		// findAllUsedTables leaves them out.
		i = joins.iterator();
		while (i.hasNext()) {
			Join curr = (Join) i.next();
			Table c = curr.getDestTable();
			if (!allTables.contains(c))
				allTables.add(c);
		}

		return allTables;
	}

	/**
	 * Builds the FROM list. With no Join entries it collects base, column, JoinCriteria and order
	 * tables as getTables does. Once any Join exists every added condition fails: base A, a column
	 * on B and an InnerJoin from A to B give just [A].
	 */
	public List findAllUsedTables() {

		List allTables = new ArrayList();
		allTables.add(baseTable);

		Iterator i = columns.iterator();
		while (i.hasNext()) {
			Table curr = ((Column) i.next()).getTable();
			if (!allTables.contains(curr) && curr != null && joins.size() == 0)
				allTables.add(curr);
		}

		i = criteria.iterator();
		while (i.hasNext()) {
			try {
				JoinCriteria curr = (JoinCriteria) i.next();
				if (!allTables.contains(curr.getSource().getTable())
						&& joins.size() == 0)
					allTables.add(curr.getSource().getTable());
				if (!allTables.contains(curr.getDest().getTable())
						&& joins.size() == 0)
					allTables.add(curr.getDest().getTable());
			} catch (ClassCastException ex) {
				// ignore only JoinCriteria needed 
			}
		}

		i = order.iterator();
		while (i.hasNext()) {
			Order curr = (Order) i.next();
			Table c = curr.getColumn().getTable();
			if (!allTables.contains(c) && joins.size() == 0)
				allTables.add(c);
		}

		return allTables;
	}
	
	/**
	 * 对象克隆
	 */
	public QueryClause copyQueryClause(){
		
		// Only the base table is rebuilt, from its name and alias. Columns, criteria, orders and joins
		// are the same objects as in this clause and still refer to their own Table instances.
		Table table = new Table(
				this.getBaseTable().getName(), this.getBaseTable().getAlias());
		
		// The copy gets its own lists, so later add or remove calls on either clause leave the
		// other unchanged.
		QueryClause queryClause = new QueryClause(table);
		
		queryClause.setTablePK(getTablePK());
		
		Iterator iterator = this.listColumns().iterator();
		while (iterator.hasNext()) {
			Column column = (Column) iterator.next();
			queryClause.addColumn(column);
		}
		
		iterator = this.listCriteria().iterator();
		while (iterator.hasNext()) {
			Criteria criteria = (Criteria) iterator.next();
			queryClause.addCriteria(criteria);
		}
		
		iterator = this.listOrder().iterator();
		while (iterator.hasNext()) {
			Order order = (Order) iterator.next();
			queryClause.addOrder(order);
		}
		
		iterator = this.listJoin().iterator();
		while (iterator.hasNext()) {
			Join join = (Join) iterator.next();
			queryClause.addJoin(join);
		}
		queryClause.setDistinct(isDistinct());
		
		return queryClause;
	}
	
	/**
	 * 根据查询语句获取表名
	 */
	public List<String> getTableNames(){
		// Walks getTables, so names of join destination tables are included; every name is
		// lowercased.
		List<String> tableNames = new ArrayList<String>();
		for (Iterator iterator = getTables().iterator(); iterator.hasNext();) {
			Table table = (Table) iterator.next();
			tableNames.add(table.getName().toLowerCase());
		}
		return tableNames;
	}
	
	/**
	 * 获取查询语句
	 */
	public String getSQL(){
		return this.toString();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		// Must read in exactly the order writeExternal writes: base table, distinct flag, tablePK,
		// then columns, criteria, joins and order.
		baseTable = (Table)in.readObject();
		isDistinct = in.readBoolean();
		tablePK = ToStringer.readString(in);
		
		columns = ToStringer.readArrayList(in);
		criteria = ToStringer.readArrayList(in);
		joins = ToStringer.readArrayList(in);
		order = ToStringer.readArrayList(in);
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Any change to this order or to the set of fields needs the same change in readExternal,
		// or streams are misread.
		out.writeObject(baseTable);
		out.writeBoolean(isDistinct);
		ToStringer.writeString(out, tablePK);
		
		ToStringer.writeList(out, columns);
		ToStringer.writeList(out, criteria);
		ToStringer.writeList(out, joins);
		ToStringer.writeList(out, order);
	}

	/**
	 * 插入一列
	 * @param c
	 */
	public void insertColumn(int index,Column c) {
		// Does nothing while the lists were never created, as after the no-argument constructor.
		// index must lie in 0..size or ArrayList throws IndexOutOfBoundsException.
		if(columns!=null){
			columns.add(index, c);
		}
	}
}
