/*
 * Static helpers that render an Outputable to a string and read and write nullable strings and
 * object lists on object streams; each write method has a matching read method that must be called
 * in the same order.
 */
package nc.vo.dbcache.query.output;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Outputable的文本化，以及QueryClause外部化时的字符串与列表读写
 */
public class ToStringer {

	public static String toString(Outputable o) {
		// Rendering always starts at indent level 0 with a four-space indent string.
		Output out = new Output("    ");
		o.write(out);
		return out.toString();
	}

	/**
	 * 先写是否为null，再写内容
	 */
	public static void writeString(ObjectOutput out, String s) throws IOException {
		// The leading flag lets readString return null for a missing value; writeUTF also limits
		// the encoded string to 65535 bytes.
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	public static String readString(ObjectInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	/**
	 * 先写元素个数，再逐个写元素
	 */
	public static void writeList(ObjectOutput out, List list) throws IOException {
		// The count comes first so readArrayList knows how many objects to read and can size its
		// list up front.
		out.writeInt(list.size());
		for (Object o : list) {
			out.writeObject(o);
		}
	}

	/**
	 * Reads exactly the count written by writeList; the list's elements come from readObject in
	 * their written order.
	 */
	public static ArrayList readArrayList(ObjectInput in) throws IOException, ClassNotFoundException {
		int size = in.readInt();
		ArrayList list = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			list.add(in.readObject());
		}
		return list;
	}
}
