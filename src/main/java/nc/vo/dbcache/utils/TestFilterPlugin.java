/*
 * Sample plugin accepting only the exact, case-sensitive name tableName1 and returning one fixed
 * filter for any name.
 */
package nc.vo.dbcache.utils;

public class TestFilterPlugin  implements IFilterSqlProviderPlugin {

	public boolean accept(String tableName) {
		if (tableName.equals("tableName1")) {
			return true;
		}
		return false;
	}

	public String getFilter(String tableName) {
		return "pk_corp in('0001','0002') and dr='1'";
	}

}
