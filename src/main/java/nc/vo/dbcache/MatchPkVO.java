package nc.vo.dbcache;

import java.io.Serializable;

/**
 * <p> LFU pk匹配用的VO.
 */
public class MatchPkVO implements Serializable {

	
	private static final long serialVersionUID = 1L;

	//SQL语句
	private String sql = null;

	//SQL pk
	private String[] pks = null;

	//pk列字段
	private String pkColumn = null;

	public MatchPkVO(String sql,String[] pks,String pkColumn){
		this.sql = sql;
		this.pks = pks;
		this.pkColumn = pkColumn;
	}
	
	/**
	 *  返回变量pkColumn的值
	 * @return pkColumn
	 */
	public String getPkColumn() {
		return pkColumn;
	}

	/**
	 *  设置变量pkColumn的值
	 * @param pkColumn
	 */
	public void setPkColumn(String pkColumn) {
		this.pkColumn = pkColumn;
	}

	/**
	 *  返回变量pks的值
	 * @return pks
	 */
	public String[] getPks() {
		return pks;
	}

	/**
	 *  设置变量pks的值
	 * @param pks
	 */
	public void setPks(String[] pks) {
		this.pks = pks;
	}

	/**
	 *  返回变量sql的值
	 * @return sql
	 */
	public String getSql() {
		return sql;
	}

	/**
	 *  设置变量sql的值
	 * @param sql
	 */
	public void setSql(String sql) {
		this.sql = sql;
	}

	@Override
	public String toString() {
		// When pks is null the pks slot prints "{" with no closing brace. Otherwise each key is
		// followed by a comma, so ["a","b"] gives "{a,b,}".
		String ret = "MatchPkVO:[sql= %s, pks = %s, pkColumn = %s]";
		StringBuilder param = new StringBuilder("{");
		if( pks != null ){
			for(String pk : pks){
				param.append(pk).append(",");
			}
			param.append("}");
		}
		return String.format(ret, sql,param.toString(),pkColumn);
	}
	
	
}
