/*
 * Tests ListPageIterator paging 25 values by 10: pages of 10, 10 and 5, an empty page past the
 * end, and resetIndex starting again from the first page.
 */
package nc.vo.dbcache.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListPageIteratorTest {

	@Test
	public void pagesTheListAndStartsOverOnReset() {
		List<Integer> values = new ArrayList<Integer>();
		for (int i = 0; i < 25; i++)
			values.add(i);
		ListPageIterator<Integer> pages = new ListPageIterator<Integer>(values, 10);
		// 25 values at 10 per page round up to 3 pages.
		assertEquals(3, pages.getPageCount());
		assertEquals(values.subList(0, 10), pages.nextPage());
		assertEquals(values.subList(10, 20), pages.nextPage());
		assertTrue(pages.hasNext());
		assertEquals(values.subList(20, 25), pages.nextPage());
		assertFalse(pages.hasNext());
		// Past the end, nextPage returns an empty list rather than throwing.
		assertTrue(pages.nextPage().isEmpty());
		pages.resetIndex();
		assertEquals(values.subList(0, 10), pages.nextPage());
	}
}
