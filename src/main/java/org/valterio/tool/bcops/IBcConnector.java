/*
 * Contract for starting, cancelling and unsubscribing from background tasks; both start methods
 * return a String, while cancel and unsubscribe take a task id string.
 */
package org.valterio.tool.bcops;

import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;

public interface IBcConnector {
	@Nonnull
	String startTask(@Nonnull Class<? extends BcService> cl,
			@Nonnull Class<? extends IBcTask> taskClass, @Nonnull Intent intent,
			@Nullable IListener<Intent> finishHandler);
	
	/**
	 * Unlike startTask, it takes no service class and gives the finish listener a Bundle instead
	 * of an Intent.
	 */
	@Nonnull
	String startTypicalTask(@Nonnull Class<? extends IBcTask> taskClass,
			@Nonnull Intent intent, @Nullable IListener<Bundle> finishHandler);
	
	void cancelTask(@Nonnull String taskId);
	
	void unsubscribeTask(@Nonnull String taskId);
}
