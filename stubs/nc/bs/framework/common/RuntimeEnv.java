/*
 * Stand-in for the host platform's runtime flags (nc.bs.framework.common.RuntimeEnv): whether the
 * code runs inside the host's server, and whether in development mode. Both start false.
 */
package nc.bs.framework.common;

public class RuntimeEnv {

	private static final RuntimeEnv instance = new RuntimeEnv();

	private volatile boolean runningInServer = false;

	private volatile boolean developMode = false;

	public static RuntimeEnv getInstance() {
		return instance;
	}

	public boolean isRunningInServer() {
		return runningInServer;
	}

	public void setRunningInServer(boolean runningInServer) {
		this.runningInServer = runningInServer;
	}

	public boolean isDevelopMode() {
		return developMode;
	}

	public void setDevelopMode(boolean developMode) {
		this.developMode = developMode;
	}
}
