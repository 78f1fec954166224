/*
 * Keeps one decoded drawing in three app-private files: an info file holding a fixed binary
 * header, a zlib-deflated actions file, and a raw addons file. saveDailyLg lets an ILocalWriter
 * fill the actions and addons streams, then writes the info file from the LgInfo it returns;
 * getDailyLgInfo and getDailyActionsFile read the parts back. A read IOException, or any write
 * failure other than failing to open a file, removes all three files before a WtfException is
 * thrown. LgInfo can also travel through a Bundle carrying the same six fields.
 */
package com.veltania.lg.daily.helpers;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.log.Log;

import com.veltania.lg.daily.helpers.InAppDataJava.LgInfo;

public class StorageHelper {
	private static final String DAILY_LG_INFO = "dailyLgInfo.dat";
    private static final String DAILY_LG_ACTIONS = "dailyLgActions.dat";
    private static final String DAILY_LG_ADDONS = "dailyLgAddons.dat";
	
    /**
     * These keys must match those read by extractInfoFromBundle exactly.
     */
    @Nonnull
    public static Bundle packInfoToBundle(final @Nonnull LgInfo lgInfo) {
    	final Bundle info = new Bundle();
		info.putInt("actionsNumber", lgInfo.actionsNumber);
		info.putString("serverId", lgInfo.serverId);
		info.putInt("speed", lgInfo.speed);
		info.putInt("width", lgInfo.size.w);
		info.putInt("height", lgInfo.size.h);
		info.putInt("rotation", lgInfo.rotationIndex);

		return info;
    }

    
    @Nonnull
    public static LgInfo extractInfoFromBundle(final @Nonnull Bundle bundle) {
		int actionsNumber = bundle.getInt("actionsNumber");
		String serverId = bundle.getString("serverId");
		int speed = bundle.getInt("speed");
		int width = bundle.getInt("width");
		int height = bundle.getInt("height");
		int rotationIndex = bundle.getInt("rotation");

    	return new LgInfo(serverId, actionsNumber, speed, width, height, rotationIndex);
    }

    /**
     * An implementation writes actions and addons to the given streams and returns the header;
     * closing the streams is done by saveActions.
     */
    public static interface ILocalWriter {
    	/**
    	 * May return null when problems with data format.
    	 */
    	@Nullable
    			LgInfo writeToOutputStream(
    			final @Nonnull OutputStream osActions,
    			final @Nonnull OutputStream osAddons
    			) throws IOException;
    }

    /**
     * DailyLg is packed in three parts (Info, Actions, Addons). To get complete DailyLg
     * we need to read all 3 parts of it.
     */

