/*
 * Parcelable VK friend built from a Kate API User, whose name is the first and last names joined
 * by one space. writeToParcel writes uid, name and photo in that order, and CREATOR reads them
 * back in the same order, so the two must change together.
 */
package com.veltania.lg.vk;

import android.os.Parcel;
import android.os.Parcelable;

import com.perm.kate.api.User;

/**
 * A VK friend in the older list: VK user id, "first last" name and photo URL. Travels in the
 * "vkFriendsList" Bundle of FriendsSource.
 */
public class Friend implements Parcelable {

    public final long uid;
    public final String name;
    public final String photo;

    public Friend(User user) {
        // A missing first or last name is joined as the text "null".
        this(user.uid, user.first_name + " " + user.last_name, user.photo);
    }

    private Friend(long uid, String name, String photo) {
        this.uid = uid;
        this.name = name;
        this.photo = photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(name);
        dest.writeString(photo);
    }

    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel src) {
            return new Friend(src.readLong(), src.readString(), src.readString());
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
