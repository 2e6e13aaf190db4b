/*
 * An equality condition between two columns, written as "source = dest" through the Output. It is
 * serialized by writing, then reading, source and dest in that order.
 */
package nc.vo.dbcache.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import nc.vo.dbcache.query.output.Output;

public class JoinCriteria extends Criteria implements Externalizable {
	private Column source;
	private Column dest;

	/**
	 * Externalizable requires this public no-argument constructor; both columns stay null until
	 * readExternal fills them.
	 */
	public JoinCriteria() {
	}

	public JoinCriteria(final Column source, final Column dest) {
		this.source = source;
		this.dest = dest;
	}

	public Column getSource() {
		return this.source;
	}

	public Column getDest() {
		return this.dest;
	}

	@Override
	public void write(final Output out) {
		out.print(this.source).print(" = ").print(this.dest);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.source = (Column) in.readObject();
		this.dest = (Column) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(this.source);
		out.writeObject(this.dest);
	}

}
