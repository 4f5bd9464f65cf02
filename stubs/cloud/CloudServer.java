/*
 * Stand-in for the app's cloud, which cannot be reached here. It runs as its own JVM, listens on
 * 127.0.0.1 only and answers from its input and from cloud-data.txt, in the formats the app reads:
 * - HTTPS on 443 for every host in the hosts file: the API hosts (login, gateway bind, signed
 *   gateway and owner info), the "-dispa" hosts (the WebSocket's address) and appcms (page URLs,
 *   the pages themselves and the latest app version);
 * - WSS on 8443 at /api/ws: gateways register there, and pushes reach them;
 * - HTTPS on 8080: the log upload;
 * - plain HTTP on the control port given: the pushes (sub-devices, command, deletion, closing the
 *   socket) and what the cloud saw (a gateway's registrations and acks, the uploaded logs).
 * Its certificate is made with keytool on the first start; trust.p12 beside it is the clients'.
 * Usage: java cloud.CloudServer <folder of cloud-data.txt and hosts> <work folder> <control port>
 * It prints "ready" once every server listens.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's cloud calls from data loaded once by load(), which reads user lines with their
 * sub-devices, the app id and secret, each region's dispatch switch and each locale's latest
 * version. start() opens HTTPS servers for the API and the log upload, a plain HTTP control server
 * and a TLS WebSocket server, and serve() runs each HTTP handler under this object's lock, the
 * same lock socketMessage() takes, so the token, gateway and log state stays consistent. A gateway
 * exists only after its calls come in order: a signed login hands out a token, bind turns that
 * token and an imei into a gateway within the user's limit, and the gateway then registers on the
 * socket with its owner's apikey. Only then can the control routes reach it: push() stamps each
 * message with a sequence above both the last one and the current time, the acks that come back
 * are kept per gateway, and /state reports them with the registration count.
 */
