/*
 * Tests where TableResFactory finds a resource. By default the result comes from the classes
 * folder on the classpath. In development mode on a client it comes first from CODE/cacheconfig
 * under client.code.dir. When also running in server it comes from the classpath again. An unknown
 * name gives null. The After method resets the process-wide RuntimeEnv flag and the system
 * property so later tests start clean.
 */
package nc.vo.dbcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nc.bs.framework.common.RuntimeEnv;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableResFactoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void reset() {
		RuntimeEnv.getInstance().setDevelopMode(false);
		System.clearProperty("client.code.dir");
	}

	@Test
	public void developmentClientFindsTheCodeFolderFirst() throws Exception {
		File local = new File(folder.newFolder("CODE"), "cacheconfig");
		local.mkdirs();
		local = new File(local, "tableFilter.txt");
		local.createNewFile();
		// The property names the parent of the CODE folder, not CODE itself.
		System.setProperty("client.code.dir", folder.getRoot().getPath());

		String name = "cacheconfig/tableFilter.txt";
		assertTrue(TableResFactory.getInstance().getTableResource(name).toString().endsWith("/classes/" + name));
		RuntimeEnv.getInstance().setDevelopMode(true);
		// Compared by URL path, so the file created above must be the one returned.
		assertEquals(local.toURI().toURL().getPath(), TableResFactory.getInstance().getTableResource(name).getPath());
		RuntimeEnv.getInstance().setRunningInServer(true);
		// Server mode takes precedence over development mode, and lookup falls back to the
		// classpath copy.
		assertTrue(TableResFactory.getInstance().getTableResource(name).toString().endsWith("/classes/" + name));
		RuntimeEnv.getInstance().setRunningInServer(false);
		assertTrue(TableResFactory.getInstance().getTableResource("cacheconfig/dbcache-none.xml") == null);
	}
}
