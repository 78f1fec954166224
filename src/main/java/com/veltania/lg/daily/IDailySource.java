package com.veltania.lg.daily;

import javax.annotation.Nonnull;

import org.valterio.tool.lists2.ISlowSource;
import org.valterio.tool.lists2.ISource;

/**
 * Narrows getItem so callers get a DailyLg directly, and never null.
 */
public interface IDailySource extends ISlowSource, ISource {
	@Nonnull
	public DailyLg getItem(int index);
}
