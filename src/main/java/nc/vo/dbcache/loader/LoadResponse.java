/*
 * Abstract serializable base that every data load response type extends; it carries no state of
 * its own.
 */
package nc.vo.dbcache.loader;

import java.io.Serializable;

/**
 * 数据加载响应的基类
 */
public abstract class LoadResponse implements Serializable {
	private static final long serialVersionUID = 1L;
}
