/*
 * List adapter for daily items. Each row shows the item's date, author and a sized placeholder
 * first, then the bitmap once the slow source delivers it. Every load goes through DailyModel: the
 * constructor, pull-down, the refresh method and pull-up each call a model download. In each
 * callback they replace the slow source with the model's current one. Rows are not selectable, and
 * taps on a row's click area open DailyLgPlayerActivity for that item.
 */
package com.veltania.lg.daily;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltania.lg.R;

import java.text.DateFormat;
import java.util.Calendar;

import javax.annotation.Nonnull;

import org.valterio.tool.cast.NonnullableCasts;
import org.valterio.tool.events.Listeners.IListenerVoid;
import org.valterio.velo.lists.ISlowSource;
import org.valterio.velo.lists.SlowSourceAdapter;
import org.valterio.tool.log.Log;

/**
 * DailyLg is the quick data shown at once, and Bitmap is the slow data filled in later by
 * appendSlowDataToView.
 */
public class DailyAdapter extends SlowSourceAdapter<DailyAdapter.ViewHolder, DailyLg, Bitmap> implements AdapterView.OnItemClickListener
{
   /**
    * Holds one row's views, looked up once per row view by createViewHolderOfView.
    */
   protected static class ViewHolder
   {
      @Nonnull
      final TextView dateView;
      @Nonnull
      final TextView authorNameView;
      @Nonnull
      final ImageView imageView;
      @Nonnull
      final ProgressBar progressBar;
      @Nonnull
      final ViewGroup imageParent;
      @Nonnull
      final View clickArea;

      private ViewHolder(@Nonnull final TextView dateView, @Nonnull final TextView authorNameView, @Nonnull final ImageView imageView, @Nonnull final ProgressBar progressBar, @Nonnull final ViewGroup imageParent, @Nonnull final View clickArea)
      {
         this.dateView = dateView;
         this.authorNameView = authorNameView;
         this.imageView = imageView;
         this.progressBar = progressBar;
         this.imageParent = imageParent;
         this.clickArea = clickArea;
      }
   }

   /**
    * A 700:350 (2:1) ratio sizes the placeholder before the real bitmap dimensions are known.
    */
   private static final int DEFAULT_IMAGE_WIDTH = 700;
   private static final int DEFAULT_IMAGE_HEIGHT = 350;

   public DailyAdapter(@Nonnull Activity context, @Nonnull DailyModel model)
   {
      // Starts with the model's current source, then swaps in the new one when the first download
      // finishes.
      super(context, model.getSource());
      mModel = model;
      mActivity = context;

      mModel.downloadDailyLgsList(new IListenerVoid()
      {
         @Override
         public void handle()
         {
            setSlowSource(mModel.getSource());
         }
      });
   }

