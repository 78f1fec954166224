/*
 * Tests EventDispatcherNL with String parameters through an anonymous subclass and a shared log. A
 * handler that dispatches another event in the middle of a dispatch must not stop the later
 * handlers of the first event. A target listener that is added twice is registered only once.
 */
package com.veltania.tools.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventDispatcherTest {
	private final List<String> got = new ArrayList<String>();

	/**
	 * The subclass supplies only getParamClass, which names String as the parameter type.
	 */
	private final EventDispatcherNL<String> d = new EventDispatcherNL<String>() {
		@Override
		protected Class<?> getParamClass() {
			return String.class;
		}
	};

	public class Named {
		public void first(String v) { d.dispatchEvent("inner", v); }
		public void second(String v) { got.add("named " + v); }
	}

	@Test
	public void aHandlerMayDispatchAgainWhileTheRestStillRun() {
		// Nothing listens to inner, so neither this handler nor Named.first adds to the log; only
		// the plain and named second handlers do, in the order they were added.
		d.addListener("outer", v -> d.dispatchEvent("inner", v));
		d.addListener("outer", v -> got.add("plain " + v));
		Named named = new Named();
		d.addListener("outer", named, "first");
		d.addListener("outer", named, "second");
		d.dispatchEvent("outer", "o");
		assertEquals(Arrays.asList("plain o", "named o"), got);
	}

	@Test
	public void aTargetListenerAddedTwiceIsGoneAfterOneRemove() {
		ITargetListener<String> l = (target, v) -> got.add(v);
		assertTrue(d.addListener("a", l));
		// The second add returns false, so one removeListener leaves no copy, and the dispatch
		// records nothing.
		assertFalse(d.addListener("a", l));
		d.removeListener(l);
		d.dispatchEvent("a", "v");
		assertTrue(got.isEmpty());
	}
}
