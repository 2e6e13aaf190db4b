/*
 * Stand-in for the host platform's remote-call hook (nc.bs.framework.component): a component the
 * host runs around a remote call.
 */
package nc.bs.framework.component;

public interface RemoteProcessComponent {

	void preProcess();

	void postProcess();

	void postErrorProcess(Throwable error);
}
