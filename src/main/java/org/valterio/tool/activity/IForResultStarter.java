/*
 * Contract for launching an Intent for a result, with an optional listener that receives the
 * resulting Intent.
 */
package org.valterio.tool.activity;

import android.content.Intent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;

public interface IForResultStarter {
	void startForResult(@Nonnull Intent intent, @Nullable IListener<Intent> handler);
}
