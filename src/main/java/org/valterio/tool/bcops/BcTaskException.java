package org.valterio.tool.bcops;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A task's failure of a known type ("BcTaskException.noInternet", ".network", ".database",
 * ".other" or the task's own); BcService hands the type to the caller in an ErrorParcelable.
 */
public class BcTaskException extends Exception {
	/**
	 * Exception is Serializable; the fixed id keeps its serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	@Nonnull
	private final String mType;

	public BcTaskException(@Nonnull String type) {
		super(type);
		mType = type;
	}

	/**
	 * Here the message may differ from the type; getType still returns the type given.
	 */
	public BcTaskException(@Nonnull String type, @Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
		mType = type;
	}

	@Nonnull
	public String getType() {
		return mType;
	}
}
