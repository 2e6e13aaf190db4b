/*
 * Tests that QueryClause builds exact SQL text, newlines and spacing included, from tables,
 * columns, criteria, joins and order. A copy and a serialized round trip must give the same SQL
 * and keep the table PK.
 */
package nc.vo.dbcache.query;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class QueryClauseTest {

	private QueryClause buildClause() {
		// The alias d makes columns print as d.name and the table as "bd_doc d"; bd_corp has no
		// alias and prints by name.
		Table doc = new Table("bd_doc", "d");
		Table corp = new Table("bd_corp");
		QueryClause clause = new QueryClause(doc);
		clause.setTablePK("pk_doc");
		clause.addColumns(doc, new String[] { "pk_doc", "name" });
		clause.addColumn(new WildCardColumn(corp));
		// Each criterion prints in parentheses, the nested OR inside the AND. The join criterion
		// added next is appended with AND.
		clause.addCriteria(new AND(new StringCriteria("d.dr = 0"), new OR(new StringCriteria("d.code = 'a'"),
				new StringCriteria("d.code = 'b'"))));
		clause.addJoinCriteria(doc, "pk_corp", corp, "pk_corp");
		// false gives a descending order, DESC.
		clause.addOrder(doc, "code", false);
		return clause;
	}

	@Test
	public void buildsSelectWithCriteriaJoinsAndOrder() {
		QueryClause clause = buildClause();
		assertEquals("SELECT\n DISTINCT d.pk_doc ,\n    d.name ,\n    bd_corp.* \nFROM\n    bd_doc d ,\n    bd_corp \n\n"
				+ "WHERE\n    ( (d.dr = 0) AND ( (d.code = 'a') OR (d.code = 'b') ) ) AND\n    d.pk_corp = bd_corp.pk_corp \n"
				+ "ORDER BY\n    d.code DESC \n", clause.getSQL());
		assertEquals("\nWHERE\n    ( (d.dr = 0) AND ( (d.code = 'a') OR (d.code = 'b') ) ) AND\n    d.pk_corp = bd_corp.pk_corp \n",
				clause.getWhereClause());
		assertEquals(Arrays.asList("bd_doc", "bd_corp"), clause.getTableNames());
	}

	private QueryClause buildJoinClause() {
		Table doc = new Table("bd_doc");
		Table corp = new Table("bd_corp");
		Table dept = new Table("bd_dept");
		Table psn = new Table("bd_psn");
		QueryClause clause = new QueryClause(doc);
		// CountColumn prints as count(*).
		clause.addColumn(new CountColumn());
		// Joins added this way put only the base table in FROM, with each joined table on its own
		// JOIN ... ON line. Note the two spaces after INNER JOIN and RIGHT JOIN but one after LEFT
		// JOIN.
		clause.addInnerJoin(doc, "pk_corp", corp, "pk_corp");
		clause.addLeftJoin(doc, "pk_dept", dept, "pk_dept");
		clause.addRightJoin(doc, "pk_psn", psn, "pk_psn");
		return clause;
	}

	@Test
	public void joinsListOnlyTheBaseTableInFrom() {
		QueryClause clause = buildJoinClause();
		assertEquals("FROM\n    bd_doc \n     INNER JOIN  bd_corp ON  bd_doc.pk_corp = bd_corp.pk_corp\n"
				+ "     LEFT JOIN bd_dept ON  bd_doc.pk_dept = bd_dept.pk_dept\n"
				+ "     RIGHT JOIN  bd_psn ON  bd_doc.pk_psn = bd_psn.pk_psn\n\n", clause.getFromClause());
		assertEquals("SELECT\n    count(*) \n" + clause.getFromClause(), clause.getSQL());
		// Table names list the base table first, then joined tables in the order added.
		assertEquals(Arrays.asList("bd_doc", "bd_corp", "bd_dept", "bd_psn"), clause.getTableNames());
	}

	@Test
	public void copyAndSerializedFormKeepTheSql() throws Exception {
		QueryClause joined = buildJoinClause();
		joined.setDistinct(true);
		assertEquals(joined.getSQL(), joined.copyQueryClause().getSQL());

		QueryClause clause = buildClause();
		assertEquals(clause.getSQL(), clause.copyQueryClause().getSQL());
		// A join added after the copy checks is carried through serialization as well.
		clause.addInnerJoin(new Table("bd_doc", "d"), "pk_psn", new Table("bd_psn"), "pk_psn");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(clause);
		out.close();
		QueryClause read = (QueryClause) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(clause.getSQL(), read.getSQL());
		// The table PK set in buildClause survives the round trip.
		assertEquals("pk_doc", read.getTablePK());
	}
}
