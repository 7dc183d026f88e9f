// Stand-in for the cloud service behind GalmevelAPI.get_site_root(): the server. It answers the
// REST API under /api/v2 (Api), the web pages under /{lang}/{page}, and runs the notify center
// (socket.io, version "v2") under /socket.io on the same port. State comes from seed.json.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * StandInServer server = StandInServer.start(0);   // free port on 127.0.0.1
 * System.setProperty("galmevel.site_root", server.siteRoot());
 * ...
 * server.stop();
 * </pre>
 * The seed is the system property {@code standin.seed}, else {@code stubs/server/seed.json} below
 * the working directory (or its parents).
 */
public final class StandInServer {
    private final State state;
    private final Server jetty;
    private final EngineIoServer engineIo;
    private final SocketIoNamespace notify;
    private final List<SocketIoSocket> sockets = new CopyOnWriteArrayList<>();
    private Api api;
    private int port;

    private StandInServer(State state) {
        this.state = state;
        this.jetty = new Server();
        EngineIoServerOptions options = EngineIoServerOptions.newFromDefault().setCorsHandlingDisabled(true);
        // the notify center refuses a handshake whose session_id is not a valid api key
        options.setHandshakeInterceptor((query, headers) -> state.accountByKey(query.get("session_id")) != null);
        this.engineIo = new EngineIoServer(options);
        this.notify = new SocketIoServer(engineIo).namespace("/");
    }

