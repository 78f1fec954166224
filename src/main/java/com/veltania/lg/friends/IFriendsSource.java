/*
 * Narrows a list source's getItem to a non-null Friend.
 */
package com.veltania.lg.friends;

import javax.annotation.Nonnull;

import org.valterio.tool.lists2.ISlowSource;
import org.valterio.tool.lists2.ISource;

public interface IFriendsSource extends ISlowSource, ISource {

	@Nonnull
	public Friend getItem(int position);

}
