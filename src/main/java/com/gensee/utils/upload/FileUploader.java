/*
 * Posts one file as a form to the web api's /upload/image path on a new thread, parses the JSON
 * reply and reports the result through OnUploadListener.
 */
package com.gensee.utils.upload;

import com.gensee.net.HttpReq;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** 上传图片到 web api，结果交给 OnUploadListener */
public class FileUploader {
    public interface OnUploadListener {
        void onUploadSuccess(String fileId, String url);

        void onUploadFailed(int errCode, String msg);
    }

    private final String webApiUrl;

    public FileUploader(String webApiUrl) {
        this.webApiUrl = webApiUrl;
    }

    /** 在后台线程上传；key 可为空。文件不存在或未知 web api 时直接失败 */
    public void upload(final File file, final String key, final OnUploadListener l) {
        // Fails on the caller's thread before any thread starts; a missing file is reported ahead
        // of a missing web api.
        if (file == null || !file.isFile() || webApiUrl == null || webApiUrl.isEmpty()) {
            l.onUploadFailed(-1, file == null || !file.isFile() ? "file not found" : "no web api");
            return;
        }
        // Listener callbacks for a started upload arrive on the gs-upload thread, not on the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> f = new HashMap<>();
                if (key != null) {
                    f.put("key", key);
                }
                JSONObject j;
                try {
                    // Any exception from the upload or from parsing the reply becomes ERR_CONNECT
                    // with the exception text.
                    j = new JSONObject(HttpReq.upload(HttpReq.base(webApiUrl) + "/upload/image", f, file));
                } catch (Exception e) {
                    l.onUploadFailed(HttpReq.ERR_CONNECT, e.toString());
                    return;
                }
                // When ok is true, the id and url are reported, each empty if absent; otherwise
                // code (0 if absent) and msg are reported.
                if (j.optBoolean("ok")) {
                    l.onUploadSuccess(j.optString("id"), j.optString("url"));
                } else {
                    l.onUploadFailed(j.optInt("code"), j.optString("msg"));
                }
            }
        }, "gs-upload").start();
    }
}
