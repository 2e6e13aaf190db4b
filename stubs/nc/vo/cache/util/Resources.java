/*
 * Stand-in for the host platform's resource lookup (nc.vo.cache.util.Resources): the host's
 * resource folder is the one named by the system property nc.resources.dir.
 */
package nc.vo.cache.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class Resources {

	/**
	 * The file URL of name under nc.resources.dir when that file exists, else the class-path
	 * resource, else null.
	 */
	public static URL getResourceURL(String name) throws IOException {
		String dir = System.getProperty("nc.resources.dir");
		if (dir != null) {
			File file = new File(dir, name);
			if (file.exists()) {
				return file.toURI().toURL();
			}
		}
		return Resources.class.getClassLoader().getResource(name);
	}
}
