/*
 * Serves list rows by combining an ISource, which gives items and ids, with an ISlowSource, which
 * gives the row count and slow data. When the base class fills a view that has no slow data, the
 * quick data is drawn and a slow load is asked for. Loaded events from the slow source go to the
 * base onSlowDataLoaded, and source refreshes go to onSourceRefreshed.
 */
package org.valterio.tool.lists2;

import android.content.Context;
import android.view.View;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.events.Listeners.IListenerVoid;

/**
 * Adapter designed to use {@link ISlowSource} which in turn should
 * plug as delegate to the existing one source.
 *  
 */
public abstract class SlowSourceAdapter extends SlowAdapter {
	@Nonnull
	private ISlowSource mSlowSource;
	@Nonnull
	private ISource mSource;
	
	/**
	 * The listeners are registered here, so both sources report to this adapter from the start.
	 */
	public SlowSourceAdapter(
			@Nonnull Context applicationContext,
			@Nonnull ISource source,
			@Nonnull ISlowSource slowSource) {
		super(applicationContext);
		mSlowSource = slowSource;
		mSource = source;
		
		source.setOnRefreshListener(new IListenerVoid() {
		@Override
		public void handle() {
			onSourceRefreshed();
		}});
		
		slowSource.setOnSlowDataLoadedListener(new IListenerInt() {

			@Override
			public void handle(int position) {
				SlowSourceAdapter.this.onSlowDataLoaded(position);
			}});
	}
	
	/**
	 * Frees released slow items, then notifies the adapter so rows are bound again.
	 */
	public void clearPartly() {
		mSlowSource.clearReleased();
		notifyDataSetChanged();
	}
	
	public void open() {
		mSlowSource.open();
	}

	public void close() {
		mSlowSource.close();
	}

	@Override
	protected final void fillViewWithoutSlowData(@Nonnull View view, int position) {
		appendQuickDataToView(view, position);
		mSlowSource.startLoadSlowData(position);
	}

	@Override
	protected final void releaseSlowData(int position) {
		mSlowSource.releaseSlowData(position);
	}

	/**
	 * The row count comes from the slow source, while items and ids come from the quick source at
	 * the same positions.
	 */
	@Override
	public int getCount() {
		return mSlowSource.getLenght();
	}

	@Override
	public long getItemId(int position) {
		return mSource.getItemId(position);
	}

	@Override
	public Object getItem(int position) {
		return mSource.getItem(position);
	}

	protected abstract void appendQuickDataToView(View view, int position);
}
