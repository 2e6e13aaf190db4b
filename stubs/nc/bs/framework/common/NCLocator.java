/*
 * Stand-in for the host platform's service locator (nc.bs.framework.common.NCLocator): a service
 * is the class registered in META-INF/services/<interface name> (java.util.ServiceLoader), one
 * shared instance per name; "RemoteProcessComponetFactory" gives the end-of-call hook factory.
 */
package nc.bs.framework.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import nc.bs.framework.component.RemoteProcessComponetFactory;

public class NCLocator {

	private static final NCLocator instance = new NCLocator();

	private final Map<String, Object> services = new HashMap<String, Object>();

	public static NCLocator getInstance() {
		return instance;
	}

	public Object lookup(Class type) {
		return lookup(type.getName());
	}

	public synchronized Object lookup(String name) {
		Object service = services.get(name);
		if (service == null) {
			service = create(name);
			services.put(name, service);
		}
		return service;
	}

	private static Object create(String name) {
		if ("RemoteProcessComponetFactory".equals(name)) {
			return new RemoteProcessComponetFactory();
		}
		try {
			Class type = Class.forName(name);
			Iterator it = ServiceLoader.load(type).iterator();
			if (it.hasNext()) {
				return it.next();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no service " + name, e);
		}
		throw new IllegalArgumentException("no service registered for " + name);
	}
}
