/*
 * Clears this app's cache by emptying the internal cache directory, the external cache directory
 * when storage is mounted, and the WebView cache database and folders. cleanApplicationData is the
 * single entry point, and every step ends in deleteFilesByDirectory, which empties a directory
 * recursively but keeps the directory itself. Failures are only logged, so a partial clean never
 * throws.
 */
package com.renbetro.client.user.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除本应用的缓存：内部缓存目录、外部缓存目录以及 WebView 的缓存。
 * 不动 SharedPreferences（常量、登录信息等都保存在那里）。
 */
public class CacheManager {

    private CacheManager() {
    }

    /**
     * The three steps are independent, and each one returns quietly when its directory is absent,
     * so a call on a fresh install does nothing.
     */
    public static void cleanApplicationData(Context context) {
        cleanInternalCache(context);
        cleanExternalCache(context);
        cleanWebViewCache(context);
    }

    /**
     * 清除 /data/data/包名/cache 下的内容
     */
    private static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    /**
     * 清除 /sdcard/Android/data/包名/cache 下的内容
     */
    private static void cleanExternalCache(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable. The mounted
        // check avoids the call then, and the null guard in deleteFilesByDirectory covers the
        // rest.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    /**
     * 清除 WebView 的缓存数据库和缓存目录（不动它的 cookie）
     */
    private static void cleanWebViewCache(Context context) {
        context.deleteDatabase("webviewCache.db");
        String dataDir = context.getApplicationInfo().dataDir;
        deleteFilesByDirectory(new File(dataDir, "app_webview/Cache"));
        deleteFilesByDirectory(new File(dataDir, "app_appcache"));
    }

    /**
     * 删除目录中的全部文件和子目录，目录本身保留
     */
    private static void deleteFilesByDirectory(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children go first because File.delete on a directory only succeeds once it is empty.
            // For cache/a/b.txt the recursion removes b.txt, then this loop deletes a.
            if (file.isDirectory()) {
                deleteFilesByDirectory(file);
            }
            if (!file.delete()) {
                LogUtil.i("CacheManager", "删除失败 " + file.getAbsolutePath());
            }
        }
    }
}
