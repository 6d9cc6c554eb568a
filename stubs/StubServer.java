/*
 * StubServer - a stand-in for the question-bank app's remote side, for local testing.
 *
 * The real server cannot be had, so this one plays three parts on 127.0.0.1 only:
 *   1. the app's API server:  POST /bex/<id>, form-encoded parameters in, JSON out
 *      {"flag":1|0,"message":"...","items":[{...},...]} (every item value a string);
 *   2. its file host:         GET /files/<name> and GET /images/<name> from the --dir folder;
 *   3. its Aliyun OSS bucket: GET /yingtk/<key> (path style, as the OSS client sends it for an IP
 *      endpoint), also from --dir.
 * Files and objects honour a "Range: bytes=a-[b]" header, as a resumed download sends it.
 * It does real work in memory while it runs (accounts, favourites; error reports are checked);
 * everything is forgotten when it stops. Nothing is signed or checked for credentials.
 * The billing side answers "unpaid": no account ever becomes VIP.
 *
 * Run (JDK 17+, no compiling, all options optional with these defaults):
 *   java stubs/StubServer.java --port 8765 --dir stubs/files --data stubs/server-data.properties
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {

    static final String BUCKET = "yingtk";
    static final PrintStream LOG = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    static Path dir;
    static Properties data;

    // In-memory state; all access goes through the synchronized call() method.
    static final Map<String, Map<String, String>> accounts = new LinkedHashMap<>(); // mobile -> id, mobile, type, password
    static int nextUserId = 10001;
    static final Map<String, List<Map<String, String>>> favorites = new HashMap<>(); // mobile -> records

    /** One /bex answer: flag, message and rows of string values. */
    record Result(int flag, String message, List<Map<String, String>> items) {
        static Result ok(String message, List<Map<String, String>> items) { return new Result(1, message, items); }
        static Result ok(String message) { return new Result(1, message, List.of()); }
        static Result fail(String message) { return new Result(0, message, List.of()); }
    }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        String dirArg = "stubs/files", dataArg = "stubs/server-data.properties";
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (value == null ? "" : args[i]) {
                case "--port" -> port = Integer.parseInt(value);
                case "--dir" -> dirArg = value;
                case "--data" -> dataArg = value;
                default -> {
                    System.err.println("usage: java stubs/StubServer.java [--port 8765] [--dir stubs/files] [--data stubs/server-data.properties]");
                    System.exit(2);
                }
            }
        }
        dir = Paths.get(dirArg).toAbsolutePath().normalize();
        data = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(dataArg), StandardCharsets.UTF_8)) {
            data.load(r);
        }
        if (!"0".equals(data.getProperty("isfree2"))) {
            System.err.println(dataArg + ": isfree2 must be 0");
            System.exit(2);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        LOG.println("StubServer listening on http://127.0.0.1:" + port + "/  dir=" + dir + "  data=" + dataArg);
    }

    // ---------------------------------------------------------------- HTTP dispatch

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String id = "-";
        String outcome;
        try {
            if (path.startsWith("/bex/")) {
                id = path.substring("/bex/".length());
                if (!method.equals("POST")) {
                    outcome = "status=" + sendText(ex, 405, "POST only");
                } else {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    Map<String, String> params = parseForm(body);
                    Result result = call(id, params);
                    sendJson(ex, result);
                    outcome = "flag=" + result.flag() + " " + result.message();
                    if (id.equals("submit_error") && result.flag() == 1) {
                        StringBuilder report = new StringBuilder(" report=");
                        object(report, params);
                        outcome += report; // the kept error report, as one JSON line
                    }
                }
            } else if (!method.equals("GET")) {
                outcome = "status=" + sendText(ex, 405, "GET only");
            } else if (path.startsWith("/files/")) {
                outcome = "status=" + sendFile(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/images/")) {
                outcome = "status=" + sendFile(ex, "images/" + path.substring("/images/".length()));
            } else if (path.startsWith("/" + BUCKET + "/")) {
                outcome = "status=" + sendOssObject(ex, path.substring(BUCKET.length() + 2));
            } else if (path.startsWith("/") && path.indexOf('/', 1) > 0) {
                outcome = "status=" + sendOssError(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
            } else {
                outcome = "status=" + sendText(ex, 404, "not found");
            }
        } catch (Exception e) {
            outcome = "error " + e;
            try { sendText(ex, 500, e.toString()); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
        LOG.println(method + " " + path + " id=" + id + " " + outcome);
    }

    // ---------------------------------------------------------------- /bex calls

    static synchronized Result call(String id, Map<String, String> p) {
        switch (id) {
            case "user_register_query": {
                Map<String, String> acc = accounts.get(p.getOrDefault("mobile", ""));
                return Result.ok("查询成功", acc == null ? List.of() : List.of(publicView(acc)));
            }
            case "user_register": {
                String mobile = p.getOrDefault("mobile", ""), password = p.getOrDefault("password", "");
                if (mobile.isEmpty() || password.isEmpty()) return Result.fail("手机号和密码不能为空");
                if (accounts.containsKey(mobile)) return Result.fail("该用户帐号已经存在");
                Map<String, String> acc = new LinkedHashMap<>();
                acc.put("id", String.valueOf(nextUserId++));
                acc.put("mobile", mobile);
                acc.put("type", "1");
                acc.put("password", password); // kept exactly as sent (already DES-encoded text)
                accounts.put(mobile, acc);
                return Result.ok("注册成功");
            }
            case "user_login": {
                Map<String, String> acc = accounts.get(p.getOrDefault("mobile", ""));
                if (acc == null) return Result.fail("用户不存在");
                if (!acc.get("password").equals(p.get("password"))) return Result.fail("密码错误");
                return Result.ok("登录成功", List.of(publicView(acc)));
            }
            case "user_password_modify": {
                Map<String, String> acc = accounts.get(p.getOrDefault("mobile", ""));
                if (acc == null) return Result.fail("用户不存在");
                if (!acc.get("password").equals(p.get("password"))) return Result.fail("原密码错误");
                String newPassword = p.getOrDefault("new_password", "");
                if (newPassword.isEmpty()) return Result.fail("新密码不能为空");
                acc.put("password", newPassword);
                return Result.ok("密码修改成功");
            }
            case "user_expire_query": {
                // Billing side: nobody has paid, so a known account is always expired.
                if (!accounts.containsKey(p.getOrDefault("mobile", ""))) return Result.ok("查询成功");
                Map<String, String> row = new LinkedHashMap<>();
                row.put("vipvalidtime", "");
                row.put("is_expire", "1");
                return Result.ok("查询成功", List.of(row));
            }
            case "recharge_product_list": {
                Map<String, String> row = new LinkedHashMap<>();
                for (String key : List.of("versioncode", "versionname", "update_remark", "update_address", "isfree2",
                        "db_date", "db_remark", "db_updatetype", "db_url", "db_objectid")) {
                    row.put(key, data.getProperty(key, ""));
                }
                return Result.ok("查询成功", List.of(row));
            }
            case "product_price_list": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (int n = 1; data.getProperty("product." + n + ".name") != null; n++) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("product_name", data.getProperty("product." + n + ".name"));
                    row.put("remark", data.getProperty("product." + n + ".remark", ""));
                    row.put("money", data.getProperty("product." + n + ".money", ""));
                    rows.add(row);
                }
                return Result.ok("查询成功", rows);
            }
            case "submit_error": {
                if (p.getOrDefault("remark", "").isBlank()) return Result.fail("请填写错误描述");
                return Result.ok("提交成功，感谢您的反馈");
            }
            case "user_favorite_add": {
                String mobile = p.getOrDefault("mobile", "");
                if (mobile.isEmpty()) return Result.fail("请先登录");
                if (p.getOrDefault("test_id", "").isEmpty()) return Result.fail("缺少试题编号");
                List<Map<String, String>> list = favorites.computeIfAbsent(mobile, k -> new ArrayList<>());
                if (findFavorite(list, p.get("test_id"), p.get("type")) == null) {
                    Map<String, String> rec = new LinkedHashMap<>();
                    for (String key : List.of("test_id", "type", "book_id", "test_type", "chapter_id", "time")) {
                        rec.put(key, p.getOrDefault(key, ""));
                    }
                    list.add(rec);
                }
                return Result.ok("收藏成功");
            }
            case "user_favorite_del": {
                String mobile = p.getOrDefault("mobile", "");
                if (mobile.isEmpty()) return Result.fail("请先登录");
                List<Map<String, String>> list = favorites.getOrDefault(mobile, new ArrayList<>());
                list.remove(findFavorite(list, p.get("test_id"), p.get("type")));
                return Result.ok("已取消收藏");
            }
            case "user_favorite_list": {
                String mobile = p.getOrDefault("mobile", "");
                if (mobile.isEmpty()) return Result.fail("请先登录");
                return Result.ok("查询成功", new ArrayList<>(favorites.getOrDefault(mobile, List.of()))); // a copy: written out after the lock
            }
            default:
                return Result.fail("未知的接口：" + id);
        }
    }

    static Map<String, String> publicView(Map<String, String> acc) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", acc.get("id"));
        row.put("mobile", acc.get("mobile"));
        row.put("type", acc.get("type"));
        return row;
    }

    static Map<String, String> findFavorite(List<Map<String, String>> list, String testId, String type) {
        for (Map<String, String> rec : list) {
            if (rec.get("test_id").equals(testId == null ? "" : testId)
                    && rec.get("type").equals(type == null ? "" : type)) return rec;
        }
        return null;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    // ---------------------------------------------------------------- JSON output

    static void sendJson(HttpExchange ex, Result r) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"flag\":").append(r.flag()).append(",\"message\":");
        quote(sb, r.message());
        sb.append(",\"items\":[");
        for (int i = 0; i < r.items().size(); i++) {
            if (i > 0) sb.append(',');
            object(sb, r.items().get(i));
        }
        sb.append("]}");
        send(ex, 200, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void object(StringBuilder sb, Map<String, String> row) {
        sb.append('{');
        int j = 0;
        for (Map.Entry<String, String> e : row.entrySet()) {
            if (j++ > 0) sb.append(',');
            quote(sb, e.getKey());
            sb.append(':');
            quote(sb, e.getValue());
        }
        sb.append('}');
    }

    static void quote(StringBuilder sb, String s) {
        if (s == null) { sb.append("null"); return; }
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    // ---------------------------------------------------------------- files and OSS

    /** The regular file below --dir with that name, or null when there is none or the name leaves --dir. */
    static Path resolve(String name) {
        Path f = dir.resolve(name).normalize();
        return !name.isEmpty() && f.startsWith(dir) && Files.isRegularFile(f) ? f : null;
    }

    static int sendFile(HttpExchange ex, String name) throws IOException {
        Path f = resolve(name);
        if (f == null) return sendText(ex, 404, "not found: " + name);
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(f).toInstant()));
        return sendPart(ex, contentType(f), Files.readAllBytes(f));
    }

    static int sendOssObject(HttpExchange ex, String key) throws Exception {
        Path f = resolve(key);
        if (f == null) return sendOssError(ex, 404, "NoSuchKey", "The specified key does not exist.");
        byte[] bytes = Files.readAllBytes(f);
        // The ETag is always the MD5 of the whole file; on OSS that holds for objects uploaded in
        // one piece, while multipart uploads get an ETag that is not the file's MD5.
        String md5 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        var h = ex.getResponseHeaders();
        h.set("ETag", "\"" + md5 + "\"");
        h.set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(f).toInstant()));
        h.set("x-oss-request-id", requestId());
        // Both headers are fixed here; OSS reports each object's real type (such as Appendable or
        // Multipart) and its real storage class.
        h.set("x-oss-object-type", "Normal");
        h.set("x-oss-storage-class", "Standard");
        return sendPart(ex, contentType(f), bytes);
    }

    /** The whole file (200), or the part a "Range: bytes=a-" or "bytes=a-b" header asks for (206). */
    static int sendPart(HttpExchange ex, String contentType, byte[] bytes) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // Any other Range form, such as the suffix form "bytes=-500" or several ranges, gets the
        // whole file with 200 here, although HTTP lets a server answer a suffix range with only
        // the last bytes.
        if (range == null || !range.matches("bytes=\\d+-\\d*")) return send(ex, 200, contentType, bytes);
        String[] ends = range.substring("bytes=".length()).split("-", -1);
        long from = Long.parseLong(ends[0]);
        long to = ends[1].isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(ends[1]), bytes.length - 1);
        // A start past the end (for a 10-byte file, "bytes=20-" gives from 20 > to 9) is answered
        // with 416 here; OSS by default answers an invalid range with 200 and the whole object.
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            return send(ex, 416, "text/plain", new byte[0]);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        return send(ex, 206, contentType, Arrays.copyOfRange(bytes, (int) from, (int) to + 1));
    }

    static int sendOssError(HttpExchange ex, int status, String code, String message) throws IOException {
        String rid = requestId();
        ex.getResponseHeaders().set("x-oss-request-id", rid);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + rid + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n";
        return send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.ROOT);
    }

    static String contentType(Path f) {
        String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        return switch (ext) {
            case "jpg" -> "image/jpeg";
            case "zip" -> "application/zip";
            case "apk" -> "application/vnd.android.package-archive";
            default -> "application/octet-stream";
        };
    }

    static int sendText(HttpExchange ex, int status, String text) throws IOException {
        return send(ex, status, "text/plain; charset=UTF-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends status, Content-Type and body with an exact Content-Length. */
    static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length); // -1 = "Content-length: 0"
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
        return status;
    }
}
