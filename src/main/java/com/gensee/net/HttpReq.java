/*
 * A small blocking HTTP helper. request sends a GET or a form POST, upload sends one file as
 * multipart, and async runs request on a new thread and reports through StringRes. Every call
 * opens a connection with fixed timeouts, reads the whole body as UTF-8 and disconnects
 * afterwards.
 */
package com.gensee.net;

import com.gensee.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** web api 的 HTTP 访问（表单 POST、GET、multipart 上传） */
public final class HttpReq {
    /**
     * The error code that async passes to onConnectError for any IOException.
     */
    public static final int ERR_CONNECT = -104;

    private HttpReq() {
    }

    public static String base(String domain) {
        return domain.startsWith("http") ? domain : "http://" + domain;
    }

    public static String form(Map<String, ?> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : m.entrySet()) {
            Object v = e.getValue();
            try {
                // Only values are URL-encoded; keys go in as given, and a null value becomes
                // empty. Example: {a="x y", b=null} gives "a=x+y&b=", in the map's iteration
                // order.
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(v == null ? "" : v.toString(), "UTF-8"));
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /** form 为 null 时 GET，否则 POST 表单 */
    public static String request(String url, String form) throws IOException {
        HttpURLConnection c = open(url);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes("UTF-8"));
            }
        }
        return read(c);
    }

    /** multipart 上传：文本字段与一个文件 */
    public static String upload(String url, Map<String, String> fields, File file) throws IOException {
        // nanoTime gives a boundary string that is unlikely to appear in the file bytes.
        String bd = "----gs" + System.nanoTime();
        HttpURLConnection c = open(url);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bd);
        try (OutputStream os = c.getOutputStream()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                // Each text field becomes its own part, and null values are sent as empty.
                sb.append("--").append(bd).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
                        .append("\"\r\n\r\n").append(e.getValue() == null ? "" : e.getValue()).append("\r\n");
            }
            sb.append("--").append(bd).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            os.write(sb.toString().getBytes("UTF-8"));
            // The whole file is written in one call, using the bytes that FileUtil.readFile
            // returns.
            os.write(FileUtil.readFile(file));
            os.write(("\r\n--" + bd + "--\r\n").getBytes("UTF-8"));
        }
        return read(c);
    }

    /** 在后台线程请求，结果交给 res */
    public static void async(final String url, final String form, final StringRes res) {
        // Each call starts a fresh thread named gs-http, so the callbacks arrive on that thread
        // and not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = request(url, form);
                } catch (IOException e) {
                    // On failure only onConnectError runs; onRes is not called.
                    res.onConnectError(ERR_CONNECT, e.toString());
                    return;
                }
                res.onRes(body);
            }
        }, "gs-http").start();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The connect timeout is 10 s and the read timeout is 20 s; when either expires, the
        // caller sees an IOException.
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        // For an HTTP error status getInputStream throws an IOException, so callers see such
        // errors only as exceptions, never as a body.
        try (InputStream is = c.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
            return bos.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
