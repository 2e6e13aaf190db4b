/*
 * Singleton that turns a resource file name into a URL. On a development-mode client it first
 * looks for the file under the local code directory and uses it if it exists; otherwise it asks
 * Resources.getResourceURL. An IOException is logged and null is returned.
 */
package nc.vo.dbcache;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import nc.bs.framework.common.RuntimeEnv;
import nc.bs.logging.Logger;
import nc.vo.cache.util.Resources;

public class TableResFactory {

    private static TableResFactory ourInstance = new TableResFactory();

    public static TableResFactory getInstance() {
        return ourInstance;
    }

    private TableResFactory() {
    }


    public URL getTableResource(String fileName) {

        return this.getResource(fileName);
    }

    private URL getResource(String fileName) {
		URL resource = null ;
		try {
			// 开发模式的客户端优先使用本地代码目录中的文件
			if (RuntimeEnv.getInstance().isDevelopMode()
					&&! RuntimeEnv.getInstance().isRunningInServer()) {
				File file = toLocalFile(fileName);

				if (file.exists()) {
					resource = file.toURL();
				}
			}
			if (resource == null) {
				resource = Resources.getResourceURL(fileName);
			}
		}catch (IOException e){
            // resource is still null here, so callers get null and must handle it.
            Logger.error("获取资源文件发生异常："+e.getMessage());
        }
		
        return resource;
    }

	/**
	 * 资源URL所指的文件，路径中的转义字符（如空格的%20）已还原；不是合法文件URI时按URL的路径原样取
	 */
	public static File getFile(URL resource) {
		try {
			return new File(resource.toURI());
		} catch (Exception e) {
			return new File(resource.getFile());
		}
	}

    /**
     * The base is client.code.dir, or user.home if that property is unset; with base /h and name
     * a.xml the result is /h/CODE/a.xml.
     */
    private File toLocalFile(String fn){
			File f = new File(System.getProperty(
					"client.code.dir", System.getProperty("user.home"))); //$NON-NLS-1$
			f = new File(f, "CODE");
			f = new File(f, fn);
			return f;
    }
}
