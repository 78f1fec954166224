/*
 * Turns a throwable into three strings that can travel in a Parcel and later be printed through
 * toLogString.
 */
package org.valterio.tool.bcops;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.log.ILoggable;

/**
 * A task's error as BcService sends it back under "BcService.error": the BcTaskException type
 * (null for any other exception), the message and the trace.
 */
public class ErrorParcelable implements Parcelable, ILoggable {
	@Nullable
	public final String type;
	@Nullable
	public final String message;
	@Nullable
	public final String trace;

	public ErrorParcelable(@Nonnull Throwable e) {
		// A throwable that is not a BcTaskException leaves type null, so the receiver cannot tell
		// which known failure it was.
		type = e instanceof BcTaskException ? ((BcTaskException) e).getType() : null;
		// toString gives the class name followed by the message. For example, BcTaskException("x")
		// reads "org.valterio.tool.bcops.BcTaskException: x", because that constructor uses the
		// type as its message.
		message = e.toString();
		trace = android.util.Log.getStackTraceString(e);
	}

	/**
	 * The fields are read back in the order writeToParcel writes them. Changing the order on one
	 * side only would swap the values.
	 */
	private ErrorParcelable(@Nonnull Parcel in) {
		type = in.readString();
		message = in.readString();
		trace = in.readString();
	}

	@Nonnull
	@Override
	public String toLogString() {
		return "Task error, type " + type + ": " + message + "\n" + trace;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(message);
		dest.writeString(trace);
	}

	public static final Parcelable.Creator<ErrorParcelable> CREATOR = new Parcelable.Creator<ErrorParcelable>() {
		@Override
		public ErrorParcelable createFromParcel(Parcel in) {
			return new ErrorParcelable(in);
		}

		@Override
		public ErrorParcelable[] newArray(int size) {
			return new ErrorParcelable[size];
		}
	};
}
