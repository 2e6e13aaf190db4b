/*
 * Stand-in for the host platform's remote-call hook factory (nc.bs.framework.component): keeps the
 * current thread's post-process components until the host ends the remote call.
 */
package nc.bs.framework.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteProcessComponetFactory {

	private final ThreadLocal<Map<String, RemoteProcessComponent>> threadScope = ThreadLocal
			.withInitial(LinkedHashMap::new);

	public void addThreadScopePostProcess(String name, RemoteProcessComponent component) {
		threadScope.get().put(name, component);
	}

	/**
	 * The host's end of a successful remote call: runs each kept component's postProcess().
	 */
	public void endCallSucceeded() {
		for (RemoteProcessComponent component : takeComponents()) {
			component.postProcess();
		}
	}

	/**
	 * The host's end of a failed remote call: runs each kept component's postErrorProcess(error).
	 */
	public void endCallFailed(Throwable error) {
		for (RemoteProcessComponent component : takeComponents()) {
			component.postErrorProcess(error);
		}
	}

	private List<RemoteProcessComponent> takeComponents() {
		List<RemoteProcessComponent> components = new ArrayList<RemoteProcessComponent>(threadScope.get().values());
		threadScope.remove();
		return components;
	}
}
