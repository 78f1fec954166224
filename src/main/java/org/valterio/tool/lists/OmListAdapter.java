/*
 * List adapter base that owns a list of items and asks subclasses to bind each row and to release
 * each item when the list is replaced or the adapter is destroyed. After destroy, setItems is
 * ignored, so the adapter stays empty.
 */
package org.valterio.tool.lists;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.lists2.KeepViewAdapter;

public abstract class OmListAdapter<Item> extends KeepViewAdapter {
	@Nonnull
	private List<Item> mItems = new ArrayList<Item>();
	private boolean mIsDestroyed;

	protected OmListAdapter(@Nonnull Context context) {
		super(context);
	}

	public void destroy() {
		cleanItems();
		mIsDestroyed = true;
	}

	@Override
	protected void fillViewByData(@Nonnull View view, int position) {
		fillViewByData(view, position, mItems.get(position));
	}

	protected abstract void fillViewByData(@Nonnull View view, int position, @Nullable Item item);

	protected abstract void destroyItem(int position, @Nonnull Item item);

	/**
	 * Releases every current item before taking the new list, then notifies observers; the new
	 * list is held by reference.
	 */
	protected void setItems(@Nonnull List<Item> items) {
		if (mIsDestroyed) {
			return;
		}
		cleanItems();
		mItems = items;
		notifyDataSetChanged();
	}

	public abstract void reloadItems();

	protected void iterate(@Nonnull IListener<Item> handler) {
		for (Item item : mItems) {
			handler.handle(item);
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Null entries are skipped because destroyItem requires a non-null item; the list is then
	 * cleared in place.
	 */
	private void cleanItems() {
		int size = mItems.size();
		for (int i = 0; i < size; i++){
			Item item = mItems.get(i);
			if (item != null)
				this.destroyItem(i, item);
		}
		mItems.clear();
	}
}
