/*
 * Helpers for storing data: Java serialization of objects into and out of a cache directory,
 * copying a stream into a file, and checks of external storage state and free space. The read,
 * write and copy methods catch and log their errors, so callers see null, or a missing or partial
 * file, instead of an exception. The space checks go through getExternalAvailableSpace, which
 * works in whole megabytes, and compare its result with fixed thresholds.
 */
package com.calrevex.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class CacheUtils {
    /**
     * 1024 × 1024 bytes, the divisor that turns byte counts into whole megabytes.
     */
    public static final int SIZE_MB = 1048576;
    public static final int BUFFER_SIZE = 8 * 1024;
    public static final int SIZE_KB = 1024;
    /**
     * Both this and MIN_SD_CARD_SIZE are in megabytes, the unit getExternalAvailableSpace returns.
     */
    public static final int MIN_SPACE_LIMIT_FOR_TRACK = 10;
    public static final int MIN_SD_CARD_SIZE = 400;
    private static final String TAG = CacheUtils.class.getSimpleName();

    public static boolean createDir(File path, String dirName) {
        File newDir = new File(path, dirName);
        // exists() is also true for a plain file of that name, and then true is returned with no
        // directory created.
        return newDir.exists() || newDir.mkdirs();
    }

    /**
     * Returns null when the directory is null, the name is empty, the file is missing, or opening
     * or deserializing fails; the caller must cast the result to the type that was written.
     */
    public static Object readDataObjectFromCacheDir(File cacheDir, String fileName) {
        if (cacheDir != null && !TextUtils.isEmpty(fileName)) {
            Object data = null;
            File file = new File(cacheDir, fileName);
            if (!file.exists()) {
                return null;
            }
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                data = ois.readObject();
            } catch (Exception e) {
                Log.e(TAG, null, e);
            } finally {
                try {
                    fis.close();
                    ois.close();
                } catch (IOException e) {
                    Log.e(TAG, null, e);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Does nothing if any argument is null or the name is empty; errors are logged at debug level
     * only, so the caller cannot tell whether the object was written.
     */
    public static <T extends Serializable> void writeDataObjectToCacheDir(File cacheDir, T data,
                                                                          String fileName) {
        if (cacheDir != null && data != null && !TextUtils.isEmpty(fileName)) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            File writeFile = new File(cacheDir, fileName);
            if (writeFile.exists()) {
                // Removing the old file first means a failed write leaves no stale copy behind.
                writeFile.delete();
            }
            try {
                fos = new FileOutputStream(writeFile);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(data);
                oos.flush();

            } catch (Exception e) {
                Log.d(TAG, null, e);
            } finally {
                try {
                    fos.close();
                    oos.close();
                } catch (Exception e) {
                    Log.d(TAG, null, e);
                }
            }
        }
    }

    public static boolean checkSdCard() {
        String state = Environment.getExternalStorageState();
        boolean result = false;

        // Only a fully mounted medium counts; a read-only mount reports a different state string
        // and gives false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            result = true;
        }

        Log.d(TAG, "MEDIA_MOUNTED: " + result);

        return result;
    }

    public static boolean isExternalAvailableSpace(Context context) {
        long availableBytes = getExternalAvailableSpace(context);
        // Strictly greater: with the 400 MB minimum, exactly 400 MB available gives false and 401
        // MB gives true.
        return availableBytes > getMinimumNeededFreeSpace(context);
    }

    public static final long getMinimumNeededFreeSpace(Context context) {
        long minimumNeededFreeSpaceMb = MIN_SD_CARD_SIZE;
        File extFilesDir = context.getExternalFilesDir(null);
        long totalSize = extFilesDir == null ? 0 : extFilesDir.getTotalSpace();
        totalSize = totalSize / SIZE_MB;

        Log.d(TAG, "Total SD card memory: " + totalSize);

        // For example, 64 GB of total space is 65536 MB, and one tenth gives 6553 for the log.
        totalSize = totalSize / 10;

        Log.d(TAG, "need SD card memory: " + totalSize);

        // The computed share of the total size is only logged; the fixed minimum is returned.
        return minimumNeededFreeSpaceMb;
    }

    public static boolean isMinimumSpaceLimitAvailable(Context context) {
        int extSpace = getExternalAvailableSpace(context);
        // True only above 10 MB, so exactly 10 MB of usable space gives false.
        return extSpace > MIN_SPACE_LIMIT_FOR_TRACK;
    }

    /**
     * Integer division rounds down: 10,485,759 usable bytes give 9 MB, and 2,147,483,648 bytes
     * give 2048 MB. Without external storage there is no space.
     */
    public static int getExternalAvailableSpace(Context context) {
        File extFilesDir = context.getExternalFilesDir(null);
        long availableBytes = extFilesDir == null ? 0 : extFilesDir.getUsableSpace();
        availableBytes = availableBytes / SIZE_MB;

        Log.d(TAG, "Available SD card memory: " + Long.toString(availableBytes));

        return (int) availableBytes;
    }

    /**
     * Replaces any existing file at filePath; the input stream is not closed here and stays the
     * caller's to close, and on failure a partly written file can remain.
     */
    public static void copyFileFromStream(InputStream inputStream, File filePath) {
        final byte[] b = new byte[BUFFER_SIZE];

        OutputStream out = null;
        if (filePath.exists()) {
            filePath.delete();
        }

        Log.d(TAG, "copy(InputStream input, OutputStream output)");

        try {
            BufferedInputStream bin = new BufferedInputStream(inputStream, BUFFER_SIZE);

            out = new FileOutputStream(filePath);
            int count;
            // Each read yields up to 8192 bytes, and only the bytes actually read are written, so
            // a short final chunk is copied exactly.
            while ((count = bin.read(b, 0, BUFFER_SIZE)) != -1) {
                out.write(b, 0, count);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "msg:" + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
