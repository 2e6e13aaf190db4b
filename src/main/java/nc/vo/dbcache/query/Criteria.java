/*
 * Abstract serializable base for one WHERE condition; each subclass supplies the write method that
 * prints it to an Output.
 */
package nc.vo.dbcache.query;

import java.io.Serializable;

import nc.vo.dbcache.query.output.Outputable;

/**
 * WHERE子句中的一个条件
 */
public abstract class Criteria implements Outputable, Serializable {
	private static final long serialVersionUID = 1L;
}
