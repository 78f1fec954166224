/*
 * Holds one position's quick item together with its slow item.
 */
package org.valterio.tool.lists2;

import javax.annotation.Nonnull;

/**
 * - Convenience class
 * 
 */
public class SlowData {
	@Nonnull
	public Object slowItem;
	@Nonnull
	public Object item;
	public int position;
	
	public SlowData(@Nonnull Object _item, @Nonnull Object _slowItem, int _position) {
		item = _item;
		slowItem = _slowItem;
		position = _position;
	}
}
