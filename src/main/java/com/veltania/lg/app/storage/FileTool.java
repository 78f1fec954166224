package com.veltania.lg.app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.veltania.lg.app.tools.IWriteable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.cast.NonnullableCasts;
import org.valterio.tool.log.Log;

/**
 * Static helpers for files: writing an IWriteable to private storage, reading whole files into
 * memory, decoding bitmaps, copying private files, and publishing a stream into a public external
 * folder that the media scanner is told about. All reads and copies go through copyStreams. Most
 * helpers report failure by returning null; saveWriteable and copyFiles throw instead.
 */
public class FileTool {
    /**
     * Folder under the external storage root; PublicLogStorage writes its log there too.
     */
    public static final String DIR_PUBLIC_PNG_NAME = "LiveGraffiti";
    /**
     * Bytes requested per read in copyStreams.
     */
    private static final int BYTE_BUFFER_SIZE = 100000;

    public static void saveWriteable(@Nonnull Context context, @Nonnull String fileName, @Nonnull IWriteable subject)
            throws IOException {
        // MODE_PRIVATE replaces any existing content of the file.
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            subject.writeTo(fos);
        } finally {
            // The stream is closed even when writeTo throws, and the exception still reaches the
            // caller.
            fos.close();
        }
    }

    @Nullable
    public static String publicFile(@Nonnull Context context, @Nonnull String fileName, @Nonnull InputStream in) {
        String s = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File storageDir = Environment.getExternalStorageDirectory();
                File publicDir = new File(storageDir, DIR_PUBLIC_PNG_NAME);
                // An existing folder makes mkdir return false and the copy goes on; a folder that
                // can't be made shows up as an IOException from the output stream, giving null.
                publicDir.mkdir();
                File publicFile = new File(publicDir, fileName);
                FileOutputStream out = new FileOutputStream(publicFile);
                try {
                    copyStreams(in, out);
                } finally {
                    out.close();
                }
                // Asks the media scanner to add the new file so it shows up to other apps.
                MediaScannerConnection.scanFile(context, new String[]{publicFile.getPath()}, null, null);

                s = publicFile.getPath();
            }
        } catch (IOException e) {
        }

        return s;
    }

    @Nullable
    public static Bitmap getBitmapByFileName(@Nonnull Context context, @Nonnull String fileName,
                                             @Nullable BitmapFactory.Options options) {
        Bitmap bitmap = null;

        try {
            FileInputStream fis = context.openFileInput(fileName);
            if (fis == null) {
                Log.w(FileTool.class, "Can't open file with bitmap: " + fileName);
            } else {
                bitmap = getBitmapFromStream(fis, options);
                fis.close();
            }
        } catch (IOException e) {
            Log.w(FileTool.class, "Can't read graffiti preview from file", e);
        }

        return bitmap;
    }

    @Nullable
    public static byte[] readFile(@Nonnull Context context, @Nonnull String fileName) {
        byte[] bs;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            if (fis == null) {
                bs = null;
            } else {
                bs = readStream(fis);
                fis.close();
            }
        } catch (IOException e) {
            bs = null;
        }

        return bs;
    }

    /**
     * Reads a file given by its path, e.g. one outside the app's private files.
     */
    @Nullable
    public static byte[] readFile(@Nonnull File file) {
        // Any IOException, including a missing file, yields null.
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] bs = readStream(fis);
            fis.close();
            return bs;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copy file from one to other
     * @param context
     * @param src source file name
     * @param target target file name
     * @throws IOException
     * @throws FileToolException
     */
    public static void copyFiles(@Nonnull Context context, @Nonnull String src, @Nonnull String target)
        throws FileToolException, IOException {
        FileInputStream fis = context.openFileInput(src);
        if (fis == null) {
            throw new FileToolException("Can't open file: " + src);
        }

        // The target is created or overwritten in private mode.
        FileOutputStream fout = context.openFileOutput(target, Context.MODE_PRIVATE);
        if (fout == null) {
            throw new FileToolException("Can't open file: " + target);
        }

        // Both streams are closed after the copy; an IOException from the copy still propagates.
        try {
            copyStreams(fis, fout);
        } finally {
            fis.close();
            fout.close();
        }
    }

    @Nonnull
    private static byte[] readStream(@Nonnull InputStream fis) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        copyStreams(fis, bout);

        byte[] result = NonnullableCasts.byteArrayOutputStreamToByteArray(bout);

        bout.close();

        return result;
    }

    /**
     * Reads chunks until read returns -1 and writes only numRead bytes, so a short final chunk
     * writes no stale bytes. Neither stream is closed here.
     */
    private static void copyStreams(@Nonnull InputStream fis, @Nonnull OutputStream fout) throws IOException {
        while (true) {
            byte[] buffer = new byte[BYTE_BUFFER_SIZE];
            int numRead;

            numRead = fis.read(buffer);
            if (numRead == -1) {
                break;
            }

            fout.write(buffer, 0, numRead);
        }
    }

    @Nullable
    private static Bitmap getBitmapFromStream(@Nonnull InputStream is, @Nullable BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(is, null, options);
    }

    public static class FileToolException extends Exception {
        private static final long serialVersionUID = 1L;
        private static final String CANT_OPEN_FILE = "Can't open file";

        public FileToolException(String error) {
            super(error);
        }
    }
}
