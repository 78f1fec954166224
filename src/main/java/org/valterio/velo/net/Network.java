package org.valterio.velo.net;

import android.content.res.Resources;

import com.veltania.lg.app.loader.Downloader;
import com.veltania.lg.app.loader.DownloaderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.cast.NonnullableCasts;
import org.valterio.tool.errors.OmRuntimeException;

/**
 * HTTP calls over {@link Downloader}: GET, a form POST (params), or a multipart POST of a file.
 * Failures are thrown as OmRuntimeException, so a task that lets them go ends with an error.
 */
public final class Network {
	/**
	 * A file sent in a multipart POST: its file name, the form field it goes in, its bytes.
	 */
	public static class FilePart {
		@Nonnull
		public final String fileName;
		@Nonnull
		public final String name;
		@Nonnull
		public final byte[] bytes;

		public FilePart(@Nonnull String fileName, @Nonnull String name, @Nonnull byte[] bytes) {
			this.fileName = fileName;
			this.name = name;
			this.bytes = bytes;
		}
	}

	@Nonnull
	public static InputStream download(@Nonnull String url) {
		try {
			// The whole response is read into memory, so the returned stream needs no network.
			return new ByteArrayInputStream(Downloader.download(url, null));
		} catch (DownloaderException e) {
			// Unchecked, so a task that lets it go ends with an error.
			throw new OmRuntimeException("Can't download", url, e);
		}
	}

	/**
	 * An https url is trusted through the keystore resource storeId.
	 */
	@Nonnull
	public static InputStream download(@Nonnull Resources res, int storeId, @Nonnull String url) {
		return download(res, storeId, url, null);
	}

	/**
	 * With params the request is a form POST, else a GET.
	 */
	@Nonnull
	public static InputStream download(@Nonnull Resources res, int storeId, @Nonnull String url,
			@Nullable Map<String, String> params) {
		try {
			return new ByteArrayInputStream(Downloader.download(res, storeId, url, params));
		} catch (DownloaderException e) {
			throw new OmRuntimeException("Can't download", url, e);
		}
	}

	/**
	 * Multipart POST of one file (Downloader sends a single part).
	 */
	@Nonnull
	public static InputStream download(@Nonnull String url, @Nonnull FilePart[] parts) {
		// Exactly one part is required; an empty array throws as well.
		if (parts.length != 1) {
			throw new IllegalArgumentException("One file part is sent, not " + parts.length);
		}
		FilePart part = parts[0];
		try {
			return new ByteArrayInputStream(Downloader.download(url, part.bytes, part.name, part.fileName));
		} catch (DownloaderException e) {
			throw new OmRuntimeException("Can't upload", url, e);
		}
	}

	@Nonnull
	public static byte[] readBytesAndCloseStream(@Nonnull InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads in 4096-byte chunks; read returns -1 at the end of the stream.
		byte[] buffer = new byte[4096];
		try {
			try {
				int count;
				while ((count = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, count);
				}
			} finally {
				// The stream is closed even when reading fails. A failure in close is wrapped too.
				is.close();
			}
		} catch (IOException e) {
			throw new OmRuntimeException("Can't read stream", e);
		}
		return NonnullableCasts.byteArrayOutputStreamToByteArray(baos);
	}

	@Nonnull
	public static String readStringAndCloseStream(@Nonnull InputStream is) {
		// The bytes are decoded as UTF-8, whatever the server declares.
		return new String(readBytesAndCloseStream(is), StandardCharsets.UTF_8);
	}

	private Network() {}
}
