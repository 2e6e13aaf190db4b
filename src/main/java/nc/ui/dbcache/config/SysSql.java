/*
 * A SQL statement paired with a flag saying whether errors from running it are ignored. It
 * defaults to empty SQL with ignoreError true. valueEquals is null-safe and compares the flag and
 * the text, ignoring case and surrounding whitespace.
 */
package nc.ui.dbcache.config;

import java.io.Serializable;

public class SysSql implements Serializable{
	private static final long serialVersionUID = -3911632982021969259L;
	
	public SysSql(){
	}
    public SysSql(String sql, boolean ignoreError){
    	this.sql=sql;
    	this.ignoreError=ignoreError;
    }
	
	private boolean ignoreError=true;
	private String sql="";
	
	public boolean isIgnoreError() {
		return ignoreError;
	}
	public void setIgnoreError(boolean ignoreError) {
		this.ignoreError = ignoreError;
	}
	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * The same reference, including two nulls, gives true. Exactly one null gives false. With
	 * equal flags, " SELECT 1 " matches "select 1".
	 */
	public static boolean valueEquals(SysSql sysSql1,SysSql sysSql2){
		if(sysSql1==sysSql2)return true;
		if(sysSql1==null || sysSql2==null)return false;
		if(sysSql1.isIgnoreError()!=sysSql2.isIgnoreError())return false;
		if(!sysSql1.getSql().toLowerCase().trim().equals(sysSql2.getSql().toLowerCase().trim()))return false;
		return true;
	}
}
