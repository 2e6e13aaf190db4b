/*
 * Unchecked exception whose four constructors pass the message and cause straight to
 * RuntimeException.
 */
package nc.bs.dbcache.exception;

/**
 * 可嵌套原因的非受检异常，缓存异常的基类
 */
public class NestedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NestedException() {
		super();
	}

	public NestedException(String s) {
		super(s);
	}

	public NestedException(Throwable ex) {
		super(ex);
	}

	public NestedException(String s, Throwable ex) {
		super(s, ex);
	}
}
