/*
 * Checks that a one-element Stream is non-empty with size one, that adding a head makes size two,
 * and that a matching filter keeps that head.
 */
package com.veltania.lg.daily.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StreamJavaTest {
	@Test
	public void aStreamOfOneHeadHoldsThatElement() {
		StreamJava.Stream<String> one = new StreamJava.Stream<>("last");
		assertFalse(one.isEmpty());
		assertEquals(1, one.size());
		assertEquals(2, new StreamJava.Stream<>("first", one).size());
		assertEquals("last", one.filter(s -> s.startsWith("l")).getHead());
	}
}
