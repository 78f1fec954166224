/*
 * Immutable record of one daily item: server id, two preview URLs, a date string, an author name
 * and a file URL. It can travel inside Intents and Bundles as a Parcelable. writeToParcel and
 * createFromParcel must keep the same six-field order, since a parcel stores values by position.
 */
package com.veltania.lg.daily;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.Nonnull;

public class DailyLg implements Parcelable
{
   public static final Parcelable.Creator<DailyLg> CREATOR = new Creator<DailyLg>()
   {
      @Override
      public DailyLg[] newArray(final int len)
      {
         return new DailyLg[len];
      }

      // Returns null rather than throwing if any of the six strings read back as null.
      @Override
      public DailyLg createFromParcel(final Parcel src)
      {
         // The read order mirrors writeToParcel exactly; swapping two lines would silently
         // exchange field values.
         final String serverId = src.readString();
         final String previewUrl = src.readString();
         final String fullSizePreviewUrl = src.readString();
         final String date = src.readString();
         final String authorName = src.readString();
         final String fileUrl = src.readString();

         if (serverId == null ||
                 previewUrl == null ||
                 fullSizePreviewUrl == null ||
                 date == null ||
                 authorName == null ||
                 fileUrl == null)
         {
            return null;
         }

         return new DailyLg(serverId, previewUrl, fullSizePreviewUrl, date, authorName, fileUrl);
      }
   };

   public DailyLg(@Nonnull final String serverId, @Nonnull final String previewUrl, @Nonnull final String fullSizePreviewUrl, @Nonnull final String date, @Nonnull final String authorName, @Nonnull final String fileUrl)
   {
      this.serverId = serverId;
      this.previewUrl = previewUrl;
      this.fullSizePreviewUrl = fullSizePreviewUrl;
      this.date = date;
      this.authorName = authorName;
      this.fileUrl = fileUrl;
   }

   @Override
   public int describeContents()
   {
      // Returns 0 because the object holds only strings and no file descriptors.
      return 0;
   }

   @Override
   public void writeToParcel(final Parcel dest, final int flags)
   {
      dest.writeString(serverId);
      dest.writeString(previewUrl);
      dest.writeString(fullSizePreviewUrl);
      dest.writeString(date);
      dest.writeString(authorName);
      dest.writeString(fileUrl);
   }

   @Nonnull
   public final String serverId;
   @Nonnull
   public final String previewUrl;
   @Nonnull
   public final String fullSizePreviewUrl;
   /**
    * Must start with eight yyyyMMdd digits, since DailyAdapter parses the date by position.
    */
   @Nonnull
   public final String date;
   @Nonnull
   public final String authorName;
    @Nonnull
    public final String fileUrl;

}
