/*
 * Stand-in: the service's web API (HTTP on 127.0.0.1, a free port), which can't be had here.
 * Every answer is JSON {"ok":true,...} or {"ok":false,"code":N,"msg":...}, computed from the
 * request and from what the server was told before (registered webcasts, IDCs, uploads).
 * Paths (B = "http://127.0.0.1:PORT", the domain being "127.0.0.1:PORT"):
 *   POST B/login         viewer login (RtmpReq): number, joinPwd, nickName, userId, serviceType... -> LoginResEntity
 *                        errors: 0 unknown webcast, 4 wrong password, -107 missing nickname
 *   GET  B/netconfig     preferred-network config (netSelection, waitingNumber, waitingTimes, overseasIDCList)
 *   POST B/liveinfo      live info (LiveInfoReq): launchCode (webcast number or id), playType, confId
 *   POST B/reward        reward order (RewardAction): a billing stand-in, every order stays unpaid
 *   GET  B/words?id=     the webcast's sensitive words (SensiviteWordFilter)
 *   POST B/upload/image  multipart image (FileUploader), optional "key" -> id and B/file/ID
 *   POST B/upload/log    multipart diagnostic zip (GenseeLog) -> id
 *   GET  B/file/ID       an uploaded file's bytes
 *   POST B/tracklog      track log lines (GenseeLog), kept as file "track-WEBCASTID-USERID"
 *   POST B/vod/login     VOD login (GSOLComp) -> vodId, siteId, sc, subject, number
 *   GET  B/vod/records?id=  the webcast's record list
 */
package stubs;

