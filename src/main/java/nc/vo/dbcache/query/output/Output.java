/*
 * Accumulates text in a buffer and adds indentation for the current nesting level at the start of
 * each line; Outputable objects write themselves into the same instance, so nested parts share one
 * buffer and one level.
 */
package nc.vo.dbcache.query.output;

/**
 * 带缩进的文本输出；每行开头按当前缩进层数写出缩进串
 */
public class Output {
	private final StringBuilder buf = new StringBuilder();

	private final String indent;

	private int level = 0;

	/**
	 * The indent is written lazily at the first print of a line, so indent() or unindent() called
	 * after println() still affects the next line.
	 */
	private boolean lineStart = true;

	public Output(String indent) {
		this.indent = indent;
	}

	public Output print(String s) {
		if (lineStart) {
			// At level 2 with a four-space indent string, eight spaces are written before the
			// line's first text.
			for (int i = 0; i < level; i++) {
				buf.append(indent);
			}
			lineStart = false;
		}
		buf.append(s);
		return this;
	}

	public Output print(char c) {
		return print(String.valueOf(c));
	}

	/**
	 * Outputable对象写出自身，其他对象写出其字符串
	 */
	public Output print(Object o) {
		// The object writes into this same Output, so its text picks up the current indentation.
		if (o instanceof Outputable) {
			((Outputable) o).write(this);
			return this;
		}
		// Any other object, null included, is printed through String.valueOf, so null appears as
		// "null".
		return print(String.valueOf(o));
	}

	public Output println() {
		// No indentation is written here; a line that ends without any print stays empty.
		buf.append('\n');
		lineStart = true;
		return this;
	}

	public Output println(Object o) {
		return print(o).println();
	}

	public void indent() {
		level++;
	}

	public void unindent() {
		level--;
	}

	@Override
	public String toString() {
		return buf.toString();
	}
}