    public static class WtfException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * The constructor is package-private, so only code in this package creates the exception.
		 */
		WtfException(String message, Throwable cause){
    	super(message, cause);
    }
    }
    
    /**
     * Returns null when no info file exists. The layout read here must stay in step with the one
     * written in saveDailyLg.
     */
    public static @Nullable LgInfo getDailyLgInfo (final @Nonnull Context context) throws WtfException {
        try {
            DataInputStream dis = new DataInputStream( 
            	new BufferedInputStream(context.openFileInput(DAILY_LG_INFO)));
    		try {
	            String serverId = null;
	            // A length of 0 or less means there is no serverId, so an empty serverId saved by
	            // saveDailyLg reads back as null.
	            final int len = dis.readInt();
	            if (0 < len) {
	                final char[] serverIdBufChars = new char[len];
	
	                for (int i = 0; i < len; ++i) {
	                    // readChar consumes two bytes per char, matching writeChars on the write
	                    // side.
	                    serverIdBufChars[i] = dis.readChar();
	                }
	                serverId = new String(serverIdBufChars);
	            }
	            final int actionsNumber = dis.readInt();
	            final int speed = dis.readInt();
	            final int width = dis.readInt();
	            final int height = dis.readInt();
	            final int rotationIndex = dis.readInt();
	            
	            return new LgInfo(serverId, actionsNumber, speed, width, height, rotationIndex);
    		} finally {
    			dis.close();
    		}
		} catch (final FileNotFoundException e) {
			Log.i("There are no saved dailyLg", e);
			return null;
        } catch (final IOException e) {
            Log.e("Can't read dailyLg info from file", e);
            // A short or unreadable info file causes all three parts to be deleted.
            removeDailyLg(context);
            throw new WtfException("Can't read dailyLg info from file", e);
        } 
    }
    
    // zone has to be inflated in call side.
    @Nullable
    public static byte[] getDailyActionsFile(final @Nonnull Context context) throws WtfException {
        try {
            final InputStream is = new BufferedInputStream(context.openFileInput(DAILY_LG_ACTIONS));
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		try {
    			int len;
    			byte[] buf = new byte[200000];
    			while (0 < (len = is.read(buf))) {
    	            bos.write(buf, 0, len);
    			}
				is.close();
    	        
				return bos.toByteArray();
    		} finally {
				is.close();
    		}
		} catch (final FileNotFoundException e) {
			Log.i("There are no saved dailyLg", e);
			return null;
        } catch (final IOException e) {
            Log.e("Can't read dailyLg actions from file", e);
            removeDailyLg(context);
            throw new WtfException("Can't read dailyLg actions from file", e);
        }
    }

	/**
	 * Actions and addons are written first; the info file is written only if the writer produced a
	 * result, so its presence marks a complete save. Without a result all three parts are removed.
	 */
	public static void saveDailyLg(final @Nonnull Context context, final @Nonnull ILocalWriter writer) throws WtfException {
		// The writer runs first. A null result means it produced no header, and the actions and
		// addons it may have partly written are deleted.
		final LgInfo result = saveActions(context, writer);
		if (null == result) {
			Log.i("Can't decode intertet graffiti. Result is null");
			removeDailyLg(context);
			return;
		}

        try {
            DataOutputStream dos = new DataOutputStream( 
            		new BufferedOutputStream(context.openFileOutput( DAILY_LG_INFO , Context.MODE_PRIVATE)));
    		try {
	            // The layout is an int char count, then the chars at two bytes each, then five
	            // ints in this order. A serverId of "ab" therefore gives 4 + 4 + 20 = 28 bytes.
	            if (null != result.serverId) {
	                dos.writeInt(result.serverId.length());
	                dos.writeChars(result.serverId);
	            } else {
	                dos.writeInt(0);
	            }
	            dos.writeInt(result.actionsNumber);
	            dos.writeInt(result.speed);
	            dos.writeInt(result.size.w);
	            dos.writeInt(result.size.h);
	            dos.writeInt(result.rotationIndex);
    		} finally {
    			dos.close();
    		}
		} catch (final FileNotFoundException e) {
        	Log.e("Can't open dailyLg info file", e);
			throw new WtfException("Can't open dailyLg info File", e);
        } catch (IOException e) {
        	Log.e("Can't write dailyLg info to file", e);
			removeDailyLg(context);
			throw new WtfException("Can't write dailyLg info to File", e);
        } 
	}

	/**
	 * @return info produced by the writer, or null if it couldn't decode the data.
	 * @throws WtfException 
	 */
	@Nullable
	private static LgInfo saveActions(
			final @Nonnull Context context, 
			final @Nonnull ILocalWriter writer) throws WtfException {
		
        try {
            // Only the actions stream is compressed; addons are stored exactly as the writer
            // writes them.
            DeflaterOutputStream dos = new DeflaterOutputStream(
            		new BufferedOutputStream(context.openFileOutput(DAILY_LG_ACTIONS, Context.MODE_PRIVATE)));
			final OutputStream osAddons = new BufferedOutputStream(context.openFileOutput(DAILY_LG_ADDONS, Context.MODE_PRIVATE));
    		try {
    			// Returns the writer's result, which may be null.
    			return writer.writeToOutputStream(dos, osAddons);
    		} finally {
    			// Closing the DeflaterOutputStream finishes the compressed data, which
    			// getDailyActionsFile callers then inflate. An IOException from the writer or from
    			// either close deletes all parts.
    			osAddons.close();
    			dos.close();
    		}
		} catch (final FileNotFoundException e) {
        	Log.e("Can't open dailyLg actionsfile", e);
			throw new WtfException("Can't open dailyLg actionsFile", e);
        } catch (IOException e) {
        	Log.e("Can't close dailyLg file", e);
			removeDailyLg(context);
			throw new WtfException("Can't close dailyLg actionsFile", e);
        } 
	}
	
	/**
	 * A null context does nothing. deleteFile returns false for a missing file rather than
	 * throwing, so each of the three deletions is attempted whichever files exist.
	 */
	private static void removeDailyLg(final @Nullable Context context) {
		if (null != context) {
			context.deleteFile(DAILY_LG_ACTIONS);
			context.deleteFile(DAILY_LG_ADDONS);
			context.deleteFile(DAILY_LG_INFO);
		}
	}
}
