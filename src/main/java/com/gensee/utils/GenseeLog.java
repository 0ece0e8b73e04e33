/*
 * Writes each log line to logcat and, once init has set a directory, appends it to rt.log in app
 * storage; exceptions also go to stack.log. zipFile packs those files with an info.txt into
 * log.zip, and rtReport uploads that zip, or a stack-only zip, and deletes stack.log on success. A
 * GenseeLog instance registered as the entry supplies webcast and user identity for reports, and
 * it batches track lines to a web api on its own single-thread executor. Before init, file writes
 * are skipped silently.
 */
package com.gensee.utils;

import android.content.Context;
import android.util.Log;

import com.gensee.common.GenseeConfig;
import com.gensee.common.ServiceType;
import com.gensee.entity.LoginResEntity;
import com.gensee.net.HttpReq;
import com.gensee.utils.upload.LogProperty;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** 日志：logcat 与日志文件；诊断日志打包上传；实例为跟踪日志的入口 */
public class GenseeLog {
    private static final String TAG = "GenseeLog";
    private static final String CUR_LOG = "rt.log";
    private static final String STACK = "stack.log";
    private static final String ZIP = "log.zip";
    /**
     * volatile: set by init and read without locking by every logging call.
     */
    private static volatile File logDir;
    /**
     * Swapped by setLogEntry and clearLogEntry; readers copy it to a local first, so a concurrent
     * clear cannot null it in the middle of use.
     */
    private static volatile GenseeLog entry;

    private String webcastId = "", userId = "", nickName = "";
    /**
     * Track lines waiting for upload, guarded by the instance lock and emptied by flush.
     */
    private final List<String> tracks = new ArrayList<>();
    /**
     * Null until startUploadTrackLog succeeds; its non-null value is what stops a second start
     * from creating another executor.
     */
    private ExecutorService uploader;
    private String trackUrl;

    /** 日志文件放在应用目录下 */
    public static void init(Context c) {
        if (c != null) {
            // A directory named rt.log that also holds the file rt.log; if mkdirs fails, later
            // appends throw IOException, and append ignores it.
            File d = new File(c.getFilesDir(), "rt.log");
            d.mkdirs();
            logDir = d;
        }
    }

