/*
 * Moves graffiti between AsDbStorage and a text format with one field per line.
 * readGraffitiFromStorage exports one stored graffiti to external storage as eight lines:
 * compressed actions, internal addons, empty file addons and a PNG preview (each Base64-encoded),
 * then a placeholder flag, frame count, local id and server id. saveToStorage reads that format
 * from a raw resource through Item. If no graffiti with the same server id exists yet, it creates
 * one, decodes the actions into storage and records the server id. Item reads fields by position,
 * so its read order must match the write order here.
 */
package com.veltania.lg.app.storage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.veltania.lg.download.Decoder05;
import com.veltania.tools.errors.OutOfMemoryException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class ResourceHelper {
    /**
     * Written after every field so that Item can read each one back with BufferedReader.readLine.
     */
    private static final char LN = '\n'; // \n for **nix
    private AsDbStorage mStorage;
    private Context mContext;
    /**
     * Passed unchanged to Decoder05.decodeActions each time a new graffiti is saved.
     */
    private int mBlockSize;
    
    public ResourceHelper(AsDbStorage storage, Context context, int blockSize) {
        mStorage = storage;
        mContext = context;
        mBlockSize = blockSize;
    }
    
    /**
     * Writes the graffiti with the given {@code serverId} from table lgs to file {@code fileName}
     * in the LiveGraffiti directory on external storage.
     */
    public void readGraffitiFromStorage(String serverId, String fileName) {
        long lgId = mStorage.getLgIdByServerId(serverId);
        IBlockGuideStorage.LgData data = mStorage.getLgDataByLgId(lgId);
        // The encoded actions string is turned into bytes, compressed, then Base64-encoded; Item
        // reverses this with a Base64 decode followed by uncompress.
        byte[] actions = EncodingUtils.encodeByBase64(EncodingUtils.compress(mStorage.encodeActions(lgId, null).getBytes()));
        byte[] internalAddons = EncodingUtils.encodeByBase64(data.internalAddons);
        // File addons are always exported empty, so the third line holds only the Base64 form of
        // zero bytes.
        byte[] fileAddons = EncodingUtils.encodeByBase64(new byte[0]);
        Bitmap bmp = mStorage.getBitmapByLgId(lgId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] previewPng = EncodingUtils.encodeByBase64(out.toByteArray());
        // The fifth line is always "true" here, and Item parses this same line into isExternal.
        String isPlaceholder = "true";
        long framesNumber = data.length;
        File root = Environment.getExternalStorageDirectory(); 
        File dir = new File (root, FileTool.DIR_PUBLIC_PNG_NAME);
        dir.mkdir();
        File myFile = new File (dir, fileName);
        FileOutputStream stream;
        try {
            // The write order fixes the line positions Item depends on: 1 actions, 2 internal
            // addons, 3 file addons, 4 preview, 5 flag, 6 frame count, 7 local id, 8 server id.
            stream = new FileOutputStream(myFile);
            writeln(stream, actions);
            writeln(stream, internalAddons);
            writeln(stream, fileAddons);
            writeln(stream, previewPng);
            writeln(stream, isPlaceholder.getBytes());
            writeln(stream, Long.toString(framesNumber).getBytes());
            writeln(stream, Long.toString(lgId).getBytes());
            writeln(stream, serverId.getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }
    
    /**
     * Saves placeholder lg to storage
     */
    public void saveToStorage(int resourceId, Listeners.IListenerInt pl, ICancelledInfo ci) {
        try {
            // Each caught failure is only logged, so the caller gets no result that says whether
            // the graffiti was saved.
            saveItem(new Item(resourceId, mContext.getResources()), pl, ci);
        } catch (IOException e) {
            Log.w(getClass(), "Can't save default graffiti", e);
        } catch (DataFormatException e) {
            Log.w(getClass(), "Can't decompress actions in default graffiti", e);
            
        } catch (OutOfMemoryException e) {
            Log.w(getClass(), "Not enough memory for saving default graffiti", e);
        } catch (OutOfMemoryError e) {
            Log.w(getClass(), "Not enough memory for saving default graffiti", e);
        }
    }
    
    /**
     * OutputStream.write(int) writes only the low eight bits, so each field ends with a single
     * 0x0A byte.
     */
    private void writeln(OutputStream stream, byte[] data) throws IOException {
        stream.write(data);
        stream.write(LN);
    }
    
    private long saveItem(Item item, 
                          Listeners.IListenerInt pl, ICancelledInfo ci) throws OutOfMemoryException {
        // A positive id means a graffiti with this server id is already stored. That id is
        // returned and nothing is decoded, so repeated calls for the same resource add no second
        // copy.
        long lgId = mStorage.getLgIdByServerId(item.serverId);
        if (lgId <= 0) {
            lgId = mStorage.createLg(item.internalAddons.getBytes());
            // DbLg is built from the internal addons text to supply the width and height the
            // decoder needs.
            DbLg lg = new DbLg(lgId, item.internalAddons.toString());
            // The actions were already uncompressed when Item was built; StringEmu lets the
            // decoder read windows of this text.
            StringEmu actionsContainer = new StringEmu(item.actions.toString());
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            Decoder05.decodeActions(actionsContainer, ci, pl, 
                                    lgId, lg.getWidth(), lg.getHeight(), 
                                    metrics.widthPixels, metrics.heightPixels, 
                                    mStorage, mBlockSize);
            // The server id and external flag are stored only after decodeActions returns.
            mStorage.setLgParams(lgId, item.serverId, item.isExternal);
        }
        return lgId;
    }
    
    /**
     * One graffiti read from a raw resource in the eight-line format; the constructor consumes and
     * closes the stream.
     */
    private static class Item {
        public ByteBuffer actions;
        public ByteBuffer internalAddons;
        public boolean isExternal;
        public String serverId;
        
        public Item(int resourceId, Resources res) throws IOException, DataFormatException {
            InputStream stream = res.openRawResource(resourceId);
            InputStreamReader inR = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(inR);
            actions = new ByteBuffer().append(EncodingUtils.uncompress(readLine(br)));
            internalAddons = new ByteBuffer().append(readLine(br));
            br.readLine();
            br.readLine();
            // parseBoolean returns true only for "true" in any letter case; any other text, or
            // null for a missing line, gives false.
            isExternal = Boolean.parseBoolean(br.readLine());
            br.readLine();
            br.readLine();
            serverId = br.readLine();
            br.close();
            inR.close();
            stream.close();
        }
        
        private byte[] readLine(BufferedReader br) throws IOException {
            return EncodingUtils.decodeByBase64(br.readLine());
        }
    }
}
