/*
 * Stands in for the organisation's backend. Answers every path of src/main/assets/url.properties
 * (as UrlBean builds them) on a loopback address, from seed.json beside this class, and keeps its
 * state (SMS codes, tokens, read messages, push keys, feedback, uploads...) while it runs.
 */
package com.velneto.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer implements HttpHandler {

    /** A 1x1 PNG, served for every /img/<name>.png and put into exam zips. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4YKkNAALhASX6vh3tAAAAAElFTkSuQmCC");
    private static final long MINUTE = 60000L;
    private static final long DAY = 86400000L;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new SecureRandom();
    private final String currentVersion;
    private final boolean forceUpdate;
    private final JsonObject seed;
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    private final Map<String, String> lastSms = new HashMap<>();        // mobile -> last code sent
    private final Map<String, String> pendingSms = new HashMap<>();     // mobile -> code not used yet
    private final Map<String, Integer> loginCodes = new HashMap<>();    // one-time login code -> uid
    private final Map<String, Integer> tokens = new HashMap<>();        // access token -> uid
    private final Map<String, Integer> appCodes = new HashMap<>();      // one-time appOauth code -> uid
    private final Map<Integer, Set<Integer>> readMessages = new HashMap<>();
    private final Map<Integer, Set<String>> pushKeys = new HashMap<>();
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private final Map<String, Integer> adClicks = new HashMap<>();
    private final List<JsonObject> loginDevices = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();

    private BackendServer(String currentVersion, boolean forceUpdate) {
        this.currentVersion = currentVersion;
        this.forceUpdate = forceUpdate;
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long now = System.currentTimeMillis();
        for (JsonObject m : list("messages")) {
            m.addProperty("sendTime", String.valueOf(now - m.remove("minutesAgo").getAsLong() * MINUTE));
            m.addProperty("deleted", "false");
            if (!m.has("items")) {
                m.add("items", new JsonArray());
            }
            for (JsonElement item : m.getAsJsonArray("items")) {
                item.getAsJsonObject().addProperty("messageId", m.get("messageId").getAsString());
            }
        }
        for (JsonObject a : list("activities")) {
            a.addProperty("start_time", String.valueOf(now + a.remove("startDays").getAsLong() * DAY));
            a.addProperty("end_time", String.valueOf(now + a.remove("endDays").getAsLong() * DAY));
        }
        for (JsonObject ad : list("ads")) {
            if (ad.has("endDays")) {
                ad.addProperty("enddatetime", String.valueOf(now + ad.remove("endDays").getAsLong() * DAY));
            }
        }
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port, String currentVersion, boolean forceUpdate) {
        BackendServer s = new BackendServer(currentVersion, forceUpdate);
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.base = "http://127.0.0.1:" + s.server.getAddress().getPort();
        s.server.createContext("/", s);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = 8086;
        String version = manifestVersion();
        boolean force = false;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[++i]);
            } else if ("--version".equals(args[i])) {
                version = args[++i];
            } else if ("--force".equals(args[i])) {
                force = true;
            }
        }
        BackendServer s = start(port, version, force);
        System.out.println("后台替身已启动: " + s.baseUrl() + "  当前版本 " + version + (force ? " (强制更新)" : ""));
        for (JsonObject u : s.list("users")) {
            System.out.println("  账号 " + u.get("name").getAsString() + "  手机 " + u.get("mobile").getAsString());
        }
        Thread.currentThread().join();
    }

    private static String manifestVersion() {
        try {
            String xml = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("versionName=\"([^\"]+)\"").matcher(xml);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IOException e) {
            // not started from the project folder
        }
        return "2.1.0";
    }

    // --- state for tests

    public synchronized String lastSmsCode(String mobile) {
        return lastSms.get(mobile);
    }

    public synchronized Set<String> pushKeys(int uid) {
        Set<String> keys = pushKeys.get(uid);
        return keys == null ? new HashSet<String>() : new HashSet<>(keys);
    }

    public synchronized List<JsonObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public synchronized int adClicks(String adId) {
        Integer n = adClicks.get(adId);
        return n == null ? 0 : n;
    }

    public synchronized List<JsonObject> loginDevices() {
        return new ArrayList<>(loginDevices);
    }

    public synchronized int unreadCount(int uid, String menuId) {
        Set<Integer> read = readMessages.get(uid);
        int n = 0;
        for (JsonObject m : list("messages")) {
            if (menuId.equals(m.get("menuId").getAsString())
                    && (read == null || !read.contains(m.get("messageId").getAsInt()))) {
                n++;
            }
        }
        return n;
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> uploads() {
        return new ArrayList<>(uploads.keySet());
    }

    // --- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (this) {
                requests.add(path);
                reply = route(path, params, body, contentType);
            }
        } catch (Denied e) {
            reply = error(401, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(String path, Map<String, String> p, byte[] body, String contentType) {
        switch (path) {
            case "/api/login/getLoginDynamicPassword":
                return sendSmsCode(p);
            case "/api/login/loginByVerificationCode":
                return login(p);
            case "/api/oauth/token": {
                Integer uid = loginCodes.remove(String.valueOf(p.get("code")));
                if (uid == null) {
                    throw new Denied("unknown code");
                }
                String token = newCode();
                tokens.put(token, uid);
                JsonObject o = new JsonObject();
                o.addProperty("access_token", token);
                o.addProperty("uid", uid);
                return json(o);
            }
            case "/api/user/getUser": {
                Integer uid = tokens.get(String.valueOf(p.get("access_token")));
                if (uid == null) {
                    throw new Denied("unknown access_token");
                }
                JsonObject u = user(uid);
                JsonObject o = new JsonObject();
                for (String key : new String[]{"id", "headimg", "enterpriseid", "departmentid"}) {
                    o.add(key, u.get(key));
                }
                o.add("realname", u.get("name"));
                return json(o);
            }
            case "/api/apps/getApps":
                caller(p, "uid");
                return json(seed.get("apps"));
            case "/api/advertise/list":
                caller(p, "uid");
                return json(seed.get("ads"));
            case "/api/message/msgMenuList":
                return menus(caller(p, "uid"));
            case "/api/message/msgList":
                return messages(toLong(p.get("timestamp")) * 1000);
            case "/api/message/msgItem":
                return messageItem(p.get("itemId"));
            case "/api/message/updateNotificationStatus":
                return result(markRead(toInt(p.get("uid")), p.get("menuid"), p.get("objectid")));
            case "/api/integral/getAvailable": {
                JsonObject u = user(caller(p, "id"));
                if (u == null) {
                    return error(404, "unknown user");
                }
                JsonObject o = new JsonObject();
                o.add("available", u.get("points"));
                return json(o);
            }
            case "/api/config/getSysConfig": {
                caller(p, "uid");
                JsonObject o = new JsonObject();
                o.add("DEFAULT_PAGE", seed.get("defaultPage"));
                return json(o);
            }
            case "/api/activity/activityList":
                caller(p, "empid");
                return activities(p);
            case "/api/oauth/appOauth": {
                JsonObject dto = bodyJson(body);
                int uid = dto == null || !dto.has("uid") ? 0 : dto.get("uid").getAsInt();
                if (user(uid) == null) {
                    throw new Denied("unknown uid");
                }
                String code = newCode();
                appCodes.put(code, uid);
                JsonObject o = new JsonObject();
                o.addProperty("code", code);
                return json(o);
            }
            case "/api/feedback/create": {
                caller(p, "uid");
                JsonObject fb = bodyJson(body);
                boolean ok = fb != null && fb.has("content") && !fb.get("content").getAsString().trim().isEmpty();
                if (ok) {
                    feedbacks.add(fb);
                }
                return result(ok);
            }
            case "/api/push/registerDevice":
            case "/api/push/unRegisterDevice":
                caller(p, "uid");
                return result(bindPush(bodyJson(body), path.endsWith("/registerDevice")));
            case "/api/device/addLoginDevice": {
                JsonObject dto = bodyJson(body);
                if (dto != null) {
                    loginDevices.add(dto);
                }
                return result(dto != null);
            }
            case "/api/advertise/clickAd": {
                String adId = p.get("adid");
                boolean known = find("ads", "adId", adId) != null;
                if (known) {
                    adClicks.put(adId, adClicks(adId) + 1);
                }
                return result(known);
            }
            case "/api/user/uploadImg":
                return upload(body, contentType);
            case "/api/version/checkUpdate": {
                JsonObject o = new JsonObject();
                o.addProperty("version", currentVersion);
                o.add("remark", seed.get("versionRemark"));
                o.addProperty("fullurl", base + "/download/app-" + currentVersion + ".apk");
                o.addProperty("isforce", forceUpdate);
                return json(o);
            }
            case "/api/exam/download": {
                String id = p.containsKey("version") ? p.get("version") : p.get("appid");
                return id == null || id.isEmpty() ? error(404, "no version") : examZip(id);
            }
            default:
                return file(path, p);
        }
    }

    /** Images, uploads, packages and HTML pages. */
    private Reply file(String path, Map<String, String> p) {
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            return new Reply(200, "image/png", PNG);
        }
        if (path.startsWith("/upload/") && uploads.containsKey(path.substring(8))) {
            String name = path.substring(8);
            return new Reply(200, name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg",
                    uploads.get(name));
        }
        if (path.startsWith("/download/") && path.endsWith(".apk")) {
            byte[] pkg = new byte[4096];
            for (int i = 0; i < pkg.length; i++) {
                pkg[i] = (byte) (i * 31 + 7);
            }
            byte[] head = ("stand-in package " + path.substring(10) + "\n").getBytes(StandardCharsets.UTF_8);
            System.arraycopy(head, 0, pkg, 0, head.length);
            return new Reply(200, "application/vnd.android.package-archive", pkg);
        }
        JsonObject pages = seed.getAsJsonObject("pages");
        if (pages.has(path)) {
            return page(path, pages.get(path).getAsString(), p);
        }
        return error(404, "no such path: " + path);
    }

    /** A page that says whether its code is one appOauth issued; the code is used up. */
    private Reply page(String path, String title, Map<String, String> p) {
        String code = p.get("code");
        Integer uid = code == null ? null : appCodes.remove(code);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>\n<p>")
                .append(uid != null ? "授权码有效（" + esc(user(uid).get("name").getAsString()) + "）" : "授权码无效")
                .append("</p>\n");
        if (p.containsKey("id")) {
            html.append("<p>编号 ").append(esc(p.get("id"))).append("</p>\n");
        }
        if (p.containsKey("url")) {
            html.append("<p><a href=\"").append(esc(p.get("url"))).append("\">").append(esc(p.get("url"))).append("</a></p>\n");
        }
        if ("/pages/persion.html".equals(path)) {
            html.append("<a href=\"javascript:window.exam.logOut()\">退出登录</a>\n");
        }
        html.append("</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // --- login

    private Reply sendSmsCode(Map<String, String> p) {
        JsonObject u = user(p.get("name"), p.get("mobile"));
        if (u == null) {
            return json(loginReply(false, null, "用户名与手机号不匹配"));
        }
        String mobile = p.get("mobile");
        String code = String.format("%06d", random.nextInt(1000000));
        lastSms.put(mobile, code);
        pendingSms.put(mobile, code);
        System.out.println("[短信] " + mobile + " 验证码 " + code);
        return json(loginReply(true, seed.get("smsCountdown").getAsString(), "验证码已发送"));
    }

    private Reply login(Map<String, String> p) {
        JsonObject u = user(p.get("name"), p.get("mobile"));
        String grant = p.get("grant_type");
        if (u == null) {
            return json(loginReply(false, null, "用户名与手机号不匹配"));
        }
        if ("authorization_code".equals(grant)) {
            String sent = pendingSms.get(p.get("mobile"));
            if (sent == null || !sent.equals(p.get("code"))) {
                return json(loginReply(false, null, "验证码错误"));
            }
            pendingSms.remove(p.get("mobile"));
        } else if (!"authorization".equals(grant)) {
            return json(loginReply(false, null, "不支持的授权方式"));
        }
        String code = newCode();
        loginCodes.put(code, u.get("id").getAsInt());
        return json(loginReply(true, code, "登录成功"));
    }

    private static JsonObject loginReply(boolean ok, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("issuccess", ok);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    // --- messages

    private Reply menus(int uid) {
        JsonArray out = new JsonArray();
        for (JsonObject menu : list("menus")) {
            JsonObject o = menu.deepCopy();
            String menuId = menu.get("menuId").getAsString();
            o.addProperty("unreadCount", unreadCount(uid, menuId));
            JsonObject latest = null;
            for (JsonObject m : list("messages")) {
                if (menuId.equals(m.get("menuId").getAsString())
                        && (latest == null || m.get("sendTime").getAsLong() > latest.get("sendTime").getAsLong())) {
                    latest = m;
                }
            }
            if (latest != null) {
                o.add("sendTime", latest.get("sendTime"));
                o.addProperty("content", "1".equals(latest.get("msgType").getAsString())
                        ? latest.get("textContent").getAsString()
                        : latest.getAsJsonArray("items").get(0).getAsJsonObject().get("title").getAsString());
            }
            out.add(o);
        }
        return json(out);
    }

    /** The message menu's ("1") messages sent after the given time. */
    private Reply messages(long sinceMillis) {
        JsonArray out = new JsonArray();
        for (JsonObject m : list("messages")) {
            if ("1".equals(m.get("menuId").getAsString()) && m.get("sendTime").getAsLong() > sinceMillis) {
                JsonObject o = m.deepCopy();
                o.remove("menuId");
                for (JsonElement item : o.getAsJsonArray("items")) {
                    item.getAsJsonObject().remove("detail");
                }
                out.add(o);
            }
        }
        return json(out);
    }

    private Reply messageItem(String itemId) {
        for (JsonObject m : list("messages")) {
            for (JsonElement e : m.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                if (item.get("itemId").getAsString().equals(itemId)) {
                    JsonElement detail = item.remove("detail");
                    if (detail != null && item.get("itemContent").getAsString().isEmpty()) {
                        item.add("itemContent", detail);
                    }
                    return json(item);
                }
            }
        }
        return error(404, "unknown itemId");
    }

    /** objectid "0" marks the whole menu read, any other the message of that id. */
    private boolean markRead(int uid, String menuId, String objectId) {
        if (user(uid) == null || find("menus", "menuId", menuId) == null) {
            return false;
        }
        Set<Integer> read = readMessages.get(uid);
        if (read == null) {
            read = new HashSet<>();
            readMessages.put(uid, read);
        }
        for (JsonObject m : list("messages")) {
            if (menuId.equals(m.get("menuId").getAsString())
                    && ("0".equals(objectId) || m.get("messageId").getAsString().equals(objectId))) {
                read.add(m.get("messageId").getAsInt());
            }
        }
        return true;
    }

    // --- other lists and writes

    private Reply activities(Map<String, String> p) {
        List<JsonObject> all = list("activities");
        int page = Math.max(1, p.containsKey("page") ? toInt(p.get("page")) : 1);
        int count = Math.max(1, p.containsKey("count") ? toInt(p.get("count")) : 10);
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) {
            data.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.addProperty("page", page);
        o.add("data", data);
        return json(o);
    }

    private boolean bindPush(JsonObject dto, boolean register) {
        if (dto == null || !dto.has("uid") || !dto.has("pushKey")) {
            return false;
        }
        int uid = toInt(dto.get("uid").getAsString());
        Set<String> keys = pushKeys.get(uid);
        if (keys == null) {
            keys = new HashSet<>();
            pushKeys.put(uid, keys);
        }
        String key = dto.get("pushKey").getAsString();
        if (register) {
            keys.add(key);
            return true;
        }
        return keys.remove(key);
    }

    private Reply upload(byte[] body, String contentType) {
        Map<String, String> fields = new HashMap<>();
        Multipart.Part file = null;
        for (Multipart.Part part : Multipart.parse(body, contentType)) {
            if ("file".equals(part.name)) {
                file = part;
            } else {
                fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            }
        }
        caller(fields, "uid");
        JsonObject o = new JsonObject();
        String ext = file == null ? null : imageType(file.data);
        if (ext == null) {
            o.addProperty("result", false);
            o.addProperty("error", file == null ? "没有上传文件" : "只能上传图片");
            return json(o);
        }
        String name = "img" + (uploads.size() + 1) + ext;
        uploads.put(name, file.data);
        o.addProperty("result", true);
        o.addProperty("url", base + "/upload/" + name);
        return json(o);
    }

    /** ".png", ".jpg" or ".gif" by the file's first bytes, else null. */
    private static String imageType(byte[] d) {
        if (d.length > 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return ".png";
        }
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) {
            return ".jpg";
        }
        if (d.length > 4 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8') {
            return ".gif";
        }
        return null;
    }

    private Reply examZip(String id) {
        JsonObject exam = seed.getAsJsonObject("exam").deepCopy();
        exam.addProperty("id", id);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            zip.putNextEntry(new ZipEntry("data_" + id + "/data." + id + ".json"));
            zip.write(gson.toJson(exam).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("data_" + id + "/q1.png"));
            zip.write(PNG);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "application/zip", buf.toByteArray());
    }

    // --- helpers

    /** The caller's uid: from access_token when one is sent (an unknown one is refused), else from uidKey. */
    private int caller(Map<String, String> p, String uidKey) {
        String token = p.get("access_token");
        if (token != null) {
            Integer uid = tokens.get(token);
            if (uid == null) {
                throw new Denied("unknown access_token");
            }
            return uid;
        }
        return toInt(p.get(uidKey));
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(key)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private JsonObject find(String key, String field, String value) {
        for (JsonObject o : list(key)) {
            if (o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    private JsonObject user(int id) {
        return find("users", "id", String.valueOf(id));
    }

    private JsonObject user(String name, String mobile) {
        JsonObject u = find("users", "mobile", String.valueOf(mobile));
        return u != null && u.get("name").getAsString().equals(name) ? u : null;
    }

    private JsonObject bodyJson(byte[] body) {
        try {
            JsonElement e = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String newCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Reply json(JsonElement e) {
        String text = gson.toJson(e).replace("{base}", base);
        return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private Reply result(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("result", ok);
        return json(o);
    }

    private Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        Reply r = json(o);
        r.status = status;
        return r;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return p;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static int toInt(String s) {
        return (int) toLong(s);
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static class Reply {
        int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** An unknown token or code: answered with 401. */
    private static class Denied extends RuntimeException {
        Denied(String message) {
            super(message);
        }
    }
}
