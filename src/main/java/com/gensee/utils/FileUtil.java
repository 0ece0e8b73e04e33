/*
 * Small file helpers around the Android cache directory: creating a named subfolder, writing a
 * byte array into it, reading a whole file and deleting recursively.
 */
package com.gensee.utils;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /** 应用缓存目录下的子目录（不存在则创建），返回其绝对路径，不带结尾的分隔符 */
    public static String getCachDir(Context c, String name) {
        File dir = new File(c.getCacheDir(), name);
        // A mkdirs failure is only logged; the path is returned anyway, so a later write there
        // fails instead.
        if (!dir.exists() && !dir.mkdirs()) {
            GenseeLog.w(TAG, "getCachDir mkdirs failed " + dir);
        }
        return dir.getAbsolutePath();
    }

    /** 写入缓存目录 dir 下的 fileName，返回文件路径，失败返回 null */
    public static String saveToCache(Context c, String dir, String fileName, byte[] data) {
        if (c == null || data == null) {
            return null;
        }
        // fileName is resolved inside that folder, and an existing file is overwritten because
        // FileOutputStream opens without append.
        File f = new File(getCachDir(c, dir), fileName);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            return f.getAbsolutePath();
        } catch (IOException e) {
            GenseeLog.e(TAG, "saveToCache " + e);
            return null;
        }
    }

    /** 读出整个文件 */
    public static byte[] readFile(File f) throws IOException {
        byte[] d = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            // readFully throws EOFException if the file holds fewer bytes than length() reported.
            in.readFully(d);
        }
        return d;
    }

    /** 删除文件，目录连同其内容一起删除 */
    public static void deleteFile(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        // listFiles returns null for a plain file, so only directories recurse; children go first
        // because a directory must be empty before it can be deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        f.delete();
    }
}