    public static StandInServer start(int port) throws Exception {
        Path seed = defaultSeed();
        if (seed != null) return start(port, seed);
        // no seed file on disk: a copy on the class path (standin/seed.json)
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("no stubs/server/seed.json (set -Dstandin.seed=PATH)");
            return start(port, State.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    public static StandInServer start(int port, Path seed) throws Exception {
        return start(port, State.load(seed));
    }

    private static StandInServer start(int port, State state) throws Exception {
        // Jetty logs warnings only, unless told otherwise
        if (System.getProperty("org.eclipse.jetty.util.log.class") == null) {
            System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
            if (System.getProperty("org.eclipse.jetty.LEVEL") == null) System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
        }
        StandInServer s = new StandInServer(state);
        s.run(port);
        return s;
    }

    /** -Dstandin.seed=PATH, else stubs/server/seed.json in the working directory or a parent; null if none. */
    static Path defaultSeed() {
        String prop = System.getProperty("standin.seed");
        if (prop != null && !prop.isEmpty()) return Paths.get(prop);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path p = d.resolve("stubs/server/seed.json");
            if (Files.exists(p)) return p;
        }
        return null;
    }

    private void run(int wanted) throws Exception {
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(wanted);
        jetty.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                engineIo.handleRequest(new HttpServletRequestWrapper(req) {
                    @Override
                    public boolean isAsyncSupported() {
                        return false;
                    }
                }, resp);
            }
        }), "/socket.io/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                serve(req, resp);
            }
        }), "/");
        NativeWebSocketServletContainerInitializer.configure(context, (servletContext, config) ->
                config.addMapping(new ServletPathSpec("/socket.io/*"), (rq, rs) -> {
                    // a websocket whose session_id is not a valid api key is refused at the upgrade
                    List<String> key = rq.getParameterMap().get("session_id");
                    if (key == null || key.isEmpty() || state.accountByKey(key.get(0)) == null) {
                        try {
                            rs.sendError(401, "401 Unauthorized");
                        } catch (IOException ignored) {
                            // client gone
                        }
                        return null;
                    }
                    return new JettyWebSocketHandler(engineIo);
                }));
        WebSocketUpgradeFilter.configure(context);
        jetty.setHandler(context);

        notify.on("connection", args -> onConnect((SocketIoSocket) args[0]));
        jetty.start();
        port = connector.getLocalPort();
        api = new Api(state, siteRoot());
    }

    /** Clients give username, session_id (the api key) and lang in the query; a bad key is dropped. */
    private void onConnect(SocketIoSocket socket) {
        Map<String, String> q = socket.getInitialQuery();
        JsonObject account = state.accountByKey(q.get("session_id"));
        if (account == null) {
            socket.send("error", new org.json.JSONObject(Map.of("tag", "401 Unauthorized", "data", "")));
            socket.disconnect(true);
            return;
        }
        socket.joinRoom(room(State.str(account, "id")));
        sockets.add(socket);
        socket.on("disconnect", a -> sockets.remove(socket));
    }

    private static String room(String accountId) {
        return "account:" + accountId;
    }

    /** Makes the notify-center host lookup name another protocol version (the app then uses its V1 client). */
    public void setNotifyVersion(String version) {
        api.notifyVersion = version;
    }

    public String siteRoot() {
        return "http://127.0.0.1:" + port;
    }

    /** The state, for tests to read (copies). */
    public State state() {
        return state;
    }

    public void stop() {
        for (SocketIoSocket s : sockets) {
            try {
                s.disconnect(true);
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        try {
            jetty.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            engineIo.shutdown();
        }
    }

    // ---- notify center ------------------------------------------------------------------

    private void send(String accountId, String tag, Object data) {
        org.json.JSONObject payload = new org.json.JSONObject();
        try {
            // org.json of the JVM or of Android (Robolectric), whose JSONException is checked
            payload.put("tag", tag);
            payload.put("data", toOrgJson(data));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        if (accountId == null) {
            for (SocketIoSocket s : sockets) s.send(tag, payload);
        } else {
            notify.broadcast(room(accountId), tag, payload);
        }
    }

    private static Object toOrgJson(Object data) {
        String text = data instanceof JsonElement ? data.toString()
                : data instanceof Map ? State.GSON.toJson(data) : String.valueOf(data);
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) return new org.json.JSONObject(text);
            if (e.isJsonArray()) return new org.json.JSONArray(text);
        } catch (Exception ignored) {
            // plain text
        }
        return text;
    }

    /** Number of notify-center clients connected with a valid key. */
    public int connectedClients() {
        return sockets.size();
    }

    /**
     * A device reports a sensor value: sets params[key] = {raw, value} (and as_of) and tells the
     * owner's clients with "sensor_status_update" {id, params}.
     */
    public void reportSensor(String deviceId, String key, String raw, String value) {
        JsonObject d;
        JsonObject data = new JsonObject();
        synchronized (state) {
            d = state.setParam(deviceId, key, raw, value);
            if (d == null) throw new IllegalArgumentException("no device " + deviceId);
            String now = Long.toString(State.now());
            state.setParam(deviceId, "as_of", now, now);
            data.addProperty("id", deviceId);
            data.add("params", State.pub(d.get("params")));
        }
        send(State.owner(d), "sensor_status_update", data);
    }

    /**
     * A camera reports its state: sets key (e.g. "_wrong_password" to "1" when the password the
     * service holds no longer opens it) and tells the owner's clients with
     * "update_camera_status_beta" {camera_id}.
     */
    public void reportCamera(String deviceId, String key, String value) {
        JsonObject d;
        synchronized (state) {
            d = state.setField(deviceId, key, value);
            if (d == null) throw new IllegalArgumentException("no device " + deviceId);
        }
        JsonObject data = new JsonObject();
        data.addProperty("camera_id", deviceId);
        send(State.owner(d), "update_camera_status_beta", data);
    }

    // ---- HTTP ---------------------------------------------------------------------------

    private void serve(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        String path = req.getRequestURI();
        String method = req.getMethod().toUpperCase();
        Map<String, String[]> params = req.getParameterMap();
        String[] mt = params.get("method_type");
        if (mt != null && mt.length > 0 && !mt[0].isEmpty()) method = mt[0].toUpperCase();
        Api.Reply reply;
        synchronized (state) {
            state.requests.add(method + " " + path + (req.getQueryString() == null ? "" : "?" + req.getQueryString()));
            reply = route(method, path, params, req);
        }
        resp.setStatus(reply.status);
        resp.setContentType(reply.type);
        resp.setContentLength(reply.body.length);
        try (OutputStream out = resp.getOutputStream()) {
            out.write(reply.body);
        }
        for (String[] ev : reply.events) send(ev[0], ev[1], ev[2]);
    }

    private Api.Reply route(String method, String path, Map<String, String[]> params, HttpServletRequest req) {
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) seg.add(s);
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            // HTTP Basic credentials (the app's sign-in) count as username and password parameters.
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            params = new HashMap<>(params);
            params.putIfAbsent("username", new String[]{up[0]});
            params.putIfAbsent("password", new String[]{up.length > 1 ? up[1] : ""});
        }
        if (seg.size() >= 2 && seg.get(0).equals("api") && seg.get(1).equals("v2")) {
            Api.Req r = new Api.Req();
            r.method = method;
            r.seg = seg.subList(2, seg.size());
            r.params = params;
            if (!Api.isPublic(method, r.seg)) {
                String[] key = params.get("api_key");
                r.account = key == null ? null : firstAccount(key);
                if (r.account == null) return Api.unauthorized();
            }
            return api.handle(r);
        }
        if (seg.isEmpty()) {
            return Api.Reply.html("Galmevel stand-in service", "REST under /api/v2, pages under /{lang}/{page}, notify center under /socket.io.");
        }
        if (seg.size() == 1 && seg.get(0).equals("favicon.ico")) {
            return Api.Reply.bytes("image/png", Api.Media.png("favicon"));
        }
        // web pages: /{lang}/{page}
        String lang = seg.get(0);
        String page = seg.size() > 1 ? String.join("/", seg.subList(1, seg.size())) : "index";
        List<String> lines = new ArrayList<>();
        lines.add("lang: " + lang);
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            if (!e.getKey().equals("api_key") && !e.getKey().equals("lang")) lines.add(e.getKey() + ": " + String.join(", ", Arrays.asList(e.getValue())));
        }
        String[] key = params.get("api_key");
        JsonObject account = key == null ? null : firstAccount(key);
        if (account != null) lines.add("signed in as " + State.str(account, "username"));
        Api.Reply reply = Api.Reply.html(page, lines.toArray(new String[0]));
        if (page.equals("add_device")) {
            String html = new String(reply.body, StandardCharsets.UTF_8).replace("</body>", ADD_DEVICE_SCRIPT + "</body>");
            reply.body = html.getBytes(StandardCharsets.UTF_8);
        }
        return reply;
    }

    /**
     * The add-device wizard's part that talks to the app: it calls the MobileInterface bridge of
     * WebActivity (command, URL-encoded JSON) and takes the answers the app hands back through
     * WebViewInterface.getResultFromMobile(command, URL-encoded result).
     */
    static final String ADD_DEVICE_SCRIPT = "<p id=\"result\"></p>"
            + "<button onclick=\"send('get_mobile_ssid', {})\">Use this phone's Wi-Fi</button>"
            + "<button onclick=\"send('send_http_request', {request_code: 'camera_info', response_code: 'camera_info', command: JSON.stringify([{type: 'GET', url: location.origin + '/api/v2/devices', params: JSON.stringify({api_key: new URLSearchParams(location.search).get('api_key')})}])})\">Find the camera</button>"
            + "<button onclick=\"send('toast_message', {message: 'Camera added'})\">Done</button>"
            + "<script>"
            + "var WebViewInterface = {results: {}, getResultFromMobile: function (command, result) {"
            + " this.results[command] = decodeURIComponent(result.replace(/\\+/g, ' '));"
            + " document.getElementById('result').textContent = command + ': ' + this.results[command]; }};"
            + "function send(command, params) { return MobileInterface.receiveCommand(command, encodeURIComponent(JSON.stringify(params))); }"
            + "window.onload = function () { send('get_initial_params', {}); };"
            + "</script>";

    private JsonObject firstAccount(String[] keys) {
        for (String k : keys) {
            JsonObject a = state.accountByKey(k);
            if (a != null) return a;
        }
        return null;
    }

    /** Starts the stand-in on the given port (default 8080) and prints its site root. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println(s.siteRoot());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        s.jetty.join();
    }
}
