/*
 * Holds a shared Intent listener that does nothing, usable wherever a non-null handler is wanted.
 */
package org.valterio.tool.constants;

import android.content.Intent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;

public class AndroidListeners {

	@Nonnull
	public static final IListener<Intent> EMPTY_INTENT_LISTENER =
		new IListener<Intent>() {
			@Override
			public void handle(@Nullable Intent data) {
			}
	};
}
