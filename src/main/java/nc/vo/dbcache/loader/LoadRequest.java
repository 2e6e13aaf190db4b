/*
 * Abstract serializable base that every data load request type extends; it carries no state of its
 * own.
 */
package nc.vo.dbcache.loader;

import java.io.Serializable;

/**
 * 数据加载请求的基类
 */
public abstract class LoadRequest implements Serializable {
	private static final long serialVersionUID = 1L;
}
