/*
 * Checks that a target listener receives the object that fired the event, both for a CustomView
 * that reports SIZE when laid out and for an OpBinder dispatching a named event.
 */
package com.veltania.tools;

import static org.junit.Assert.assertSame;

import com.veltania.lg.app.services2.OpBinder;
import com.veltania.tools.events.IEventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewTest {
	@Test
	public void aTargetListenerIsToldTheOwnerSentTheEvent() {
		CustomView view = new CustomView(RuntimeEnvironment.getApplication());
		// A one-element array lets the lambdas store the target, since lambdas may capture only
		// effectively final locals.
		IEventDispatcher<?>[] from = new IEventDispatcher<?>[1];
		view.addListener(CustomView.Events.SIZE, (target, p) -> from[0] = target);
		// Laying the view out to 10 by 20 is what fires SIZE here; the test never dispatches it
		// itself.
		view.layout(0, 0, 10, 20);
		assertSame(view, from[0]);

		OpBinder binder = new OpBinder();
		binder.addListener("done", (target, p) -> from[0] = target);
		binder.dispatchEvent("done", "result");
		assertSame(binder, from[0]);
	}
}
