/*
 * Static helpers wrapping standard library calls so their results carry a non-null annotation; the
 * class cannot be instantiated.
 */
package org.valterio.tool.cast;

import java.io.ByteArrayOutputStream;

import javax.annotation.Nonnull;

public final class NonnullableCasts {
	@Nonnull
	public static String longToString(long in){
		return Long.toString(in);
	}

	@Nonnull
	public static final Integer getNonnulInteger(int a){
		return Integer.valueOf(a);
	}

	@Nonnull
	public static final String stringFormat(@Nonnull String format, Object... objects){
		return String.format(format, objects);
	}

	@Nonnull
	public static final byte[] byteArrayOutputStreamToByteArray(@Nonnull ByteArrayOutputStream baos){
		return baos.toByteArray();
	}

	@Nonnull
	public static final String getStringOrEmpty(String s){
		// Maps null to the empty string, so callers never receive null.
		return s == null ? "" : s;
	}


	private NonnullableCasts(){}
}
