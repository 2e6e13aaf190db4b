package nc.vo.dbcache.query.output;

public interface Outputable {
	/**
	 * Writes this Object to the given output.
	 * 
	 * @param buf
	 *            the output in which to write.
	 */
	public abstract void write(Output buf);
}
