/*
 * Splits a copy of a collection into pages read in order through one shared iterator. The
 * constructor copies the elements, nextPage advances the iterator and resetIndex restarts it at
 * the first element.
 */
package nc.vo.dbcache.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 列表分页查询类
 */
public class ListPageIterator<T> {

	/**
	 * 需要被分页的列表引用
	 */
	private List<T> valueList = new ArrayList<T>();
	
	/**
	 * 列表遍历器
	 */
	private Iterator<T> listIterator;
	
	/**
	 * 每页大小
	 */
	private double pageSize = 10.0;
	
	public ListPageIterator(Collection<T> valueList, double pageSize) {
		super();
		if (valueList == null) {
			throw new IllegalArgumentException("ListPageIterator的初始化参数List valueList 不能为null!");
		}
		for (T t: valueList) {
			this.valueList.add(t);
		}
		listIterator = this.valueList.iterator();
		// A zero or negative size keeps the default of 10.
		if (pageSize > 0.0) {
			this.pageSize = pageSize;
		}
	}
	
	
	/**
	 * 取得总页数
	 */
	public int getPageCount(){
		// For 25 elements and pageSize 10 this is ceil(2.5) = 3; an empty list gives 0.
		return (int) Math.ceil(valueList.size() / pageSize);
	}
	
	public Collection<T> getValueList() {
		return valueList;
	}

	public int getSize(){
		return valueList.size();
	}
	
	/**
	 * 取得下一页列表
	 * @return List<T> 下一页的元素列表
	 */
	public List<T> nextPage(){
		T object = null;
		List<T> list = new LinkedList<T>();
		// A fractional size rounds up: with 2.5, i takes 0, 1 and 2, so a page holds 3 elements.
		// Once the iterator is exhausted the page comes back empty.
		for (int i = 0; listIterator.hasNext() && (i < pageSize); ++i){
			object = listIterator.next();
			list.add(object);
		}
		return list;
	}
	
	/**
	 * 重置index
	 */
	public void resetIndex(){
		this.listIterator = valueList.listIterator();
	}
	
	/**
	 * 是否还有元素
	 * @return true 还有元素 | false 没有元素
	 */
	public boolean hasNext() {
		return listIterator.hasNext();
	}

	
}
