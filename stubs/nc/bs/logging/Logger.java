/*
 * Stand-in for the host platform's logger (nc.bs.logging.Logger), which no registry serves:
 * the static calls the module makes, passed on to java.util.logging.
 */
package nc.bs.logging;

import java.util.logging.Level;

public class Logger {

	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("nc.dbcache");

	private Logger() {
	}

	public static void debug(Object msg) {
		LOG.log(Level.FINE, String.valueOf(msg));
	}

	public static void error(Object msg) {
		LOG.log(Level.SEVERE, String.valueOf(msg));
	}

	public static void error(Object msg, Throwable t) {
		LOG.log(Level.SEVERE, String.valueOf(msg), t);
	}
}