public final class CloudServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int MAX_LOG_BYTES = 1 << 20;
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private String appId;
    private String secret;
    private final Map<String, Boolean> dispatchOn = new HashMap<>();
    private final Map<String, String> versions = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Gateway> gateways = new LinkedHashMap<>();
    private final JSONArray logs = new JSONArray();
    private int gatewayCount;
    private long lastSequence;

    private static final class User {
        String region, account, password, apikey, nickname;
        int accountLevel, gatewayLimit;
        long levelExpiredAt;
        final JSONArray subDevices = new JSONArray();
    }

    private static final class Gateway {
        String deviceid, devicekey, name, imei;
        User owner;
        JSONArray subDevices;
        WebSocket socket;
        int registrations;
        final JSONArray acks = new JSONArray();
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args[0]);
        CloudServer cloud = new CloudServer();
        cloud.load(data.resolve("cloud-data.txt"));
        cloud.start(sslContext(data.resolve("hosts"), Paths.get(args[1])), Integer.parseInt(args[2]));
        System.out.println("ready");
        System.out.flush();
    }

    private void load(Path file) throws Exception {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("user|")) {
                String[] f = line.split("\\|", -1);
                User user = new User();
                user.region = f[1];
                user.account = f[3];
                user.password = f[4];
                user.apikey = f[5];
                user.nickname = f[6];
                user.accountLevel = Integer.parseInt(f[7]);
                user.levelExpiredAt = Long.parseLong(f[8]);
                user.gatewayLimit = Integer.parseInt(f[9]);
                for (String device : f[10].split(",")) {
                    if (!device.isEmpty()) {
                        String[] nameAndUiid = device.split(":");
                        user.subDevices.put(subDevice(nameAndUiid[0], Integer.parseInt(nameAndUiid[1])));
                    }
                }
                users.add(user);
                continue;
            }
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("app")) {
                appId = f[1];
                secret = f[2];
            } else if (f[0].equals("region")) {
                dispatchOn.put(f[1], f[2].equals("on"));
            } else if (f[0].equals("version")) {
                versions.put(f[1], f[2]);
            }
        }
    }

    private static JSONObject subDevice(String name, int uiid) throws Exception {
        return new JSONObject().put("name", name).put("extra", new JSONObject().put("uiid", uiid));
    }

    /**
     * The first start makes a self-signed certificate for every name in the hosts file.
     */
    private static SSLContext sslContext(Path hosts, Path work) throws Exception {
        Path server = work.resolve("server.p12");
        if (!Files.exists(server)) {
            Files.createDirectories(work);
            StringBuilder names = new StringBuilder("ip:127.0.0.1");
            for (String line : Files.readAllLines(hosts)) {
                String[] f = line.trim().split("\\s+");
                for (int i = 1; i < f.length && !line.startsWith("#"); i++) {
                    names.append(",dns:").append(f[i]);
                }
            }
            String pass = new String(PASSWORD);
            keytool("-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=cloud stand-in", "-ext", "SAN=" + names, "-keystore", server.toString(),
                    "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass);
            Path cert = work.resolve("cloud.crt");
            keytool("-exportcert", "-alias", "cloud", "-keystore", server.toString(), "-storepass", pass,
                    "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "cloud", "-file", cert.toString(),
                    "-keystore", work.resolve("trust.p12").toString(), "-storetype", "PKCS12", "-storepass", pass);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server.toFile())) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    private void start(SSLContext ssl, int controlPort) throws Exception {
        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/", exchange -> serve(exchange, this::api));
        HttpsServer ota = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        ota.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ota.createContext("/otaother/log/upload", exchange -> serve(exchange, this::uploadLog));
        HttpServer control = HttpServer.create(new InetSocketAddress("127.0.0.1", controlPort), 0);
        control.createContext("/", exchange -> serve(exchange, this::control));
        for (HttpServer server : List.of(api, ota, control)) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer sockets = new WebSocketServer(new InetSocketAddress("127.0.0.1", 8443)) {
            @Override
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
                if (!handshake.getResourceDescriptor().equals("/api/ws")) {
                    socket.close(1008, "unknown path");
                }
            }

            @Override
            public void onMessage(WebSocket socket, String message) {
                try {
                    socketMessage(socket, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket socket, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        sockets.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        sockets.setReuseAddr(true);
        sockets.start();
        started.await();
    }

    private interface Handler {
        Object answer(HttpExchange exchange, Map<String, String> query, byte[] body) throws Exception;
    }

    /**
     * A handler answers a JSONObject, or a String of HTML; null is not found.
     */
    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        Object answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = handler.answer(exchange, query(exchange), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 400;
            answer = "{\"error\":400}";
        }
        if (answer == null) {
            status = 404;
            answer = "{\"error\":404}";
        }
        boolean html = answer.toString().startsWith("<");
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private Object api(HttpExchange exchange, Map<String, String> query, byte[] body) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String region = host.substring(0, host.indexOf('-') < 0 ? 0 : host.indexOf('-'));
        String path = exchange.getRequestURI().getPath();
        if (host.startsWith("appcms.")) {
            return appcms(path, query);
        }
        if (host.contains("-dispa.") && path.equals("/dispatch/app")) {
            if (!dispatchOn.getOrDefault(region, false)) {
                return new JSONObject().put("error", 503).put("reason", "no server in region " + region);
            }
            return new JSONObject().put("error", 0).put("reason", "ok").put("port", 8443)
                    .put("domain", region + "-ws.cloudvendor." + (region.equals("cn") ? "cn" : "cc") + ".example");
        }
        if (!host.contains("-apia.")) {
            return null;
        }
        switch (path) {
            case "/v2/user/login":
                return login(exchange, region, body);
            case "/v2/device/inherit/add-partner-device":
                return bind(exchange, body);
            case "/v2/d/gateway": {
                Gateway gateway = signedGateway(exchange);
                if (gateway == null) {
                    return error(401, "sign invalid");
                }
                JSONArray subDevices = new JSONArray();
                for (int i = 0; i < gateway.subDevices.length(); i++) {
                    subDevices.put(new JSONObject().put("itemData", gateway.subDevices.get(i)));
                }
                JSONObject itemData = new JSONObject().put("name", gateway.name).put("deviceid", gateway.deviceid);
                return new JSONObject().put("error", 0).put("data", new JSONObject()
                        .put("gatewayInfo", new JSONObject().put("itemData", itemData))
                        .put("subDevicesInfo", subDevices));
            }
            case "/v2/d/user": {
                Gateway gateway = signedGateway(exchange);
                if (gateway == null) {
                    return error(401, "sign invalid");
                }
                return new JSONObject().put("error", 0)
                        .put("data", new JSONObject().put("owner", userInfo(gateway.owner)));
            }
            default:
                return null;
        }
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", code).put("msg", message);
    }

    private JSONObject login(HttpExchange exchange, String region, byte[] body) throws Exception {
        String sign = exchange.getRequestHeaders().getFirst("Authorization");
        if (!appId.equals(exchange.getRequestHeaders().getFirst("X-CK-Appid"))) {
            return error(406, "unknown app");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = "Sign " + Base64.getEncoder().encodeToString(mac.doFinal(body));
        if (sign == null || !expected.equals(sign.trim())) {
            return error(401, "sign invalid");
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        boolean byEmail = request.has("email");
        String account = byEmail ? request.getString("email") : request.getString("phoneNumber");
        User user = null;
        for (User candidate : users) {
            if (byEmail ? candidate.account.equalsIgnoreCase(account) : candidate.account.equals(account)) {
                user = candidate;
            }
        }
        if (user == null) {
            return error(10003, "user does not exist");
        }
        if (!user.password.equals(request.optString("password"))) {
            return error(10001, "wrong password");
        }
        if (!user.region.equals(region)) {
            return error(10004, "user is in another region").put("data", new JSONObject().put("region", user.region));
        }
        String at = UUID.randomUUID().toString().replace("-", "");
        tokens.put(at, user);
        return new JSONObject().put("error", 0)
                .put("data", new JSONObject().put("at", at).put("user", userInfo(user)));
    }

    private static JSONObject userInfo(User user) throws Exception {
        JSONObject info = new JSONObject().put("apikey", user.apikey).put("accountLevel", user.accountLevel)
                .put("levelExpiredAt", user.levelExpiredAt);
        return user.nickname.isEmpty() ? info : info.put("nickname", user.nickname);
    }

    /**
     * Makes the user's gateway for this imei, or finds the one made before.
     */
    private JSONObject bind(HttpExchange exchange, byte[] body) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        User user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (user == null) {
            return error(401, "token invalid");
        }
        String imei = new JSONObject(new String(body, StandardCharsets.UTF_8))
                .getJSONArray("partnerDevice").getJSONObject(0).getString("imei");
        Gateway gateway = null;
        int owned = 0;
        for (Gateway candidate : gateways.values()) {
            if (candidate.owner == user) {
                owned++;
                if (candidate.imei.equals(imei)) {
                    gateway = candidate;
                }
            }
        }
        if (gateway == null) {
            if (owned >= user.gatewayLimit) {
                return error(30022, "gateway limit reached");
            }
            gateway = new Gateway();
            gatewayCount++;
            gateway.deviceid = String.format("10%08x", gatewayCount);
            gateway.devicekey = UUID.randomUUID().toString();
            gateway.name = "Gateway " + gatewayCount;
            gateway.imei = imei;
            gateway.owner = user;
            gateway.subDevices = new JSONArray(user.subDevices.toString());
            gateways.put(gateway.deviceid, gateway);
        }
        JSONObject itemData = new JSONObject().put("name", gateway.name).put("deviceid", gateway.deviceid)
                .put("devicekey", gateway.devicekey);
        return new JSONObject().put("error", 0).put("data", new JSONObject()
                .put("thingList", new JSONArray().put(new JSONObject().put("itemType", 1).put("itemData", itemData))));
    }

    /**
     * The gateway whose "Sign sha256(key_deviceid_seq)" matches, with its owner's apikey or its own
     * devicekey as the key; else null.
     */
    private Gateway signedGateway(HttpExchange exchange) throws Exception {
        String deviceid = exchange.getRequestHeaders().getFirst("X-CK-Deviceid");
        String seq = exchange.getRequestHeaders().getFirst("X-CK-Seq");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Gateway gateway = gateways.get(deviceid);
        if (gateway == null) {
            return null;
        }
        for (String key : new String[] {gateway.owner.apikey, gateway.devicekey}) {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((key + "_" + deviceid + "_" + seq).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("Sign ");
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            if (hex.toString().equals(auth)) {
                return gateway;
            }
        }
        return null;
    }

    private Object appcms(String path, Map<String, String> query) throws Exception {
        String locale = query.getOrDefault("locale", "en");
        switch (path) {
            case "/appcms-service/v2/batch.json": {
                JSONArray categories = new JSONArray(query.get("category"));
                JSONObject data = new JSONObject();
                for (int i = 0; i < categories.length(); i++) {
                    String category = categories.getString(i);
                    data.put(category, "https://appcms.cloudvendor.cn.example/pages/" + locale + "/" + category + ".html");
                }
                return new JSONObject().put("error", 0).put("data", data);
            }
            case "/appcms-service/v2/latest-version.json": {
                String version = versions.get(locale);
                if (version == null) {
                    return error(404, "no version for locale " + locale);
                }
                return new JSONObject().put("error", 0)
                        .put("data", new JSONObject().put("latestVersion", new JSONObject().put("version", version)));
            }
            default: {
                Matcher page = Pattern.compile("/pages/([a-z-]+)/(privacy|userAgreement|about)\\.html").matcher(path);
                if (!page.matches()) {
                    return null;
                }
                return "<html><body><h1>" + page.group(2) + "</h1><p>locale " + page.group(1) + "</p></body></html>";
            }
        }
    }

    private void socketMessage(WebSocket socket, String text) throws Exception {
        JSONObject message = new JSONObject(text);
        synchronized (this) {
            if (message.optString("action").equals("register")) {
                Gateway gateway = gateways.get(message.optString("deviceid"));
                boolean known = gateway != null && gateway.owner.apikey.equals(message.optString("apikey"));
                if (known) {
                    gateway.socket = socket;
                    gateway.registrations++;
                }
                socket.send(new JSONObject().put("error", known ? 0 : 406).put("d_seq", message.opt("d_seq"))
                        .put("actionName", "register").toString());
            } else if (message.has("sequence")) {
                Gateway gateway = gateways.get(message.optString("deviceid"));
                if (gateway != null) {
                    gateway.acks.put(message);
                }
            }
        }
    }

    /**
     * Sends the message to the gateway's registered socket, with a new sequence.
     */
    private JSONObject push(Gateway gateway, JSONObject message) throws Exception {
        if (gateway == null || gateway.socket == null || !gateway.socket.isOpen()) {
            return error(404, "gateway not connected");
        }
        lastSequence = Math.max(lastSequence + 1, System.currentTimeMillis());
        message.put("deviceid", gateway.deviceid).put("apikey", gateway.owner.apikey).put("userAgent", "app")
                .put("sequence", String.valueOf(lastSequence));
        gateway.socket.send(message.toString());
        return new JSONObject().put("error", 0).put("sequence", String.valueOf(lastSequence));
    }

    private Object control(HttpExchange exchange, Map<String, String> query, byte[] body) throws Exception {
        Gateway gateway = gateways.get(query.get("deviceid"));
        switch (exchange.getRequestURI().getPath()) {
            case "/subdevices":
                if (gateway != null) {
                    gateway.subDevices.put(subDevice(query.get("name"), Integer.parseInt(query.get("uiid"))));
                }
                return push(gateway, new JSONObject().put("action", "update")
                        .put("params", new JSONObject().put("subDevices", gateway == null ? null : gateway.subDevices)));
            case "/command": {
                JSONArray data = new JSONArray();
                for (String value : query.get("data").split(",")) {
                    data.put(Integer.parseInt(value.trim()));
                }
                return push(gateway, new JSONObject().put("action", "update")
                        .put("params", new JSONObject().put("customData", data)));
            }
            case "/delete": {
                JSONObject answer = push(gateway, new JSONObject().put("action", "notify").put("cmd", "deleteNotify"));
                gateways.remove(query.get("deviceid"));
                return answer;
            }
            case "/close":
                if (gateway == null || gateway.socket == null) {
                    return error(404, "gateway not connected");
                }
                gateway.socket.close(1001, "closed by the cloud");
                return new JSONObject().put("error", 0);
            case "/state":
                if (gateway == null) {
                    return error(404, "no such gateway");
                }
                return new JSONObject().put("error", 0).put("registrations", gateway.registrations)
                        .put("connected", gateway.socket != null && gateway.socket.isOpen()).put("acks", gateway.acks);
            case "/logs":
                return new JSONObject().put("error", 0).put("logs", logs);
            default:
                return null;
        }
    }

    /**
     * Stores the multipart "filelog" and "jsonlog"; a request without them, or a log over 1 MiB, is
     * refused.
     */
    private JSONObject uploadLog(HttpExchange exchange, Map<String, String> query, byte[] body)
            throws Exception {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        Map<String, String> parts = new HashMap<>();
        Map<String, String> heads = new HashMap<>();
        if (at >= 0) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + type.substring(at + 9)))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(end < 0 ? "" : part.substring(0, end));
                if (name.find()) {
                    parts.put(name.group(1), part.substring(end + 4, part.length() - 2));
                    heads.put(name.group(1), part.substring(0, end));
                }
            }
        }
        if (!parts.containsKey("filelog") || !parts.containsKey("jsonlog")) {
            return new JSONObject().put("rtnCode", 400).put("rtnMsg", "filelog and jsonlog are required");
        }
        if (parts.get("filelog").length() > MAX_LOG_BYTES) {
            return new JSONObject().put("rtnCode", 413).put("rtnMsg", "log too large");
        }
        Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(heads.get("filelog"));
        logs.put(new JSONObject().put("filename", filename.find() ? filename.group(1) : "")
                .put("size", parts.get("filelog").length())
                .put("jsonlog", new JSONObject(new String(parts.get("jsonlog").getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8))));
        return new JSONObject().put("rtnCode", 0).put("rtnMsg", "success");
    }
}
