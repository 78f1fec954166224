package com.veltania.lg.friends;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend in the list: id (VK or Facebook, as a string), display name and photo URL. Travels in
 * the "vkFriendsList" Bundle of FriendsSource.
 */
public class Friend implements Parcelable {

	public final String uid;
	public final String name;
	public final String photo;

	public Friend(final String uid, final String name, final String photo) {
		this.uid = uid;
		this.name = name;
		this.photo = photo;
	}

	/**
	 * Numeric ids are stored as their decimal string, so VK and Facebook friends share one id
	 * field type.
	 */
	public Friend(final long uid, final String name, final String photo) {
		this(Long.toString(uid), name, photo);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Written as uid, name, photo. createFromParcel reads in this same order, so both must
		// change together.
		dest.writeString(uid);
		dest.writeString(name);
		dest.writeString(photo);
	}

	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		@Override
		public Friend createFromParcel(final Parcel src) {
			return new Friend(src.readString(), src.readString(), src.readString());
		}

		@Override
		public Friend[] newArray(final int size) {
			return new Friend[size];
		}
	};
}
