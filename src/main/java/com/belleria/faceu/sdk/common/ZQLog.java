/*
 * All state is static and process-wide, and both log and flushLogCache are synchronized on the
 * class. File output is deferred: lines build up in sCache, and nothing reaches disk until
 * flushLogCache runs, either directly or through the next setLogFile. Turning debug off does not
 * stop caching while a log file is set.
 */
package com.belleria.faceu.sdk.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK 日志：debug 打开时写 logcat；setLogFile 打开时另把日志缓存起来，flushLogCache 时追加写入
 * logPath/name.log。消息为 null 时按 "null" 记录。
 */
public class ZQLog {

    private static boolean sDebug = false;
    private static String sLogPath = null;
    private static String sLogFile = null;
    private static final StringBuilder sCache = new StringBuilder();

    public static void setLogDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setLogPath(String path) {
        sLogPath = path;
    }

    /**
     * 切换日志文件前先把已缓存的日志写入旧文件。
     */
    public static void setLogFile(String name, boolean enable) {
        flushLogCache();
        sLogFile = enable ? name : null;
    }

    public static synchronized void flushLogCache() {
        if (sLogFile == null || sCache.length() == 0) {
            return;
        }
        // With no path set, the file goes to the external storage root.
        String path = sLogPath != null ? sLogPath : Environment.getExternalStorageDirectory().getPath();
        // Opened in append mode, so each flush adds to what earlier flushes wrote.
        try (FileWriter writer = new FileWriter(new File(path, sLogFile + ".log"), true)) {
            writer.write(sCache.toString());
        } catch (IOException e) {
            Log.w("ZQLog", String.valueOf(e.getMessage()));
        }
        // The cache is cleared even when the write failed, so those lines are dropped rather than
        // retried.
        sCache.setLength(0);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    private static synchronized void log(int priority, String tag, String msg, Throwable tr) {
        // Null messages and tags become "null" instead of throwing; a Throwable's stack trace
        // follows on new lines.
        String text = String.valueOf(msg) + (tr == null ? "" : '\n' + Log.getStackTraceString(tr));
        if (sDebug) {
            Log.println(priority, String.valueOf(tag), text);
        }
        if (sLogFile != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // Cached line format: "yyyy-MM-dd HH:mm:ss.SSS tag: text".
            sCache.append(time).append(' ').append(tag).append(": ").append(text).append('\n');
        }
    }
}
