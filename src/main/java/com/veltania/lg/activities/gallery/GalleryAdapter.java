/*
 * Binds graffiti ids from a GallerySource to grid cells and tracks which positions are selected.
 * The source is passed twice to SlowSourceAdapter. Each cell is first drawn with a progress
 * spinner and its selection state, then gets its thumbnail once the slow data arrives. Selection
 * is a sorted set of positions that the activity queries for counts and for the single selected
 * position. Closing clears it and calls the handler so the activity can rebuild its menu.
 */
package com.veltania.lg.activities.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.veltania.lg.R;
import com.veltania.lg.app.storage.AsDbStorage;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;
import org.valterio.tool.lists2.SlowSourceAdapter;

public class GalleryAdapter extends SlowSourceAdapter {
  @Nonnull
  private GallerySource mGallerySource;
  @Nonnull
  private SortedSet<Integer> mSelection = new TreeSet<Integer>();
  @Nonnull
  private Listeners.IListenerVoid mSelectionChangeHandler;
  /**
   * Set by destroy; afterwards both binding methods leave views untouched.
   */
  private boolean mIsDestroyed;

  public GalleryAdapter(@Nonnull Context context,
                        @Nonnull Listeners.IListenerVoid selectionChangeHandler,
                        @Nonnull GallerySource gallerySource) {
    super( context, gallerySource, gallerySource);
    mGallerySource = gallerySource;
    mSelectionChangeHandler = selectionChangeHandler;
  }

  public int getSelectedCount() {
    return mSelection.size();
  }

  public int getSingleSelected() {
    // For example, {3} gives 3, while {} or {1, 4} give -1.
    return mSelection.size() == 1 ? mSelection.first() : -1;
  }

  public boolean isSelected(int i) {
    return mSelection.contains(i);
  }

  public void addSelection(int position) {
    // Out-of-range positions are ignored; adding an already selected position still triggers a
    // redraw.
    if ( (position >= 0) && (position < getCount())) {
      if (mSelection.add(position)) {
        //  nothing to do
      } 
      notifyDataSetChanged();
    }
  }

  public void removeSelection(int position) {
    if ( (position >= 0) && (position < getCount())) {
      // Redraws only when the position was actually selected.
      if (mSelection.remove(position)) {
        notifyDataSetChanged();
      }
    }
  }

  public void deleteSelectedItems() {
    // Positions are handed to the source first, then cleared so they cannot point at items whose
    // positions shifted.
    mGallerySource.deleteSelection(mSelection);
    mSelection.clear();
    notifyDataSetChanged();
  }
  
  // переопределение, внутри собственные ресурсы и вызов super
  @Override
  public void close() {
    // Clearing fires the selection handler, which makes the activity rebuild its menu.
    clearSelectionAndDispatchEvent();    
    super.close();
  }
  
  public void destroy() {
    mGallerySource.destroy();
    mIsDestroyed = true;    
  }

  @Override
  final protected void updateViewBySlowData(@Nonnull final View view, final int position) {
    if (!mIsDestroyed) {
      ImageView thumb = (ImageView) view.findViewById(R.id.item_gallery_imageView);
      View progress = view.findViewById(R.id.item_gallery_progress);

      Bitmap bitmap = mGallerySource.getSlowItem(position);
      // The slow bitmap for this position is expected to be loaded whenever this is called.
      assert bitmap != null;

      thumb.setImageBitmap(bitmap);
      progress.setVisibility(View.GONE);

      mGallerySource.postponeRecycling(position);
    }
  }

  @Override
  protected void appendQuickDataToView(View view, int position) {
    if (!mIsDestroyed) {
      ImageView thumb = (ImageView) view.findViewById(R.id.item_gallery_imageView);
      View progress = view.findViewById(R.id.item_gallery_progress);
      // Each bind starts with the spinner and no image, so a recycled cell never shows another
      // item's thumbnail.
      progress.setVisibility(View.VISIBLE);
      thumb.setImageBitmap(null);
      checkSelection(position, view);
    }
  }

  @Override
  final protected int getItemViewResId() {
    return R.layout.item_gallery_image;
  }

  @Override
  public String getItem(int position) {
    //noinspection RedundantCast
    return ((AsDbStorage.LgInfo) super.getItem(position)).getLgId();
  }
  
  private void checkSelection(final int position, View itemView) {
    CheckBox ch = (CheckBox) itemView.findViewById(R.id.item_gallery_checkbox);
    // padding сохраняется и переустанавливается вручную после смены фона
    int pb = itemView.getPaddingBottom();
    int pt = itemView.getPaddingTop();
    int pl = itemView.getPaddingLeft();
    int pr = itemView.getPaddingRight();
    if (mSelection.contains(position)) {
      ch.setVisibility(View.VISIBLE);
      ch.setChecked(true);
      // Unchecking a selected cell's box deselects it; unselected cells drop the listener, so a
      // recycled view cannot act on a stale position.
      ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          removeSelection(position);
          notifyDataSetChanged();
        }
      });
      itemView.setBackgroundResource(R.drawable.abs__list_selector_background_transition_holo_dark);
    } else {
      ch.setVisibility(View.GONE);
      ch.setOnCheckedChangeListener(null);
      itemView.setBackgroundDrawable(null);
    }
    itemView.setPadding(pl, pt, pr, pb);
  }
  
  private void clearSelectionAndDispatchEvent() {
    mSelection.clear();
    mSelectionChangeHandler.handle();    
  }
}