    public static boolean isInited() {
        return logDir != null;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void d(String tag, String msg, String more) {
        // more is appended directly, with no separator.
        d(tag, msg + more);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    /** 异常写入 stack 文件，诊断时可单独上报 */
    public static void e(Throwable t) {
        StringWriter sw = new StringWriter();
        // The full trace goes to rt.log through e() and, separately, to stack.log, so rtReport can
        // send it on its own.
        t.printStackTrace(new PrintWriter(sw));
        e(TAG, sw.toString());
        append(STACK, System.currentTimeMillis() + " " + sw);
    }

    private static void write(String level, String tag, String msg) {
        append(CUR_LOG, System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg);
    }

    /**
     * Static synchronized, so lines from different threads never interleave in a file; each call
     * opens the file in append mode and closes it again.
     */
    private static synchronized void append(String name, String line) {
        File d = logDir;
        if (d == null) {
            return;
        }
        try (FileWriter w = new FileWriter(new File(d, name), true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
        }
    }

    public static boolean containsStackFile() {
        File d = logDir;
        return d != null && new File(d, STACK).exists();
    }

    /** 把日志文件（isZipCurLog 时含当前日志）与 stack 文件打进 log.zip */
    public static void zipFile(boolean isZipCurLog, String siteId, String liveId, String userId, String userNickName) {
        File d = logDir;
        if (d == null) {
            return;
        }
        String info = "siteId=" + siteId + "\nliveId=" + liveId + "\nuserId=" + userId + "\nnickName=" + userNickName
                + "\nversion=" + LogProperty.getIns().getSdkVersion() + "\n";
        // stack.log is always offered, and zip skips files that do not exist; for example,
        // zipFile(true, ...) with no crash yields info.txt and rt.log only.
        zip(new File(d, ZIP), info, new File(d, STACK), isZipCurLog ? new File(d, CUR_LOG) : null);
    }

    /**
     * Overwrites any earlier archive at out; info.txt is written first, then each existing file
     * under its bare name, each read fully into memory.
     */
    private static synchronized boolean zip(File out, String info, File... files) {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            zos.putNextEntry(new ZipEntry("info.txt"));
            zos.write(info.getBytes("UTF-8"));
            for (File f : files) {
                if (f != null && f.exists()) {
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    zos.write(FileUtil.readFile(f));
                }
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "zip " + e);
            return false;
        }
    }

    /**
     * 上传诊断日志（zipFile 打好的包；bOnlyReportStack 时只传 stack 文件），返回服务器给的 id，失败返回 null
     */
    public static String rtReport(String uploadUrl, String webApiUrl, Map<String, String> propertyList,
                                  Map<String, String> textList, boolean bOnlyReportStack, boolean deleteZip) {
        File d = logDir;
        if (d == null) {
            return null;
        }
        File stack = new File(d, STACK);
        File zip = new File(d, ZIP);
        // Stack-only mode builds a separate stack.zip and leaves log.zip untouched; with no stack
        // file it returns null at once.
        if (bOnlyReportStack) {
            zip = new File(d, "stack.zip");
            if (!stack.exists() || !zip(zip, "stack only\n", stack)) {
                return null;
            }
        }
        // uploadUrl wins when it is not blank; otherwise the web api base plus /upload/log is
        // used, and with neither the call returns null.
        String url = !StringUtil.isEmpty(uploadUrl) ? uploadUrl
                : StringUtil.isEmpty(webApiUrl) ? null : HttpReq.base(webApiUrl) + "/upload/log";
        if (url == null || !zip.exists()) {
            return null;
        }
        // Property and text fields merge into one form; on a duplicate key the textList value
        // wins.
        Map<String, String> fields = new HashMap<>(propertyList);
        fields.putAll(textList);
        try {
            JSONObject j = new JSONObject(HttpReq.upload(url, fields, zip));
            // A reply such as {"ok":false,"msg":"..."} logs the msg and keeps both stack.log and
            // the zip.
            if (!j.optBoolean("ok")) {
                w(TAG, "rtReport refused " + j.optString("msg"));
                return null;
            }
            // stack.log is removed only after a successful upload, so a crash trace survives
            // failures; log.zip is removed only if deleteZip is set.
            stack.delete();
            if (deleteZip) {
                zip.delete();
            }
            // getString throws if id is missing, and the catch turns that into null.
            return j.getString("id");
        } catch (Exception e) {
            w(TAG, "rtReport " + e);
            return null;
        }
    }

    /** 观看端按请求上报日志 */
    public static void reportDiagonse(Context c, final String domain, final ServiceType serviceType, final String info,
                                      final boolean isZipCurLog) {
        // init runs again here, so the log directory exists even if logging was never set up with
        // a Context.
        init(c);
        GenseeLog en = entry;
        // Identity is captured now from the entry, before the thread starts; with no entry all
        // three values are empty strings.
        final String wid = en == null ? "" : en.webcastId, uid = en == null ? "" : en.userId,
                nick = en == null ? "" : en.nickName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // siteId goes as empty, log.zip is kept (deleteZip is false), and the returned id
                // is only logged.
                zipFile(isZipCurLog, "", wid, uid, nick);
                Map<String, String> p = new HashMap<>();
                p.put("confid", wid);
                p.put("userid", uid);
                p.put("servicetype", String.valueOf(serviceType));
                Map<String, String> t = new HashMap<>();
                t.put("username", nick);
                t.put("desc", info);
                i(TAG, "reportDiagonse id = " + rtReport(null, domain, p, t, false, false));
            }
        }, "gs-report").start();
    }

    public static void setLogEntry(GenseeLog log) {
        entry = log;
    }

    public static void clearLogEntry() {
        GenseeLog en = entry;
        // Cleared before stop, so new trackLog calls stop reaching the old instance.
        entry = null;
        if (en != null) {
            en.stop();
        }
    }

    /** 跟踪日志：记入日志，并交给入口上传 */
    public static void trackLog(int level, int code, String tag, String msg) {
        // level goes straight to Log.println as a priority; for example, level 4 (Log.INFO) with
        // code 7 writes a "T7/tag: msg" line to rt.log.
        Log.println(level, tag, msg);
        write("T" + code, tag, msg);
        GenseeLog en = entry;
        if (en != null) {
            en.track(System.currentTimeMillis() + " " + level + " " + code + " " + tag + ": " + msg);
        }
    }

    public void setWebcastAndUserInfo(String webcastId, String userId, String nickName) {
        this.webcastId = webcastId;
        this.userId = userId;
        this.nickName = nickName;
    }

    /** 开始把跟踪日志传到登录应答所给的 web api */
    public synchronized void startUploadTrackLog() {
        LoginResEntity e = GenseeConfig.getIns().getLoginResEntity();
        // Needs the client api from the login response; without it, or if uploading has already
        // started, nothing happens and lines keep piling up in tracks.
        if (e == null || StringUtil.isEmpty(e.getClientApi()) || uploader != null) {
            return;
        }
        trackUrl = HttpReq.base(e.getClientApi()) + "/tracklog";
        // One thread keeps the batches in the order they were submitted.
        uploader = Executors.newSingleThreadExecutor();
        // Sends any lines logged before the start.
        flush();
    }

    private synchronized void track(String line) {
        tracks.add(line);
        // Each new line triggers a flush, so a batch holds more than one line only when lines
        // queued up before the start.
        flush();
    }

    private synchronized void stop() {
        if (uploader != null) {
            // shutdown lets queued uploads finish but rejects new ones; flush checks isShutdown,
            // so later lines stay in tracks.
            uploader.shutdown();
        }
    }

    private synchronized void flush() {
        // With no uploader, a stopped one or nothing queued, the lines stay in tracks.
        if (uploader == null || uploader.isShutdown() || tracks.isEmpty()) {
            return;
        }
        // The field map and url are built under the lock, so the background task sees a fixed
        // snapshot even if the identity changes later.
        final Map<String, String> f = new HashMap<>();
        f.put("webcastId", webcastId);
        f.put("userId", userId);
        f.put("nickName", nickName);
        StringBuilder lines = new StringBuilder();
        for (String t : tracks) {
            // Joins the lines with newlines and no trailing one; for example, queued lines a and b
            // become "a\nb".
            lines.append(lines.length() == 0 ? "" : "\n").append(t);
        }
        f.put("lines", lines.toString());
        // Cleared before sending, so a failed upload loses those lines and only logs the error.
        tracks.clear();
        final String url = trackUrl;
        uploader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpReq.request(url, HttpReq.form(f));
                } catch (IOException ex) {
                    Log.w(TAG, "track upload " + ex);
                }
            }
        });
    }
}
