package com.torlaren.minhang.yuan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

public class FileUtil {

    private static final String TAG = "FileUtil";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Copies the file src to dst, creating dst's folder when needed. */
    public static void copyFile(String dst, String src) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            createFile(dst, in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /** Copies the file or folder from into to, with everything below it. False on any failure. */
    public static boolean copyRecursively(String to, String from) {
        File src = new File(from);
        if (!src.exists()) {
            return false;
        }
        try {
            if (src.isDirectory()) {
                File dst = new File(to);
                if (!dst.isDirectory() && !dst.mkdirs()) {
                    return false;
                }
                String[] names = src.list();
                if (names != null) {
                    for (String name : names) {
                        if (!copyRecursively(to + File.separator + name, from + File.separator + name)) {
                            return false;
                        }
                    }
                }
            } else {
                copyFile(to, from);
            }
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "copy " + from + " to " + to, e);
            return false;
        }
    }

    /** Writes everything from input into the file at path (replacing it). The input stays open. */
    public static void createFile(String path, InputStream input) throws IOException {
        FileOutputStream out = openOutputStream(new File(path));
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /** Deletes the file if it is there; null and failures are ignored. */
    public static void deleteFileSilently(String filePath) {
        if (filePath == null) {
            return;
        }
        File f = new File(filePath);
        if (f.exists() && !f.delete()) {
            LogUtils.w("Cannot delete " + filePath);
        }
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void fileDelete(String path) {
        if (path == null) {
            return;
        }
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (f.exists() && !f.delete()) {
            LogUtils.w("Cannot delete " + f.getAbsolutePath());
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** e.g. 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB". */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** Lower-case hex md5 of the file's bytes, or null when it cannot be read. */
    public static String genFileMd5(String filePath) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            return md5BytesToString(digest.digest());
        } catch (IOException e) {
            LogUtils.e(TAG, "md5 of " + filePath, e);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(TAG, "md5 of " + filePath, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return null;
    }

    /** Total size in bytes of all files below dir (or of dir itself when it is a file). */
    public static long getDirectorySize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirectorySize(child);
            }
        }
        return size;
    }

    /** Lower-case hex of the digest bytes. */
    public static String md5BytesToString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /** Opens the file for writing, creating its folder when needed. */
    public static FileOutputStream openOutputStream(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create folder " + parent);
        }
        return new FileOutputStream(file);
    }
}
