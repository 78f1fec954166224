/*
 * Client side of the background task service. startTask copies the caller's extras into a service
 * intent and tags it with a random op id and the registered task type index. It then records the
 * finish handler under that id and starts the service. A local broadcast receiver, registered in
 * the constructor, finds the handler by each event's op id and calls it for every event. The
 * "finish" event also removes the handler, so it gets no events after finish.
 */
package org.valterio.tool.bcops;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;

/**
 * Starts tasks in a {@link BcService} and hands their events to the subscribed handlers on the
 * main thread, until the task finishes or is unsubscribed. destroy() drops every subscription;
 * tasks already started still run to their end.
 */
public class BcConnector implements IBcConnector {
	@Nonnull
	private final Context mContext;
	@Nonnull
	private final Map<String, IListener<Intent>> mHandlers = new HashMap<String, IListener<Intent>>();
	@Nonnull
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String opId = intent.getStringExtra("BcService.opId");
			IListener<Intent> handler;
			// Removing the handler on "finish" keeps the map from growing with completed ops,
			// while other events leave it in place.
			if ("finish".equals(intent.getStringExtra("BcService.event"))) {
				handler = mHandlers.remove(opId);
			} else {
				handler = mHandlers.get(opId);
			}
			if (handler != null) {
				handler.handle(intent);
			}
		}
	};

	public BcConnector(@Nonnull Context context) {
		mContext = context;
		LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver,
				new IntentFilter(BcService.ACTION_EVENT));
	}

	@Nonnull
	@Override
	public String startTask(@Nonnull Class<? extends BcService> cl,
			@Nonnull Class<? extends IBcTask> taskClass, @Nonnull Intent intent,
			@Nullable IListener<Intent> finishHandler) {
		String opId = UUID.randomUUID().toString();
		Intent service = new Intent(mContext, cl);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			service.putExtras(extras);
		}
		service.putExtra("BcService.opId", opId);
		service.putExtra("BcService.opTypeId", BcService.TASK_TYPES.registerType(taskClass));
		// Without a handler no entry is made, so this connector ignores events for the op.
		if (finishHandler != null) {
			mHandlers.put(opId, finishHandler);
		}
		// The op is registered before the service starts, so a cancel sent right away already
		// finds it.
		BcService.registerOp(opId);
		mContext.startService(service);
		return opId;
	}

	@Nonnull
	@Override
	public String startTypicalTask(@Nonnull Class<? extends IBcTask> taskClass,
			@Nonnull Intent intent, @Nullable final IListener<Bundle> finishHandler) {
		// Each event goes to BcEventHelper.parseEvent together with the Bundle handler, and a null
		// event is skipped.
		return startTask(BcService.class, taskClass, intent, finishHandler == null ? null
				: new IListener<Intent>() {
					@Override
					public void handle(@Nullable Intent event) {
						if (event != null) {
							BcEventHelper.parseEvent(event, null, null, finishHandler, null, null);
						}
					}
				});
	}

	@Override
	public void cancelTask(@Nonnull String taskId) {
		BcService.cancelOp(mContext, taskId);
	}

	@Override
	public void unsubscribeTask(@Nonnull String taskId) {
		mHandlers.remove(taskId);
	}

	public void destroy() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
		mHandlers.clear();
	}
}
