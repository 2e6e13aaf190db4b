/*
 * Runs the cache end to end in one process and prints each result. It points two system properties
 * at temporary resource and local-store folders and creates two filled tables through the server
 * service. It then writes a config with bd_doc as an ordinary table and bd_psn as an LFU table,
 * and queries through DBCacheFacade. Between the client steps it switches RuntimeEnv into server
 * mode to change a row, register the change and end the remote call, then back to client mode.
 * exitSystem closes the run.
 */
package nc.ui.dbcache;

import java.io.File;
import java.nio.file.Files;

import nc.bs.bd.cache.CacheProxy;
import nc.bs.dbcache.AbstractDao;
import nc.bs.dbcache.intf.IDBCacheBS;
import nc.bs.framework.common.NCLocator;
import nc.bs.framework.common.RuntimeEnv;
import nc.bs.framework.component.RemoteProcessComponetFactory;

/**
 * 示例：做宿主的那部分工作（部署配置、服务器端的数据变化与远程调用的结束），再像客户端一样使用缓存
 */
public class DBCacheExample {

	public static void main(String[] args) throws Exception {
		// 部署：资源目录中的缓存配置，本地缓存库的目录，服务器数据库中的表
		File resources = Files.createTempDirectory("nc-resources").toFile();
		// The config file written below goes under this folder as cacheconfig/dbcache.xml.
		System.setProperty("nc.resources.dir", resources.getPath());
		System.setProperty("nc.dbcache.dir", Files.createTempDirectory("nc-dbcache").toFile().getPath());
		// NCLocator keeps one instance per name, so every later lookup of IDBCacheBS returns this
		// same server object.
		IDBCacheBS server = (IDBCacheBS) NCLocator.getInstance().lookup(IDBCacheBS.class);
		server.runComplexSql("create table bd_doc (pk_doc char(4) primary key, name varchar(20));"
				+ "insert into bd_doc values ('d001', 'paper');insert into bd_doc values ('d002', 'pencil');"
				+ "create table bd_psn (pk_psn char(4) primary key, name varchar(20));"
				+ "insert into bd_psn values ('p001', 'ann');insert into bd_psn values ('p002', 'bob')");
		// The config is written after the server tables exist and before the first facade call.
		File config = new File(resources, "cacheconfig/dbcache.xml");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), ("<config><Params/><Tables>"
				+ "<TableInfo name=\"bd_doc\"><PrimaryKeys><KeyName>pk_doc</KeyName></PrimaryKeys></TableInfo>"
				+ "<TableInfo name=\"bd_psn\"><PrimaryKeys><KeyName>pk_psn</KeyName></PrimaryKeys>"
				+ "<isLfuTable>true</isLfuTable></TableInfo></Tables></config>").getBytes("UTF-8"));

		// 客户端：第一次查询时加载bd_doc，由本地缓存库回答
		String query = "select pk_doc, name from bd_doc order by pk_doc";
		System.out.println("client: cache enabled = " + DBCacheFacade.isCacheEnabled());
		System.out.println("client: " + DBCacheFacade.runQuery(query, AbstractDao.VECTOR_PROCESSOR));

		// 服务器：修改数据，登记变化，远程调用成功结束时版本才提高
		RuntimeEnv.getInstance().setRunningInServer(true);
		server.runComplexSql("update bd_doc set name = 'pen' where pk_doc = 'd002'");
		// The change is registered by table and key, and the key must be the one updated in the
		// SQL just above.
		CacheProxy.fireDataUpdated("bd_doc", "d002");
		((RemoteProcessComponetFactory) NCLocator.getInstance().lookup("RemoteProcessComponetFactory")).endCallSucceeded();
		// Server mode is switched off again so the calls that follow run as a client.
		RuntimeEnv.getInstance().setRunningInServer(false);
		System.out.println("server: updated d002 and ended the remote call");

		// 客户端：动态查询先按新版本刷新；LFU表只保存请求过的行
		System.out.println("client: " + DBCacheFacade.runQuery(query, AbstractDao.VECTOR_PROCESSOR));
		// Only p002 is requested, so the static query shows just that row, while matchPK below
		// asks for both p001 and p002.
		DBCacheFacade.requestLFUCacheData("bd_psn", new String[] { "p002" });
		System.out.println("client: LFU rows held = "
				+ DBCacheFacade.runStaticQuery("select pk_psn, name from bd_psn", AbstractDao.VECTOR_PROCESSOR));
		System.out.println("client: matchPK = "
				+ DBCacheFacade.matchPK("select name from bd_psn where pk_psn in (?)", new String[] { "p001", "p002" }, "bd_psn"));
		DBCacheFacade.exitSystem();
		System.out.println("client: exited, local store shut down");
	}
}
