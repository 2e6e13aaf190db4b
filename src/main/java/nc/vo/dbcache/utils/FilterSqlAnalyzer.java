/*
 * Keeps one shared list of filter plugins and uses them to add extra WHERE conditions to a
 * QueryClause. The first getInstance call reads class names, one per line, from
 * cacheconfig/tableFilter.txt, instantiates each one and registers it. addProviderFilter asks each
 * registered plugin, in registration order, whether it accepts the table name, and appends each
 * non-blank filter as a StringCriteria.
 */
package nc.vo.dbcache.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nc.bs.logging.Logger;
import nc.vo.cache.util.Resources;
import nc.vo.dbcache.TableResFactory;
import nc.vo.dbcache.query.QueryClause;
import nc.vo.dbcache.query.StringCriteria;

/**
 * sql 分析拦截器
 * 基于 resource 目录下 cacheconfig 里 tableFilter.txt文件 文件描述当前需要拦截sql 的接口
 * 
 *
 */
public class FilterSqlAnalyzer {
	
	private static FilterSqlAnalyzer analyzer = new FilterSqlAnalyzer();
	

	/**
	 * Set in finally, so even after a read failure the file is not read again by later calls.
	 */
	private static  boolean providerLoaded = false;
	/**
	 * 类似于单例模式的实现啊
	 * @return FilterSqlAnalyzer
	 *
	 */
	public static synchronized FilterSqlAnalyzer getInstance(){
		if (!providerLoaded) {
			List<String> providers = new ArrayList<String>();
			BufferedReader reader = null;
			try {
				URL resource = Resources.getResourceURL("cacheconfig/tableFilter.txt");
				File file = TableResFactory.getFile(resource);
				if (file.exists()) {
					reader = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = reader.readLine()) != null) {
						providers.add(line);
					}
				}
				analyzer.registPluginsSilently(providers);
			}catch(IOException ex){}
			finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {}
				}
				providerLoaded = true;
			}
		}
		return analyzer;
	}
	
	
	/**
	 * Copy-on-write, so regist can run while addProviderFilter iterates without a
	 * ConcurrentModificationException.
	 */
	private List<IFilterSqlProviderPlugin> filterProviderList = new CopyOnWriteArrayList<IFilterSqlProviderPlugin>(); 
	
	private FilterSqlAnalyzer(){
		
	}

	/**
	 * 注册
	 * @param plugins
	 */
	public void registPluginsSilently(List<String> plugins) {
		if (plugins != null) {
			ClassLoader loader = this.getClass().getClassLoader();
			for (String c : plugins) {
				try {
					// Each line must name a class with a no-argument constructor that implements
					// the plugin interface. Otherwise the Throwable is logged at debug level and
					// that line is skipped.
					IFilterSqlProviderPlugin t = (IFilterSqlProviderPlugin) loader
							.loadClass(c).newInstance();
					regist(t);
				} catch (Throwable t) {
					Logger
							.debug("dbcache sql filter sql provider plugin regist error:"
									+ t.getMessage());
				}
			}
		}
	}
	
	
	/**
	 * 注册
	 * 
	 * @param plugin
	 */
	public void regist(IFilterSqlProviderPlugin plugin){
	    filterProviderList.add(plugin);
	}

	/**
	 * 给查询加入过滤条件
	 * 
	 * @param clause
	 * @param tableName
	 */
	public QueryClause addProviderFilter(QueryClause clause, String tableName){
	    
        for (IFilterSqlProviderPlugin fp: filterProviderList){
            if (fp.accept(tableName)){
                String strCriteria = fp.getFilter(tableName);
                if (strCriteria !=null &&  strCriteria.trim().length() > 0){
                    clause.addCriteria(new StringCriteria(strCriteria));
                }
            }
        }
        return clause;
	}
}
