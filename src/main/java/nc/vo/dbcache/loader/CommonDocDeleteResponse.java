/*
 * Returns three groups of keys from a delete request: keys deleted from the associated data, keys
 * deleted from the base documents, and keys mapped in both directions. The two deleted-key groups
 * are lists, which keep order and repeats. The two-sided keys are a set, so each key appears in it
 * at most once.
 */
package nc.vo.dbcache.loader;

import java.util.List;
import java.util.Set;

public class CommonDocDeleteResponse extends LoadResponse {
	private static final long serialVersionUID = -5939293092475807819L;
	private List<String> deletedPks = null;// 已删除关联主键
	private List<String> basDeletedPks = null;//基础档案中已删除主键
	private Set<String> doubleSidePks = null;//关联档案中双边对照参照档案主键

	public List<String> getBasDeletedPks() {
		return basDeletedPks;
	}

	public void setBasDeletedPks(List<String> basDeletedPks) {
		this.basDeletedPks = basDeletedPks;
	}

	public List<String> getDeletedPks() {
		return deletedPks;
	}

	public void setDeletedPks(List<String> deletedPks) {
		this.deletedPks = deletedPks;
	}

	public Set<String> getDoubleSidePks() {
		return doubleSidePks;
	}

	public void setDoubleSidePks(Set<String> doubleSidePks) {
		this.doubleSidePks = doubleSidePks;
	}
	
	
}