   public void setListView(@Nonnull final PullToRefreshListView refreshableView)
   {
      refreshableView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
      {
         @Override
         public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
         {
            Log.i("Refresh New start");
            mModel.downloadDailyLgsList(new IListenerVoid()
            {
               @Override
               public void handle()
               {
                  setSlowSource(mModel.getSource());
                  // The pull indicator stays visible until the model's callback fires, since
                  // onRefreshComplete is only called there.
                  refreshableView.onRefreshComplete();
                  Log.i("Refresh New end");
               }
            });
         }

         @Override
         public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
         {
            Log.i("Refresh Old start");


            // A pull-up asks the model for older items, and the whole source is replaced, not
            // appended.
            mModel.downloadOldDailyLgs(new IListenerVoid()
            {
               @Override
               public void handle()
               {
                  setSlowSource(mModel.getSource());
                  refreshableView.onRefreshComplete();
                  Log.i("Refresh Old end");
               }
            });

         }
      });
   }

   /**
    * Used by DailyActivity; the handler runs only after the new source has been set.
    */
   public void refresh(@Nonnull final IListenerVoid handler)
   {
      mModel.downloadDailyLgsList(new IListenerVoid()
      {
         @Override
         public void handle()
         {
            setSlowSource(mModel.getSource());
            handler.handle();
         }
      });
   }

   @Override
   public boolean isEnabled(final int position)
   {
      // Disabling every row keeps the list from treating rows as selectable; taps are taken by the
      // click-area listener set in appendQuickDataToView.
      return false;
   }

   @Override
   public boolean areAllItemsEnabled()
   {
      return false;
   }

   @Override
   public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id)
   {
      final Object item = parent.getAdapter().getItem(position);
      // Items of this adapter wrap the DailyLg in their quick field; any other item type is
      // ignored.
      if (item instanceof ISlowSource.Item)
      {
         onItemClicked((DailyLg) ((ISlowSource.Item) item).quick);
      }
   }

   @Nonnull
   @Override
   protected ViewHolder createViewHolderOfView(@Nonnull View view)
   {
      final TextView dateView = (TextView) view.findViewById(R.id.daily_listItem_date);
      final TextView authorNameView = (TextView) view.findViewById(R.id.daily_listItem_authorName);
      final ImageView imageView = (ImageView) view.findViewById(R.id.daily_listItem_preview);
      final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.daily_listItem_progress);
      final ViewGroup imageParent = (ViewGroup) view.findViewById(R.id.daily_listItem_previewParent);
      final View clickArea = view.findViewById(R.id.daily_listItem_clickableArea);
      // Fails fast on a row layout missing any expected view, rather than failing later with an
      // unexplained null.
      if (dateView == null || authorNameView == null || imageView == null || progressBar == null || imageParent == null || clickArea == null)
      {
         final String message = "Elements titleView or imageView or dateView of NewsList Item was null, but they must not be";
         Log.w(message);
         throw new NullPointerException(message);
      }

      return new ViewHolder(dateView, authorNameView, imageView, progressBar, imageParent, clickArea);
   }

   @Override
   protected void appendQuickDataToView(@Nonnull final ViewHolder viewHolder, @Nonnull final DailyLg quick, @Nonnull final View view, final int position)
   {
      viewHolder.dateView.setText(formatDate(quick.date));
      viewHolder.authorNameView.setText(quick.authorName);

      // The image is hidden and the spinner shown until the bitmap arrives, which also clears a
      // stale image when a row view is reused.
      viewHolder.imageView.setVisibility(View.INVISIBLE);
      viewHolder.progressBar.setVisibility(View.VISIBLE);

      viewHolder.clickArea.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            onItemClicked(quick);
         }
      });

      final int screenWidth = viewHolder.dateView.getContext().getResources().getDisplayMetrics().widthPixels;
      // The multiplication happens before the division to keep integer precision; for example,
      // width 1080 gives 1080*350/700 = 540.
      final int height = screenWidth * DEFAULT_IMAGE_HEIGHT / DEFAULT_IMAGE_WIDTH;

      viewHolder.imageView.getLayoutParams().height = height;
      viewHolder.clickArea.getLayoutParams().height = height;
   }

   @Override
   protected void appendSlowDataToView(@Nonnull final ViewHolder viewHolder, @Nonnull final Bitmap bitmap, @Nonnull final View view, final int position)
   {
      viewHolder.imageView.setVisibility(View.VISIBLE);
      viewHolder.progressBar.setVisibility(View.GONE);

      final float width = viewHolder.imageParent.getWidth();

      // Scales the bitmap to the parent's width: a parent of 1080 and a bitmap of 700x350 give a
      // factor of about 1.543 and a height of 540.
      final float koeff = width / bitmap.getWidth();
      final int height = (int) (bitmap.getHeight() * koeff);

      viewHolder.imageView.getLayoutParams().height = height;
      viewHolder.imageView.setImageBitmap(bitmap);

      // The click area gets the same height as the image, so taps cover exactly the preview.
      viewHolder.clickArea.getLayoutParams().height = height;
   }

   @Override
   protected int getItemViewResId()
   {
      return R.layout.daily_list_item;
   }

   private void onItemClicked(@Nonnull final DailyLg lg)
   {
      mActivity.startActivity(DailyLgPlayerActivity.createIntent(mActivity, lg.serverId, lg.fileUrl, null, lg.previewUrl, lg.fullSizePreviewUrl, lg.authorName));
   }

   @Nonnull
   private static String formatDate(@Nonnull final String date)
   {
      // Reads characters 0-3 as the year, 4-5 as the month and 6-7 as the day. A string shorter
      // than eight characters throws StringIndexOutOfBoundsException, and non-digits throw
      // NumberFormatException.
      final int year = Integer.parseInt(date.substring(0, 4));
      final int month = Integer.parseInt(date.substring(4, 6));
      final int day = Integer.parseInt(date.substring(6, 8));

      final Calendar cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, year);
      // Calendar months are zero-based, so a parsed 1 becomes January. The time of day keeps the
      // current time, which the date-only format ignores.
      cal.set(Calendar.MONTH, month - 1);
      cal.set(Calendar.DATE, day);

      // A long date style in the default locale, so the text differs between locales.
      final DateFormat fmt = DateFormat.getDateInstance(DateFormat.LONG);
      return NonnullableCasts.getStringOrEmpty(fmt.format(cal.getTime()));
   }

   @Nonnull
   private final DailyModel mModel;
   @Nonnull
   private final Activity mActivity;
}
