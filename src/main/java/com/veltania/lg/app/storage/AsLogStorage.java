/*
 * Appends log messages to log.txt in the app's private files and reads it back or deletes it.
 * Every access holds one static lock shared by all instances, so writes, reads and deletes of the
 * file never overlap.
 */
package com.veltania.lg.app.storage;

import android.content.Context;

import com.veltania.lg.log.NetLog;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

public class AsLogStorage implements NetLog.ILogStorage {
    private static final String LOG_FILE = "log.txt";
    
    private static Object msMutex = new Object();
    @Nonnull private Context mContext;
    
    public AsLogStorage(@Nonnull Context context) {
        mContext = context;
    }

    @Override
    public void log(String msg) {
        synchronized(msMutex) {
            // An IOException is ignored, so log never throws and the message is lost.
            try {
                // MODE_APPEND keeps earlier messages; the file is opened and closed for each
                // message.
                FileOutputStream fos = mContext.openFileOutput(LOG_FILE, Context.MODE_APPEND);
                byte[] bytes = EncodingUtils.convertStringToBytes(msg);
                try {
                    fos.write(bytes);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public synchronized byte[] getAllLogs() {
        synchronized(msMutex) {
            // Null when the file is absent or can't be read.
            return FileTool.readFile(mContext, LOG_FILE);
        }
    }

    @Override
    public synchronized void clearLogs() {
        synchronized(msMutex) {
            mContext.deleteFile(LOG_FILE);
        }
    }

}
