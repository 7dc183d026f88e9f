// Stand-in for the cloud service behind GalmevelAPI.get_site_root(): its in-memory state.
// Loaded from stubs/server/seed.json; every answer of the stand-in is built from this state, and
// every POST/PUT/DELETE changes it. Keys starting with '_' are bookkeeping and never answered.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service's data: accounts and their api keys, models, groups, devices (with their info,
 * settings, archives, history, passcodes, shares...), rules, templates, audios, sharing, timeline.
 * All methods that tests use return copies; the server changes the state under its own lock
 * (synchronized on this object).
 */
public final class State {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern NOW = Pattern.compile("([$#])\\{now([+-]\\d+)?\\}");

    final JsonObject root;
    /** api key -> account id; keys of expired sessions are removed. */
    private final Map<String, String> keys = new HashMap<>();
    /** paging cursors of the local-archive list, see Api.archives. */
    final Map<String, Integer> cursors = new HashMap<>();
    final Map<String, Long> cursorTimes = new HashMap<>();
    /** "METHOD /path?query" of every request, in order. */
    final List<String> requests = new ArrayList<>();
    private long nextId = 10000;

    private State(JsonObject root) {
        this.root = root;
        for (JsonElement a : arr("accounts")) {
            for (JsonElement k : a.getAsJsonObject().getAsJsonArray("api_keys")) {
                keys.put(k.getAsString(), str(a.getAsJsonObject(), "id"));
            }
        }
        // camera settings come from a template, "{id}" in it being the camera id
        JsonObject templates = root.has("settings_templates") ? root.getAsJsonObject("settings_templates") : new JsonObject();
        for (JsonElement d : arr("devices")) {
            JsonObject dev = d.getAsJsonObject();
            if (dev.has("_settings_template") && !dev.has("_settings")) {
                String t = templates.has(str(dev, "_settings_template"))
                        ? templates.get(str(dev, "_settings_template")).toString() : "[]";
                JsonArray settings = JsonParser.parseString(t.replace("{id}", str(dev, "id"))).getAsJsonArray();
                for (JsonElement s : settings) {
                    JsonObject so = s.getAsJsonObject();
                    if (str(so, "key").equals("firmware") && dev.has("_info")) {
                        so.addProperty("value", str(dev.getAsJsonObject("_info"), "firmware"));
                    }
                }
                dev.add("_settings", settings);
            }
        }
    }

    /** Reads the seed and replaces ${now+-N} (string) and #{now+-N} (number) by epoch seconds. */
    public static State load(Path seed) throws IOException {
        return parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
    }

    /** The same from the text of a seed file. */
    public static State parse(String seedText) {
        return new State(JsonParser.parseString(substituteNow(seedText, now())).getAsJsonObject());
    }

    /** "${now-60}" becomes "1700000000"; "#{now-60}" (quotes included) becomes 1700000000. */
    static String substituteNow(String text, long now) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            Matcher m = NOW.matcher(text);
            if (!m.find(i)) {
                sb.append(text, i, text.length());
                break;
            }
            long t = now + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)));
            if (m.group(1).equals("#")) {
                // "#{now}" stands alone in quotes: drop both quotes
                int start = m.start();
                int end = m.end();
                int q1 = start > 0 && text.charAt(start - 1) == '"' ? start - 1 : start;
                int q2 = end < text.length() && text.charAt(end) == '"' ? end + 1 : end;
                sb.append(text, i, q1).append(t);
                i = q2;
            } else {
                sb.append(text, i, m.start()).append(t);
                i = m.end();
            }
        }
        return sb.toString();
    }

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- small JSON helpers -------------------------------------------------------------

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    JsonArray arr(String key) {
        if (!root.has(key)) root.add(key, new JsonArray());
        return root.getAsJsonArray(key);
    }

    static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) {
            if (e.isJsonObject() && str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Deep copy without the '_' bookkeeping keys: what the service answers. */
    static JsonElement pub(JsonElement e) {
        if (e == null) return null;
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (!en.getKey().startsWith("_")) o.add(en.getKey(), pub(en.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(pub(x));
            return a;
        }
        return e.deepCopy();
    }

    synchronized String newId() {
        return Long.toString(nextId++);
    }

    static String owner(JsonObject item) {
        return item.has("_owner") ? str(item, "_owner") : "1";
    }

    // ---- accounts and keys ----------------------------------------------------------------

    synchronized JsonObject accountByKey(String key) {
        String id = key == null ? null : keys.get(key);
        return id == null ? null : find(arr("accounts"), "id", id);
    }

    synchronized JsonObject accountByName(String username) {
        for (JsonElement a : arr("accounts")) {
            JsonObject o = a.getAsJsonObject();
            if (str(o, "username").equalsIgnoreCase(username) || str(o, "email").equalsIgnoreCase(username)) return o;
        }
        return null;
    }

    synchronized String issueKey(JsonObject account) {
        String key = UUID.randomUUID().toString().replace("-", "");
        arr(account, "api_keys").add(key);
        keys.put(key, str(account, "id"));
        return key;
    }

    // ---- what tests read and set ----------------------------------------------------------

    /** A copy of the whole state (bookkeeping keys included). */
    public synchronized JsonObject snapshot() {
        return root.deepCopy();
    }

    /** The account of a user name or email (bookkeeping included), or null. */
    public synchronized JsonObject account(String username) {
        JsonObject a = accountByName(username);
        return a == null ? null : a.deepCopy();
    }

    /** A device as the service answers it (GET devices/{id}), or null. */
    public synchronized JsonObject device(String id) {
        JsonObject d = find(arr("devices"), "id", id);
        return d == null ? null : pub(d).getAsJsonObject();
    }

    /** A device with its bookkeeping (_passcodes, _archives, _settings...), or null. */
    public synchronized JsonObject deviceRaw(String id) {
        JsonObject d = find(arr("devices"), "id", id);
        return d == null ? null : d.deepCopy();
    }

    /** The stored groups, members in "_members". */
    public synchronized JsonArray groups() {
        return arr("groups").deepCopy();
    }

    public synchronized JsonArray rules() {
        return pub(arr("rules")).getAsJsonArray();
    }

    /** Requests seen so far, as "METHOD /path?query" (method_type applied). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Sets one field of a device as its own report would; see StandInServer.reportCamera. */
    synchronized JsonObject setField(String deviceId, String key, String value) {
        JsonObject d = find(arr("devices"), "id", deviceId);
        if (d != null) d.addProperty(key, value);
        return d;
    }

    /** Sets one sensor parameter (raw and value) as a device report would; see StandInServer.reportSensor. */
    synchronized JsonObject setParam(String deviceId, String key, String raw, String value) {
        JsonObject d = find(arr("devices"), "id", deviceId);
        if (d == null) return null;
        JsonObject p = obj(obj(d, "params"), key);
        p.addProperty("raw", raw);
        p.addProperty("value", value);
        return d;
    }

    static JsonPrimitive s(String v) {
        return new JsonPrimitive(v);
    }
}
