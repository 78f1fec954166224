/*
 * A task receives a BcTaskEnv through init and produces an optional Bundle from execute, which may
 * throw any Exception.
 */
package org.valterio.tool.bcops;

import android.content.Context;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListenerInt;

public interface IBcTask {
	/**
	 * Carries what a task may use: optional extras, a context, a toaster, an optional int listener
	 * and an optional cancellation check.
	 */
	class BcTaskEnv {
		@Nullable
		public Bundle extras;
		@Nonnull
		public Context context;
		@Nonnull
		public IBcToaster bcToaster;
		@Nullable
		public IListenerInt ph;
		@Nullable
		public ICancelledInfo ci;
		
		public BcTaskEnv(@Nullable Bundle extras, @Nonnull Context context,
				@Nonnull IBcToaster bcToaster, @Nullable IListenerInt ph,
				@Nullable ICancelledInfo ci) {
			this.extras = extras;
			this.context = context;
			this.bcToaster = bcToaster;
			this.ph = ph;
			this.ci = ci;
		}
	}

	@Nullable
	Bundle execute() throws Exception;

	void init(@Nonnull BcTaskEnv env);
}
