/*
 * Tests FilterSqlAnalyzer: it adds one criterion, a corp and dr condition, to a clause on
 * tableName1, and adds none to a clause on bd_doc.
 */
package nc.vo.dbcache.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nc.vo.dbcache.query.QueryClause;
import nc.vo.dbcache.query.Table;

import org.junit.Test;

public class FilterSqlAnalyzerTest {

	@Test
	public void addsThePluginsCriterionForItsTableOnly() {
		QueryClause clause = new QueryClause(new Table("tableName1"));
		FilterSqlAnalyzer.getInstance().addProviderFilter(clause, "tableName1");
		assertEquals(1, clause.listCriteria().size());
		// The criterion appears in the WHERE clause wrapped in parentheses.
		assertTrue(clause.getWhereClause().contains("(pk_corp in('0001','0002') and dr='1')"));

		QueryClause other = new QueryClause(new Table("bd_doc"));
		FilterSqlAnalyzer.getInstance().addProviderFilter(other, "bd_doc");
		assertTrue(other.listCriteria().isEmpty());
	}
}
