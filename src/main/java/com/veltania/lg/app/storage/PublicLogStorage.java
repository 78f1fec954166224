package com.veltania.lg.app.storage;

import android.content.Context;
import android.os.Environment;

import com.veltania.lg.log.NetLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Appends log messages to log.txt in the public LiveGraffiti folder on external storage and reads
 * that file back. A static lock shared by all instances serializes access. Messages are written
 * only while external storage is mounted; otherwise they are dropped.
 */
public class PublicLogStorage implements NetLog.ILogStorage {
    private static final String LOG_FILE = "log.txt";

    /**
     * A separate lock from AsLogStorage's, because the two write different files.
     */
    private static Object msMutex = new Object();
    @Nonnull private Context mContext;

    public PublicLogStorage(@Nonnull Context context) {
        mContext = context;
    }

    @Override
    public void log(String msg) {
        synchronized(msMutex) {
            // An IOException is ignored, so log never throws.
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File storageDir = Environment.getExternalStorageDirectory();
                    File publicDir = new File(storageDir, FileTool.DIR_PUBLIC_PNG_NAME);
                    // mkdir does nothing when the folder exists; if it can't be made, opening the
                    // file fails and the message is dropped.
                    publicDir.mkdir();

                    File publicFile = new File(publicDir, LOG_FILE);
                    // true opens the file for appending, so earlier messages remain.
                    FileOutputStream fos = new FileOutputStream(publicFile, true);
                    byte[] bytes = EncodingUtils.convertStringToBytes(msg);
                    try {
                        fos.write(bytes);
                    } finally {
                        fos.close();
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public synchronized byte[] getAllLogs() {
        synchronized(msMutex) {
            // Same path that log writes to; FileTool.readFile returns null when the file is
            // missing or unreadable, including while storage is unmounted.
            return FileTool.readFile(new File(new File(Environment.getExternalStorageDirectory(),
                    FileTool.DIR_PUBLIC_PNG_NAME), LOG_FILE));
        }
    }

    @Override
    public synchronized void clearLogs() {
    }
}
