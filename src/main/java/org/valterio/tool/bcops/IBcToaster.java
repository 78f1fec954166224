/*
 * Toaster contract plus a shared no-op instance that ignores every message.
 */
package org.valterio.tool.bcops;

import javax.annotation.Nonnull;

public interface IBcToaster {
	@Nonnull
	IBcToaster EMPTY_TOASTER = new IBcToaster() {
		@Override
		public void showToast(@Nonnull String msg) {
		}
	};

	void showToast(@Nonnull String msg);
}
