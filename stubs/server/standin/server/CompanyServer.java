// Stands in for the company server (login, company/operator info, push, uploads, tags, rooms) on a loopback port.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The company server stand-in. Run alone with {@link #main}, or in-process with
 * {@link #start(int, int)} / {@link #stop()}; tests read and change its {@link State}.
 * It answers on two ports: HTTP, and HTTPS with the certificate for 127.0.0.1 that the build
 * makes in target/standin-tls.p12 (build/prepare.sh).
 * The paths here are the values of the app's string resources in res/values/api.xml.
 */
public class CompanyServer {

    public static final int DEFAULT_PORT = 18480;
    public static final int DEFAULT_TLS_PORT = 18443;
    /** The key store with the TLS certificate, and its password (the tests' trust store too). */
    private static final String KEYSTORE = "target/standin-tls.p12";
    private static final String KEYSTORE_PASSWORD = "standin";

    public static final String LOGIN_AUTHORIZE = "/oauth2/authorize";
    public static final String LOGIN_COMPLETE = "/oauth2/complete";
    public static final String LOGOUT_CALLBACK = "/oauth2/logout/callback";
    public static final String LOGIN_CALLBACK = "/api/v1/login/callback";
    public static final String QR_LOGIN_PATH = "/api/v1/login/qr";
    public static final String CHECK_ALIVE = "/api/v1/alive";
    public static final String LOGOUT = "/api/v1/logout";
    public static final String GET_VERSION = "/api/v1/app/version/android";
    public static final String APK = "/download/smartfield.apk";
    public static final String COMPANY_INFO = "/api/v1/company";
    public static final String OPERATOR_INFO = "/api/v1/operators/me";
    public static final String REGISTER_TOKEN = "/api/v1/devices/token";
    public static final String SUBSCRIBE = "/push/subscribe/";
    public static final String GET_USAGE = "/api/v1/storage/usage";
    public static final String FILE_UPLOAD = "/api/v1/files";
    public static final String UPLOAD_LOCATION = "/api/v1/locations";
    public static final String TAG_SETTING = "/api/v1/tags/setting";
    public static final String TAGS = "/api/v1/tags/search";
    public static final String ROOMS = "/api/v1/rooms";
    public static final String ROOMS_ME = "/api/v1/rooms/me";
    public static final String ROOM_ENTER = "/api/v1/rooms/enter";
    public static final String MEMBER_STATUS = "/api/v1/rooms/members/status";
    public static final String GET_OPERATORS = "/api/v1/operators/search";
    public static final String FAVORITES = "/api/v1/favorites";
    public static final String EULA = "/eula";
    public static final String FRONT_QR = "/qr";

    private static final Pattern ROOM_INFO = Pattern.compile("/api/v1/rooms/(\\d+)");
    private static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    private static CompanyServer sCurrent;

    private final HttpServer mHttp;
    private final HttpsServer mHttps;
    private final ExecutorService mExecutor;
    private final State mState;
    private volatile long mPushHoldMillis = 25_000;

    /** An API error: HTTP status, X-Oss-Error-Code, and the same code in the JSON body. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        ApiError(int status, String code) { super(status + " " + code); this.status = status; this.code = code; }
    }

    private CompanyServer(int port, int tlsPort, Path seed, Path uploadDir) throws IOException {
        Files.createDirectories(uploadDir);
        SSLContext ssl = sslContext();
        mState = new State(seed, uploadDir);
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            mHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), tlsPort), 0);
        } catch (IOException e) {
            mHttp.stop(0);
            throw e;
        }
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "company-server");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::handle);
        mHttp.start();
        mHttps.setExecutor(mExecutor);
        mHttps.createContext("/", this::handle);
        mHttps.start();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---- Static API for tests ----

    /** Starts the stand-in on 127.0.0.1, HTTP and HTTPS (port 0 picks a free one), with the seed in stubs/server. */
    public static synchronized CompanyServer start(int port, int tlsPort) throws IOException {
        return start(port, tlsPort, defaultSeed(), Files.createTempDirectory("company-server-uploads"));
    }

    public static synchronized CompanyServer start(int port, int tlsPort, Path seed, Path uploadDir) throws IOException {
        stop();
        sCurrent = new CompanyServer(port, tlsPort, seed, uploadDir);
        return sCurrent;
    }

    public static synchronized void stop() {
        if (sCurrent != null) {
            sCurrent.mState.stop();
            sCurrent.mHttp.stop(0);
            sCurrent.mHttps.stop(0);
            sCurrent.mExecutor.shutdownNow();
            sCurrent = null;
        }
    }

    /** The running stand-in, or null. */
    public static synchronized CompanyServer current() {
        return sCurrent;
    }

    public int port() { return mHttp.getAddress().getPort(); }

    /** The base URL the app's server URL setting takes, e.g. http://127.0.0.1:18480. */
    public String url() { return "http://127.0.0.1:" + port(); }

    /** The same over TLS, e.g. https://127.0.0.1:18443. */
    public String tlsUrl() { return "https://127.0.0.1:" + mHttps.getAddress().getPort(); }

    public State state() { return mState; }

    /** How long a push subscription is held open before it answers 304. */
    public void setPushHoldMillis(long millis) { mPushHoldMillis = millis; }

    /** QR code text for the user, pointing at this stand-in. */
    public String issueQrContent(String email) { return mState.issueQrContent(email, url()); }

    static Path defaultSeed() {
        String p = System.getProperty("standin.seed");
        if (p != null) return Paths.get(p);
        Path here = Paths.get("stubs/server/seed.json");
        if (Files.exists(here)) return here;
        try {
            // target/test-classes -> the project folder
            Path classes = Paths.get(CompanyServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path beside = classes.getParent().getParent().resolve("stubs/server/seed.json");
            if (Files.exists(beside)) return beside;
        } catch (java.net.URISyntaxException | RuntimeException e) {
            // fall through
        }
        return here;
    }

    /** java standin.server.CompanyServer [port [seed.json [upload folder [TLS port]]]] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = args.length > 1 ? Paths.get(args[1]) : defaultSeed();
        Path uploads = args.length > 2 ? Paths.get(args[2]) : Paths.get("target", "server-uploads");
        int tlsPort = args.length > 3 ? Integer.parseInt(args[3]) : DEFAULT_TLS_PORT;
        CompanyServer server = start(port, tlsPort, seed, uploads);
        System.out.println("company server stand-in on " + server.url() + " and " + server.tlsUrl()
                + " (uploads in " + uploads.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (ApiError e) {
            JsonObject body = new JsonObject();
            body.addProperty("result", false);
            body.addProperty("errorCode", e.code);
            body.addProperty("error_code", e.code);
            ex.getResponseHeaders().set("X-Oss-Error-Code", e.code);
            sendJson(ex, e.status, body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ex.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.getResponseHeaders().set("X-Oss-Error-Code", "9999");
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException, InterruptedException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        boolean get = method.equals("GET"), post = method.equals("POST");
        Matcher roomInfo = ROOM_INFO.matcher(path);
        if (get && path.equals("/")) frontPage(ex, "");
        else if (post && path.equals(FRONT_QR)) frontQr(ex);
        else if (get && path.equals(EULA)) eula(ex);
        else if (get && path.equals(CHECK_ALIVE)) alive(ex);
        else if (get && path.equals(GET_VERSION)) version(ex);
        else if (get && path.equals(APK)) apk(ex);
        else if (get && path.equals(LOGIN_AUTHORIZE)) authorizePage(ex);
        else if (post && path.equals(LOGIN_AUTHORIZE)) authorize(ex);
        else if (get && path.equals(LOGIN_COMPLETE)) page(ex, "ログイン完了", "<p>ログインしました。</p>");
        else if (get && path.equals(LOGOUT_CALLBACK)) page(ex, "ログアウト", "<p>ログアウトしました。</p>");
        else if (get && path.equals(LOGIN_CALLBACK)) loginCallback(ex);
        else if (post && path.equals(QR_LOGIN_PATH)) qrLogin(ex);
        else if (get && path.equals(LOGOUT)) logout(ex);
        else if (get && path.equals(COMPANY_INFO)) companyInfo(ex);
        else if (get && path.equals(OPERATOR_INFO)) operatorInfo(ex);
        else if (post && path.equals(REGISTER_TOKEN)) registerToken(ex);
        else if (get && path.startsWith(SUBSCRIBE)) subscribe(ex, path.substring(SUBSCRIBE.length()));
        else if (get && path.equals(GET_USAGE)) usage(ex);
        else if (post && path.equals(FILE_UPLOAD)) upload(ex);
        else if (post && path.equals(UPLOAD_LOCATION)) location(ex);
        else if (post && path.equals(TAG_SETTING)) tagSetting(ex);
        else if (post && path.equals(TAGS)) tags(ex);
        else if (get && path.equals(ROOMS_ME)) roomsMe(ex);
        else if (get && roomInfo.matches()) roomInfo(ex, Integer.parseInt(roomInfo.group(1)));
        else if (post && path.equals(ROOMS)) createRoom(ex);
        else if (post && path.equals(ROOM_ENTER)) roomEnter(ex);
        else if (post && path.equals(MEMBER_STATUS)) memberStatus(ex);
        else if (post && path.equals(GET_OPERATORS)) operators(ex);
        else if (get && path.equals(FAVORITES)) favorites(ex);
        else throw new ApiError(404, "9999");
    }

    // ---- Login ----

    private void authorizePage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String state = q.getOrDefault("state", "");
        String serial = ex.getRequestHeaders().getFirst("X-Oss-Serial-Number");
        if (serial != null && !serial.isEmpty()) {
            synchronized (mState) { mState.serialByState.put(state, serial); }
        }
        loginForm(ex, state, "");
    }

    private void loginForm(HttpExchange ex, String state, String error) throws IOException {
        page(ex, "ログイン",
                (error.isEmpty() ? "" : "<p class=\"error\">" + html(error) + "</p>")
                + "<form method=\"post\" action=\"" + LOGIN_AUTHORIZE + "\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + html(state) + "\">"
                + "<p><label>メールアドレス <input type=\"email\" id=\"email\" name=\"email\"></label></p>"
                + "<p><label>パスワード <input type=\"password\" id=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\" id=\"login\">ログイン</button></p></form>");
    }

    /** The form's submit: right credentials redirect to the login callback with the state and a code. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(body(ex), StandardCharsets.UTF_8));
        String state = form.getOrDefault("state", "");
        String email = form.getOrDefault("email", "");
        String code;
        synchronized (mState) {
            State.User user = mState.users.get(email);
            if (user == null || !user.password.equals(form.get("password"))) {
                code = null;
            } else {
                String serial = mState.serialByState.remove(state);
                code = mState.newToken();
                mState.authorizationCodes.put(code, new State.Code(email, serial));
            }
        }
        if (code == null) {
            loginForm(ex, state, "メールアドレスまたはパスワードが正しくありません");
            return;
        }
        ex.getResponseHeaders().set("Location", base(ex) + LOGIN_CALLBACK + "?state=" + enc(state) + "&code=" + enc(code));
        send(ex, 302, "text/plain; charset=utf-8", new byte[0]);
    }

    private void loginCallback(HttpExchange ex) throws IOException {
        String code = query(ex).get("code");
        String serial = cookie(ex, "deviceInfo1");
        State.Code c;
        synchronized (mState) { c = code == null ? null : mState.authorizationCodes.remove(code); }
        if (c == null) throw new ApiError(401, "3006");
        if (serial == null) serial = c.serial != null ? c.serial : "unknown";
        sendJson(ex, 200, tokens(c.email, serial));
    }

    private void qrLogin(HttpExchange ex) throws IOException {
        String code = ex.getRequestHeaders().getFirst("X-Oss-Authentication-Code");
        String serial = ex.getRequestHeaders().getFirst("X-Oss-Serial-Number");
        State.Code c;
        synchronized (mState) { c = code == null ? null : mState.qrCodes.remove(code); }
        if (c == null) throw new ApiError(401, "3006");
        sendJson(ex, 200, tokens(c.email, serial == null || serial.isEmpty() ? "unknown" : serial));
    }

    /** Logs the device in (3009 past the user's device limit) and answers a key for each company. */
    private JsonObject tokens(String email, String serial) {
        synchronized (mState) {
            State.User user = mState.users.get(email);
            if (!user.devices.contains(serial) && user.devices.size() >= user.maxDevices) {
                throw new ApiError(403, "3009");
            }
            user.devices.add(serial);
            JsonArray tokens = new JsonArray();
            for (State.Company c : mState.companiesOf(email)) {
                State.Session s = new State.Session(mState.newToken(), email, c.code, serial);
                mState.sessions.put(s.token, s);
                JsonObject t = new JsonObject();
                t.addProperty("companyCode", c.code);
                t.addProperty("token", s.token);
                tokens.add(t);
            }
            JsonObject o = new JsonObject();
            o.add("tokens", tokens);
            return o;
        }
    }

    /** Ends the device's login: its keys stop working and its device slot is freed. */
    private void logout(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        synchronized (mState) {
            mState.users.get(s.email).devices.remove(s.serial);
            for (State.Session other : mState.sessions.values()) {
                if (other.email.equals(s.email) && other.serial.equals(s.serial)) other.revoked = true;
            }
            mState.registrations.values().removeIf(r -> r.email.equals(s.email) && r.serial.equals(s.serial));
        }
        sendJson(ex, 200, result(true));
    }

    /**
     * The key's session. A missing or unknown key is 401/1000; a logged-out one too; an expired
     * one 401/1001; one whose device was removed 403/3010.
     */
    private State.Session auth(HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("X-Oss-Api-Key");
        synchronized (mState) {
            State.Session s = key == null ? null : mState.sessions.get(key);
            if (s == null || s.revoked) throw new ApiError(401, "1000");
            if (s.removed) throw new ApiError(403, "3010");
            if (s.expired) throw new ApiError(401, "1001");
            return s;
        }
    }

    // ---- Version ----

    private void alive(HttpExchange ex) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("alive", true);
        o.addProperty("time", System.currentTimeMillis());
        sendJson(ex, 200, o);
    }

    private void version(HttpExchange ex) throws IOException {
        JsonObject o = new JsonObject();
        synchronized (mState) {
            o.addProperty("forcedUpdateVersionCode", mState.forcedUpdateVersionCode);
            o.addProperty("forcedUpdateVersionName", mState.forcedUpdateVersionName);
            o.addProperty("latestVersionCode", mState.latestVersionCode);
            o.addProperty("latestVersionName", mState.latestVersionName);
        }
        o.addProperty("apkDownloadUrl", base(ex) + APK);
        sendJson(ex, 200, o);
    }

    /** The "APK" of the latest version: a zip naming that version. */
    private void apk(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.properties"));
            synchronized (mState) {
                zip.write(("versionCode=" + mState.latestVersionCode + "\nversionName=" + mState.latestVersionName + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            zip.closeEntry();
        }
        send(ex, 200, "application/vnd.android.package-archive", bytes.toByteArray());
    }

    // ---- Company and operator information (UserInfoUtils) ----

    private void companyInfo(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject o = new JsonObject();
        synchronized (mState) {
            State.Company c = mState.companies.get(s.companyCode);
            State.Operator op = c.operatorOf(s.email);
            if (op == null) throw new ApiError(403, "3008");
            o.addProperty("id", c.id);
            o.addProperty("code", c.code);
            o.addProperty("name", c.name);
            JsonArray groups = new JsonArray();
            for (State.Group g : c.groups) {
                if (!op.groups.contains(g.id)) continue;
                JsonObject go = new JsonObject();
                go.addProperty("id", g.id);
                go.addProperty("name", g.name);
                groups.add(go);
            }
            o.add("groups", groups);
        }
        sendJson(ex, 200, o);
    }

    private void operatorInfo(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject o = new JsonObject();
        synchronized (mState) {
            State.Operator op = mState.companies.get(s.companyCode).operatorOf(s.email);
            if (op == null) throw new ApiError(403, "3008");
            State.User u = mState.users.get(s.email);
            o.addProperty("operatorId", op.operatorId);
            o.addProperty("userId", u.userId);
            o.addProperty("userName", op.name);
        }
        sendJson(ex, 200, o);
    }

    // ---- Push ----

    private void registerToken(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject req = json(ex);
        String deviceToken = string(req, "deviceToken");
        if (deviceToken == null || deviceToken.isEmpty()) throw new ApiError(400, "3000");
        boolean bizPush = req.has("isBizPush") && req.get("isBizPush").getAsBoolean();
        JsonObject o = new JsonObject();
        synchronized (mState) {
            State.Operator op = mState.companies.get(s.companyCode).operatorOf(s.email);
            if (op == null) throw new ApiError(403, "3008");
            State.Registration r = mState.registrations.get(deviceToken);
            if (r == null) {
                r = new State.Registration(deviceToken, mState.newToken());
                mState.registrations.put(deviceToken, r);
            }
            r.companyCode = s.companyCode;
            r.email = s.email;
            r.serial = s.serial;
            r.operatorId = op.operatorId;
            r.bizPush = bizPush;
            if (bizPush) o.addProperty("subscribeUrl", base(ex) + SUBSCRIBE + r.subscriptionId);
            else o.add("subscribeUrl", JsonNull.INSTANCE);
        }
        ex.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
        sendJson(ex, 200, o);
    }

    /** Long poll: held until a push newer than If-Modified-Since is queued, else 304 after the hold. */
    private void subscribe(HttpExchange ex, String subscriptionId) throws IOException, InterruptedException {
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        long notBefore = since == null ? 0 : parseHttpDate(since);
        boolean known;
        synchronized (mState) {
            known = false;
            for (State.Registration r : mState.registrations.values()) {
                if (r.subscriptionId.equals(subscriptionId) && r.bizPush) known = true;
            }
        }
        if (!known) throw new ApiError(404, "1000");
        State.Push push = mState.awaitPush(subscriptionId, notBefore, mPushHoldMillis);
        if (push == null) {
            if (since != null) ex.getResponseHeaders().set("Last-Modified", since);
            send(ex, 304, null, null);
            return;
        }
        JsonObject data = new JsonObject();
        data.add("data", push.data);
        JsonObject o = new JsonObject();
        o.add("BizPush", data);
        ex.getResponseHeaders().set("Last-Modified", httpDate(push.time));
        sendJson(ex, 200, o);
    }

    // ---- Uploads ----

    private void usage(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject o = new JsonObject();
        o.addProperty("bytesAvailable", available(s));
        sendJson(ex, 200, o);
    }

    private long available(State.Session s) {
        synchronized (mState) {
            State.Company c = mState.companies.get(s.companyCode);
            if (!c.licenseEnabled) throw new ApiError(403, "4501");
            return Math.max(0, c.storageBytes - mState.usedBytes(c.code));
        }
    }

    /** Multipart: "metadata" JSON keyed by file name and "file[]" parts; each file's SHA-256 is checked. */
    private void upload(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        long available = available(s);
        List<Multipart.Part> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body(ex));
        if (parts == null) throw new ApiError(400, "3001");
        JsonObject metadata = null;
        List<Multipart.Part> files = new ArrayList<>();
        for (Multipart.Part p : parts) {
            if ("metadata".equals(p.name)) {
                try {
                    metadata = JsonParser.parseString(p.text()).getAsJsonObject();
                } catch (JsonParseException | IllegalStateException e) {
                    throw new ApiError(400, "3003");
                }
            } else if ("file[]".equals(p.name) && p.fileName != null) {
                files.add(p);
            }
        }
        if (metadata == null || files.isEmpty()) throw new ApiError(400, "3000");
        long total = 0;
        for (Multipart.Part f : files) {
            JsonElement meta = metadata.get(f.fileName);
            if (meta == null || !meta.isJsonObject() || string(meta.getAsJsonObject(), "sha256") == null) {
                throw new ApiError(400, "3004");
            }
            if (!sha256(f.content).equalsIgnoreCase(string(meta.getAsJsonObject(), "sha256"))) {
                throw new ApiError(400, "3005");
            }
            total += f.content.length;
        }
        if (total > available) throw new ApiError(403, "4502");
        JsonArray stored = new JsonArray();
        for (Multipart.Part f : files) {
            JsonObject meta = metadata.getAsJsonObject(f.fileName);
            Path dir = mState.uploadDir.resolve(s.companyCode);
            Files.createDirectories(dir);
            Path file = dir.resolve(System.nanoTime() + "-" + Paths.get(f.fileName).getFileName());
            Files.write(file, f.content);
            String mime = string(meta, "mimeType") != null ? string(meta, "mimeType") : f.contentType;
            mState.store(new State.Upload(s.companyCode, s.email, s.serial, f.fileName, mime,
                    sha256(f.content), meta, file, f.content.length));
            stored.add(f.fileName);
        }
        JsonObject o = result(true);
        o.add("files", stored);
        sendJson(ex, 200, o);
    }

    private void location(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject req = json(ex);
        if (!req.has("latitude") || !req.has("longitude")) throw new ApiError(400, "3000");
        mState.addLocation(s.companyCode, s.email, req.get("latitude").getAsDouble(), req.get("longitude").getAsDouble());
        sendJson(ex, 200, result(true));
    }

    // ---- Tags ----

    private void tagSetting(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        String code = string(json(ex), "companyCode");
        if (code != null && !code.equals(s.companyCode)) throw new ApiError(403, "3000");
        JsonObject o = new JsonObject();
        synchronized (mState) {
            State.Company c = mState.companies.get(s.companyCode);
            o.addProperty("version", c.tagVersion);
            o.addProperty("maxDepth", c.tagMaxDepth);
            o.addProperty("isUsable", c.tagUsable);
        }
        sendJson(ex, 200, o);
    }

    /** Tags by depth; {"isUsable": true} leaves out the tags that are not usable. */
    private void tags(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject req = json(ex);
        boolean onlyUsable = req.has("isUsable") && req.get("isUsable").getAsBoolean();
        JsonObject o = new JsonObject();
        synchronized (mState) {
            State.Company c = mState.companies.get(s.companyCode);
            Map<Integer, JsonArray> byDepth = new java.util.TreeMap<>();
            for (State.Tag t : c.tags) {
                if (onlyUsable && !t.usable) continue;
                JsonObject d = new JsonObject();
                d.addProperty("id", t.id);
                d.addProperty("parentId", t.parentId);
                d.addProperty("name", t.name);
                d.addProperty("sortId", t.sortId);
                byDepth.computeIfAbsent(t.depth, k -> new JsonArray()).add(d);
            }
            JsonArray tags = new JsonArray();
            for (Map.Entry<Integer, JsonArray> e : byDepth.entrySet()) {
                JsonObject level = new JsonObject();
                level.addProperty("depth", e.getKey());
                level.add("data", e.getValue());
                tags.add(level);
            }
            o.addProperty("isUsable", c.tagUsable);
            o.add("tags", tags);
        }
        sendJson(ex, 200, o);
    }

    // ---- Rooms ----

    private State.Operator me(State.Session s) {
        State.Operator op = mState.companies.get(s.companyCode).operatorOf(s.email);
        if (op == null) throw new ApiError(403, "5002");
        return op;
    }

    private void roomsMe(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject o = new JsonObject();
        JsonArray rooms = new JsonArray();
        synchronized (mState) {
            State.Operator op = mState.companies.get(s.companyCode).operatorOf(s.email);
            if (op == null) {
                o.addProperty("errorCode", "5002");
            } else {
                o.addProperty("errorCode", "0");
                for (State.Room room : mState.rooms.values()) {
                    State.Member m = room.member(op.operatorId);
                    if (room.closed || !room.companyCode.equals(s.companyCode) || m == null
                            || m.status == State.STATUS_DENY) continue;
                    JsonObject r = new JsonObject();
                    r.addProperty("appRoomId", room.appRoomId);
                    if (room.favoriteName != null) r.addProperty("favoriteName", room.favoriteName);
                    else r.add("favoriteName", JsonNull.INSTANCE);
                    rooms.add(r);
                }
            }
        }
        o.add("rooms", rooms);
        sendJson(ex, 200, o);
    }

    /**
     * 200 with result and errorCode "5005" and no members once the room has closed (the app reads
     * roomMembers only of a valid room); 404/5005 for a room that never was.
     */
    private void roomInfo(HttpExchange ex, int appRoomId) throws IOException {
        State.Session s = auth(ex);
        JsonObject o = new JsonObject();
        synchronized (mState) {
            State.Room room = mState.rooms.get(appRoomId);
            if (room == null || !room.companyCode.equals(s.companyCode)) throw new ApiError(404, "5005");
            o.addProperty("result", !room.closed);
            o.addProperty("errorCode", room.closed ? "5005" : "0");
            o.addProperty("appRoomId", room.appRoomId);
            JsonArray members = new JsonArray();
            for (State.Member m : room.members) {
                JsonObject mo = new JsonObject();
                mo.addProperty("participantId", m.participantId);
                mo.addProperty("operatorId", m.operatorId);
                mo.addProperty("name", m.name);
                mo.addProperty("groupName", m.groupName);
                mo.addProperty("index", m.index);
                mo.addProperty("status", m.status);
                mo.addProperty("memberType", m.memberType);
                mo.addProperty("deviceType", m.deviceType);
                members.add(mo);
            }
            if (!room.closed) o.add("roomMembers", members);
        }
        sendJson(ex, 200, o);
    }

    private void createRoom(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject req = json(ex);
        String memberType = string(req, "memberType");
        if (memberType == null) memberType = State.Remote.OPERATOR;
        State.Room room;
        synchronized (mState) {
            State.Company c = mState.companies.get(s.companyCode);
            State.Operator op = me(s);
            List<Integer> opposite = new ArrayList<>();
            String favoriteName = null;
            if (req.has("oppositeOperatorIds")) {
                for (JsonElement e : req.getAsJsonArray("oppositeOperatorIds")) opposite.add(e.getAsInt());
            } else if (req.has("favoriteId")) {
                int favoriteId = req.get("favoriteId").getAsInt();
                for (State.Favorite f : c.favorites) {
                    if (f.id == favoriteId) { opposite.addAll(f.operatorIds); favoriteName = f.name; }
                }
            }
            opposite.remove(Integer.valueOf(op.operatorId));
            opposite.removeIf(id -> c.operator(id) == null);
            if (opposite.isEmpty()) throw new ApiError(400, "3000");
            room = mState.createRoom(c, op, memberType, "app", opposite, favoriteName);
        }
        JsonObject info = new JsonObject();
        info.addProperty("appRoomId", room.appRoomId);
        JsonObject o = result(true);
        o.add("roomEntranceInfo", info);
        sendJson(ex, 200, o);
    }

    private State.Room openRoom(State.Session s, JsonObject req) {
        JsonElement id = req.get("appRoomId");
        int appRoomId;
        try {
            appRoomId = id == null ? -1 : Integer.parseInt(id.getAsString().trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "3000");
        }
        State.Room room = mState.rooms.get(appRoomId);
        if (room == null || room.closed || !room.companyCode.equals(s.companyCode)) throw new ApiError(404, "5005");
        return room;
    }

    /** Enters the room: the member's status becomes joined; answers what the room hub needs. */
    private void roomEnter(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject req = json(ex);
        JsonObject info = new JsonObject();
        synchronized (mState) {
            State.Room room = openRoom(s, req);
            State.Operator op = me(s);
            State.Member m = room.member(op.operatorId);
            if (m == null) throw new ApiError(403, "5005");
            m.status = State.STATUS_JOINED;
            m.deviceType = "app";
            mState.updateRoom(room);
            mState.notifyAll();
            info.addProperty("appRoomId", room.appRoomId);
            info.addProperty("roomId", room.roomId);
            info.addProperty("roomServerHost", URI.create(base(ex)).getAuthority());
            info.addProperty("participantId", m.participantId);
            info.addProperty("token", mState.newToken());
            info.addProperty("memberType", m.memberType);
        }
        JsonObject o = result(true);
        o.add("roomEntranceInfo", info);
        sendJson(ex, 200, o);
    }

    private void memberStatus(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject req = json(ex);
        if (!req.has("status")) throw new ApiError(400, "3000");
        int status = req.get("status").getAsInt();
        synchronized (mState) {
            State.Room room = openRoom(s, req);
            State.Member m = room.member(me(s).operatorId);
            if (m == null) throw new ApiError(403, "5005");
            m.status = status;
            mState.updateRoom(room);
            mState.notifyAll();
        }
        sendJson(ex, 200, result(true));
    }

    /** Operators of the company, in the group if one is given, with one of the remote support statuses. */
    private void operators(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        JsonObject req = json(ex);
        String groupId = string(req, "groupId");
        List<String> statuses = new ArrayList<>();
        if (req.has("remoteSupportStatuses")) {
            for (JsonElement e : req.getAsJsonArray("remoteSupportStatuses")) statuses.add(e.getAsString());
        }
        JsonArray list = new JsonArray();
        synchronized (mState) {
            for (State.Operator op : mState.companies.get(s.companyCode).operators) {
                if (groupId != null && !op.groups.contains(groupId)) continue;
                if (!statuses.isEmpty() && !statuses.contains(op.remoteSupportStatus)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("operatorId", op.operatorId);
                o.addProperty("name", op.name);
                list.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("operators", list);
        sendJson(ex, 200, o);
    }

    private void favorites(HttpExchange ex) throws IOException {
        State.Session s = auth(ex);
        String groupId = query(ex).get("groupId");
        JsonArray list = new JsonArray();
        synchronized (mState) {
            for (State.Favorite f : mState.companies.get(s.companyCode).favorites) {
                if (groupId != null && !groupId.equals(f.groupId)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", f.id);
                o.addProperty("name", f.name);
                list.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("favorites", list);
        sendJson(ex, 200, o);
    }

    // ---- Front pages ----

    /** The front site's page: a form that shows a user's login QR code text. */
    private void frontPage(HttpExchange ex, String message) throws IOException {
        page(ex, "QRコードログイン", message
                + "<form method=\"post\" action=\"" + FRONT_QR + "\">"
                + "<p><label>メールアドレス <input type=\"email\" name=\"email\"></label></p>"
                + "<p><label>パスワード <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">QRコードを表示</button></p></form>");
    }

    private void frontQr(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(body(ex), StandardCharsets.UTF_8));
        State.User user = mState.user(form.getOrDefault("email", ""));
        if (user == null || !user.password.equals(form.get("password"))) {
            frontPage(ex, "<p class=\"error\">メールアドレスまたはパスワードが正しくありません</p>");
            return;
        }
        String content = mState.issueQrContent(user.email, base(ex));
        page(ex, "QRコードログイン", "<p>次の内容のQRコードをアプリで読み取ってください。</p><pre id=\"qr\">" + html(content) + "</pre>");
    }

    private void eula(HttpExchange ex) throws IOException {
        page(ex, "利用規約", "<p>本アプリケーションの利用にあたっては、所属する会社の定める規程に従ってください。</p>");
    }

    // ---- Helpers ----

    private static JsonObject result(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("result", ok);
        return o;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static JsonObject json(HttpExchange ex) throws IOException {
        String text = new String(body(ex), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new ApiError(400, "3003");
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        String raw = ex.getRequestURI().getRawQuery();
        return raw == null ? new LinkedHashMap<>() : parseForm(raw);
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                map.put(k, v);
            }
        }
        return map;
    }

    /** A cookie's value, Base64-decoded (the app sends device information that way), or null. */
    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String c : header.split(";")) {
            c = c.trim();
            if (c.startsWith(name + "=")) {
                try {
                    return new String(Base64.getDecoder().decode(c.substring(name.length() + 1)), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        return (ex instanceof HttpsExchange ? "https://" : "http://") + host;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(HTTP_DATE, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    static long parseHttpDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat(HTTP_DATE, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(s.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static void page(HttpExchange ex, String title, String content) throws IOException {
        String html = "<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + html(title) + "</title></head>"
                + "<body><h1>" + html(title) + "</h1>" + content + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        if (!ex.getResponseHeaders().containsKey("Date")) {
            ex.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
        }
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
