/*
 * Tests SlowSource through an anonymous subclass with four items. The subclass logs each position
 * passed to loadSlowData and each slow item passed to destroySlowItem, so the tests can check
 * which loads and destroys the source starts.
 */
package org.valterio.tool.lists2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class SlowSourceTest {
	private final List<Integer> loads = new ArrayList<Integer>();
	private final List<Object> destroyed = new ArrayList<Object>();

	private final SlowSource s = new SlowSource() {
		@Override
		protected void loadSlowData(int position) { loads.add(position); }
		@Override
		protected void cancelLoadingSlowData() {}
		@Override
		protected void destroySlowItem(Object slowItem) { destroyed.add(slowItem); }
		@Override
		public int getLenght() { return 4; }
	};

	@Test
	public void itemsAfterADeletedOneAreRecycledAtTheirNewPositions() {
		s.refreshSlowItemsAndDispatchEvent();
		s.startLoadSlowData(2);
		// Each onSlowDataLoaded follows the startLoadSlowData it answers, so c belongs to position
		// 2 and d to position 3.
		s.onSlowDataLoaded("c");
		s.startLoadSlowData(3);
		s.onSlowDataLoaded("d");
		s.releaseSlowData(2);
		s.releaseSlowData(3);
		// Deleting position 0 moves c and d down to positions 1 and 2. That is why the nulls are
		// checked there after recycleFrontPartly(0) destroys both.
		s.deleteSelection(new TreeSet<Integer>(Arrays.asList(0)));
		s.recycleFrontPartly(0);
		assertEquals(Arrays.asList("c", "d"), destroyed);
		assertNull(s.getSlowItem(1));
		assertNull(s.getSlowItem(2));
	}

	@Test
	public void positionsQueuedWhenClosedLoadWhenAskedAgain() {
		s.refreshSlowItemsAndDispatchEvent();
		s.startLoadSlowData(0);
		// Position 0 has not finished loading, so position 1 is only queued and does not reach
		// loadSlowData before close.
		s.startLoadSlowData(1);
		s.close();
		s.open();
		// After reopening, asking for 1 again loads it once, so the log reads 0 then 1 with no
		// duplicate.
		s.startLoadSlowData(1);
		assertEquals(Arrays.asList(0, 1), loads);
	}
}
