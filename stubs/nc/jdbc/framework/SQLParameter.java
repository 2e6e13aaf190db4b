/*
 * Stand-in for the host platform's JDBC layer (nc.jdbc.framework), which no registry serves:
 * the ordered bind values of one statement.
 */
package nc.jdbc.framework;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SQLParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<Object> parameters = new ArrayList<Object>();

	public void addParam(Object param) {
		parameters.add(param);
	}

	public void addParam(int param) {
		parameters.add(Integer.valueOf(param));
	}

	public Object get(int index) {
		return parameters.get(index);
	}

	public int getCountParams() {
		return parameters.size();
	}

	public List<Object> getParameters() {
		return parameters;
	}
}
