/*
 * Stand-in for the host platform's checked business exception (nc.vo.pub.BusinessException),
 * which no registry serves.
 */
package nc.vo.pub;

public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}
}
