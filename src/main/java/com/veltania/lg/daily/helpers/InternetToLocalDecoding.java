/*
 * Converts a downloaded drawing into the local form. After DecodingJava reads the format version,
 * only "05" is handled: its header tags are skipped, and the unpacked body is split at the first
 * '.', with the part before going to the actions stream and the part after to the addons stream.
 * The number of ';' characters before the '.' becomes the action count, and the addons are parsed
 * into an LgInfo giving size, rotation and speed, with defaults for anything absent. Any other
 * version yields null and writes nothing to either output.
 */
package com.veltania.lg.daily.helpers;

import static com.veltania.lg.daily.helpers.InAppDataJava.RI_NORTH;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.cast.NonnullableCasts;

import com.veltania.lg.daily.helpers.Addons.NormalAddon;
import com.veltania.lg.daily.helpers.InAppDataJava.LgInfo;
import com.veltania.lg.daily.helpers.StreamJava.IStream;

/**
* Center of decoding Internet "archive" file format to local daily lg format
*/
public class InternetToLocalDecoding {

	public static final int DEFAULT_HEIGHT = 350;

	public static final int DEFAULT_WIDTH = 700;

	public static final int DEFAULT_ROTATION_INDEX = RI_NORTH;

	public static final int DEFAULT_SPEED = 4;

	@Nullable
	public static LgInfo decodeFromLgToLocal(
			final @Nonnull InputStream isLg,
			final @Nonnull OutputStream osLocal,
			final @Nonnull OutputStream osAddons) throws IOException {

		String formatVersion = DecodingJava.getLgFormatVersion(isLg);

		if( "05".equals(formatVersion) ) {
			return decodeFrom05ToLocal(isLg, osLocal, osAddons);
		}
		
		return null;
	}
	
	@Nonnull
	private static LgInfo decodeFrom05ToLocal(
			final @Nonnull InputStream is, 
			final @Nonnull OutputStream osActions, 
			final @Nonnull OutputStream osAddons) throws IOException {
		
		
		// skip of all optional tags
		DecodingJava.skipInfo(is);
        InputStream infl_05 = DecodingJava.unpackStream(is);
		
		// Main loop.
		// Read _fast_ while reading actions and building actions count
        // If encounter "." -- leave this job to slow addons reading and exit fast
        // reading from inflater.		
		
		boolean endOfStream = false;
		
		// Each chunk is scanned in place. Bytes before a '.' are written to osActions, and the
		// rest of that same chunk after the '.' is remembered by offset and length. For a chunk
		// "a;b;.w" of length 6, bi stops at 4, two actions are counted, "a;b;" is written, and the
		// addons start at index 5 with length 1.
		byte[] buf = new byte[200000];
		int len;
		int bi = 0;
		int actionsNumber = 0;
		boolean addonsRead = false;
		int offset_of_addons_start = 0;
		int length_of_addons = 0;

		while(!addonsRead) {
			len = infl_05.read(buf);
			if (len <= 0) {
				endOfStream = true;
				break;
			}
			for( bi = 0; bi < len; ++bi ) {
				if(buf[bi] == '.') {
					offset_of_addons_start = bi + 1;
					length_of_addons = len - offset_of_addons_start;
					len = bi;
					addonsRead = true;
					break;
				} else if(buf[bi] == ';') {
					actionsNumber++;
				}
			}
			// When no '.' was found, bi equals len and the whole chunk is written; otherwise the
			// '.' itself is excluded.
			osActions.write(buf, 0, bi);
		}
		// endOfStream is true only when the data ended before any '.'. In that case osAddons
		// receives nothing and the default header is returned.
		if(!endOfStream){		
			// Read all other addons (slow part)
			
			ByteArrayOutputStream addons_bytes_buffer = new ByteArrayOutputStream();
			// The tail of the chunk holding the '.' must be copied out before buf is overwritten
			// by the following reads.
			addons_bytes_buffer.write(buf, offset_of_addons_start, length_of_addons);
			while((len = infl_05.read(buf)) > 0) {
				addons_bytes_buffer.write(buf, 0, len);
			}
			addons_bytes_buffer.writeTo(osAddons);
			return extractLgInfoFromAddons(
						actionsNumber, 
						NonnullableCasts.byteArrayOutputStreamToByteArray(addons_bytes_buffer));
		} else {
			return new LgInfo(null, actionsNumber, DEFAULT_SPEED, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_ROTATION_INDEX);
		}
	}
	
	@Nonnull
	private static LgInfo extractLgInfoFromAddons(
			final int actionsNumber, 
			final @Nonnull byte[] addonsArray) {
		
		int width = DEFAULT_WIDTH;
		int height = DEFAULT_HEIGHT;
		int rotationIndex = DEFAULT_ROTATION_INDEX;
		int speed = DEFAULT_SPEED;
		
		IStream<NormalAddon> stream = Addons.createNormalAddonsStream(addonsArray);
		NormalAddon a;
		
		a = findAddonByKey("width", stream);
		if (a == null) {
			width = DEFAULT_WIDTH; 
		} else {
			// Integer.parseInt throws NumberFormatException on a non-numeric value, and that
			// exception propagates out of decodeFromLgToLocal.
			width = Integer.parseInt(a.value);
		}
		
		a = findAddonByKey("heigh", stream);
		if (a == null) {
			height = DEFAULT_HEIGHT; 
		} else {
			height = Integer.parseInt(a.value);
		}
		
		a = findAddonByKey("rotat", stream);
		if (a != null) {
			// Only the first character is used, as a single digit: "2" gives 2. The value is not
			// range-checked.
			rotationIndex = a.value.charAt(0) - '0';
		}
		
		a = findAddonByKey("speed", stream);
		if (a == null) {
			speed = DEFAULT_SPEED; 
		} else {
			speed = Integer.parseInt(a.value);
		}

		return new LgInfo(
				null, 
				actionsNumber, 
				speed, 
				width, 
				height, 
				rotationIndex);
	}
	
	@Nullable
	private static NormalAddon findAddonByKey(
			final @Nonnull String key,
			IStream<NormalAddon> stream) {
		// Only the local parameter is advanced, and extractLgInfoFromAddons passes the same stream
		// reference to every lookup. The first entry with a matching key wins and later duplicates
		// are ignored; returns null when none matches.
		while( ! stream.isEmpty()) {
			NormalAddon a = stream.getHead();
			if( a.key.equals(key)) {
				return a;
			} else {
				stream = stream.getTail();
			}
		}
		return null;
	}
	
}
