/*
 * Unchecked, as DBCacheFacade throws it undeclared; each constructor passes its message or cause
 * straight to the superclass.
 */
package nc.bs.dbcache.exception;

public class DBCacheException extends NestedException {
	private static final long serialVersionUID = 5849243442758037507L;

	public DBCacheException() {
		super();
	}

	public DBCacheException(String s) {
		super(s);
	}

	public DBCacheException(Throwable ex) {
		super(ex);
	}

	public DBCacheException(String s, Throwable ex) {
		super(s, ex);
	}
}
