/*
 * Reads the event name from an intent's extras and calls at most one of five optional callbacks,
 * passing the progress int, the result bundle or the whole intent as the event requires.
 */
package org.valterio.tool.bcops;

import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.events.Listeners.IListenerVoid;

/**
 * Dispatches a broadcast event intent to the listener matching its event type.
 * Events of any other type are passed to the "other" listener.
 */
public class BcEventHelper {
	/**
	 * Any callback may be null, which makes its event a no-op, including for unknown events.
	 */
	public static void parseEvent(@Nonnull Intent intent,
			@Nullable IListenerVoid start,
			@Nullable IListenerInt progress,
			@Nullable IListener<Bundle> finish,
			@Nullable IListenerVoid cancel,
			@Nullable IListener<Intent> other) {
		Bundle extras = intent.getExtras();
		String event = extras.getString("BcService.event");
		// Comparing from the literal side lets a missing (null) event name fall through every
		// branch to the other callback.
		if ("start".equals(event)) {
			if (start != null) {
				start.handle();
			}
		} else if ("progress".equals(event)) {
			if (progress != null) {
				progress.handle(extras.getInt("BcService.progressData"));
			}
		} else if ("finish".equals(event)) {
			if (finish != null) {
				finish.handle(extras.getBundle("BcService.result"));
			}
		} else if ("cancel".equals(event)) {
			if (cancel != null) {
				cancel.handle();
			}
		} else {
			if (other != null) {
				other.handle(intent);
			}
		}
	}
}