import com.gensee.net.RtmpReq;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebApiServer {

    /** A webcast the server knows; its id is the RoomServer room id. */
    public static class Webcast {
        public final String number, subject, password, id;
        public volatile boolean aliPay = true, wxPay, redPacket = true, medal, favour, stuChat = true;
        public volatile int scene, sc = -1;
        public volatile String groupCode = "", groupName = "", masterSubject = "", audioCodec = "aac";
        public final List<String> words = new CopyOnWriteArrayList<>(), records = new CopyOnWriteArrayList<>(),
                classGroups = new CopyOnWriteArrayList<>();

        Webcast(String number, String subject, String password, String id) {
            this.number = number;
            this.subject = subject;
            this.password = password == null ? "" : password;
            this.id = id;
        }
    }

    public volatile long siteId = 10000;
    public volatile Integer waitingNumber = 3; // null leaves it out of the config
    public volatile int waitingTimes = 10;
    public final List<String> netSelection = new CopyOnWriteArrayList<>(), overseasIDCList = new CopyOnWriteArrayList<>();
    private final Map<String, String> idcs = new ConcurrentHashMap<>();
    private final Map<String, Webcast> webcasts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong nextUserId = new AtomicLong(1000000000L), nextId = new AtomicLong();
    private HttpServer http;
    private ExecutorService pool;

    public WebApiServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The domain the clients are given: "127.0.0.1:PORT". */
    public String domain() {
        return "127.0.0.1:" + getPort();
    }

    public Webcast registerWebcast(String number, String subject, String password, String roomId) {
        Webcast w = new Webcast(number, subject, password, roomId);
        webcasts.put(number, w);
        return w;
    }

    public void addIdc(String id, String name) {
        idcs.put(id, name);
    }

    /** An uploaded file (image, log zip, track log), or null. */
    public byte[] file(String id) {
        return files.get(id);
    }

    private Webcast byId(String id) {
        for (Webcast w : webcasts.values()) {
            if (w.id.equals(id)) {
                return w;
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> up = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = read(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) {
            multipart(body, ct, p, up);
        } else {
            form(new String(body, StandardCharsets.UTF_8), p);
        }
        byte[] out;
        int status = 200;
        if (path.startsWith("/file/")) {
            out = files.get(path.substring(6));
            if (out == null) {
                status = 404;
                out = new byte[0];
            }
        } else {
            JSONObject j;
            try {
                j = answer(path, p, up.get("file"));
            } catch (Exception e) {
                j = err(-1, e.toString());
            }
            out = j.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, Map<String, String> p, byte[] file) throws Exception {
        String base = "http://" + domain();
        Webcast w;
        switch (path) {
            case "/login":
            case "/vod/login":
                w = webcasts.get(p.getOrDefault("number", ""));
                if (w == null) {
                    return err(0, "webcast not found");
                }
                if (!w.password.equals(p.getOrDefault("joinPwd", ""))) {
                    return err(4, "wrong password");
                }
                if (path.equals("/vod/login")) {
                    return ok().put("vodId", w.id).put("subject", w.subject).put("number", w.number)
                            .put("siteId", String.valueOf(siteId)).put("sc", w.sc);
                }
                String nick = p.getOrDefault("nickName", "");
                if (nick.isEmpty()) {
                    return err(RtmpReq.ERR_PARAM, "nickname required");
                }
                long uid = Long.parseLong(p.getOrDefault("userId", "0"));
                JSONArray ia = new JSONArray();
                for (Map.Entry<String, String> e : idcs.entrySet()) {
                    ia.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
                }
                return info(w).put("servicetype", p.getOrDefault("serviceType", "0"))
                        .put("userId", uid > 0 ? uid : nextUserId.incrementAndGet()).put("nickName", nick)
                        .put("userData", p.getOrDefault("userData", "")).put("clientApi", base).put("albServer", domain())
                        .put("audioCodec", w.audioCodec).put("payNotifyUrl", base + "/pay/notify")
                        .put("redPacketApi", w.redPacket ? base + "/hongbao" : "")
                        .put("sensitiveWordUrl", base + "/words?id=" + w.id).put("aliPay", w.aliPay).put("wxPay", w.wxPay)
                        .put("medal", w.medal).put("favour", w.favour).put("stuChat", w.stuChat).put("scene", w.scene)
                        .put("groupCode", w.groupCode).put("groupName", w.groupName)
                        .put("masterSubject", w.masterSubject).put("idcs", ia).put("classGroups", new JSONArray(w.classGroups));
            case "/netconfig":
                return ok().put("netSelection", new JSONArray(netSelection)).putOpt("waitingNumber", waitingNumber)
                        .put("waitingTimes", waitingTimes).put("overseasIDCList", new JSONArray(overseasIDCList));
            case "/liveinfo":
                String code = p.getOrDefault("launchCode", "");
                w = webcasts.containsKey(code) ? webcasts.get(code) : byId(code);
                w = w != null ? w : byId(p.getOrDefault("confId", ""));
                return w == null ? err(0, "webcast not found") : info(w).put("servicetype", p.getOrDefault("playType", "0"));
            case "/reward":
                w = byId(p.getOrDefault("webcastId", ""));
                int amount = Integer.parseInt(p.getOrDefault("amount", "0"));
                if (w == null || !w.aliPay || amount <= 0) {
                    return err(-107, w == null ? "webcast not found" : "reward not possible");
                }
                String order = "order-" + nextId.incrementAndGet();
                return ok().put("orderId", order).put("amount", amount).put("payUrl", base + "/pay/" + order)
                        .put("paid", false);
            case "/words":
            case "/vod/records":
                w = byId(p.getOrDefault("id", ""));
                return w == null ? err(0, "webcast not found")
                        : ok().put(path.equals("/words") ? "words" : "records",
                        new JSONArray(path.equals("/words") ? w.words : w.records));
            case "/upload/image":
            case "/upload/log":
                if (file == null || file.length == 0) {
                    return err(-107, "no file");
                }
                String key = p.get("key");
                String id = path.equals("/upload/image") && key != null && !key.isEmpty() ? key
                        : (path.equals("/upload/image") ? "img-" : "log-") + nextId.incrementAndGet();
                files.put(id, file);
                return ok().put("id", id).put("url", base + "/file/" + id);
            case "/tracklog":
                String tid = "track-" + p.get("webcastId") + "-" + p.get("userId");
                byte[] old = files.getOrDefault(tid, new byte[0]);
                files.put(tid, (new String(old, StandardCharsets.UTF_8) + p.getOrDefault("lines", "") + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                return ok();
            default:
                return err(-1, "no such path " + path);
        }
    }

    private JSONObject info(Webcast w) throws Exception {
        return ok().put("webcastId", w.id).put("subject", w.subject).put("number", w.number).put("siteId", siteId);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static JSONObject err(int code, String msg) {
        try {
            return new JSONObject().put("ok", false).put("code", code).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
    }

    private static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> up) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : s.split(Pattern.quote("--" + ct.substring(ct.indexOf("boundary=") + 9)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) {
                continue;
            }
            byte[] v = part.substring(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0))
                    .getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, h).contains("filename=")) {
                up.put(m.group(1), v);
            } else {
                p.put(m.group(1), new String(v, StandardCharsets.UTF_8));
            }
        }
    }
}
