// Stand-in for the cloud service behind GalmevelAPI.get_site_root(): the REST API under /api/v2.
// Paths, form fields and answer shapes follow what the app's code sends and parses; see
// stubs/server/ENDPOINTS.md. Answers are built from State, and POST/PUT/DELETE change it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static standin.State.arr;
import static standin.State.find;
import static standin.State.obj;
import static standin.State.pub;
import static standin.State.str;

final class Api {

    /** One request: effective method (method_type applied), path below /api/v2, parameters. */
    static final class Req {
        String method;
        List<String> seg;
        Map<String, String[]> params;
        JsonObject account;

        String p(String name) {
            String[] v = params.get(name);
            return v == null || v.length == 0 ? null : v[0];
        }

        String p(String name, String dflt) {
            String v = p(name);
            return v == null ? dflt : v;
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : "";
        }
    }

    /** One answer, plus the notify-center events it causes. */
    static final class Reply {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        final List<String[]> events = new ArrayList<>();   // {accountId, tag, dataJson}

        static Reply text(String s) {
            Reply r = new Reply();
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply text(int status, String s) {
            Reply r = text(s);
            r.status = status;
            return r;
        }

        static Reply json(JsonElement e) {
            Reply r = text(State.GSON.toJson(e));
            r.type = "application/json; charset=utf-8";
            return r;
        }

        static Reply bytes(String type, byte[] b) {
            Reply r = new Reply();
            r.type = type;
            r.body = b;
            return r;
        }

        static Reply html(String title, String... lines) {
            StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                    .append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>");
            for (String l : lines) sb.append("<p>").append(esc(l)).append("</p>");
            Reply r = text(sb.append("</body></html>").toString());
            r.type = "text/html; charset=utf-8";
            return r;
        }

        Reply event(JsonObject account, String tag, JsonObject data) {
            events.add(new String[]{str(account, "id"), tag, data.toString()});
            return this;
        }
    }

    /** What the app's code looks for when a key has expired (HttpClient callers test the body). */
    static Reply unauthorized() {
        return Reply.text(401, "401 Unauthorized");
    }

    private final State st;
    private final String siteRoot;
    /** The protocol version the notify center names: "v2" (socket.io 2+), any other one picks the app's V1 client. */
    volatile String notifyVersion = "v2";

    Api(State st, String siteRoot) {
        this.st = st;
        this.siteRoot = siteRoot;
    }

    /** True for paths that answer without an api key (sign-in, registration, images). */
    static boolean isPublic(String method, List<String> seg) {
        String s0 = seg.isEmpty() ? "" : seg.get(0);
        String s1 = seg.size() > 1 ? seg.get(1) : "";
        if (s0.equals("user") && seg.size() == 1 && method.equals("POST")) return true;
        if (s0.equals("user") && (s1.equals("login") || s1.equals("resetpassword"))) return true;
        if (s0.equals("validation")) return true;
        if ((s0.equals("models") || s0.equals("triggers") || s0.equals("actions")) && seg.size() == 3
                && (seg.get(2).equals("image") || seg.get(2).endsWith("icon"))) return true;
        return false;
    }

    Reply handle(Req r) {
        String s0 = r.seg(0);
        switch (s0) {
            case "user": return user(r);
            case "validation": return validation(r);
            case "notify-center": return Reply.json(jo("host", siteRoot, "version", notifyVersion));
            case "groups": return groups(r);
            case "models": return models(r);
            case "triggers": return templates(r, "triggers");
            case "actions": return templates(r, "actions");
            case "devices": return devices(r);
            case "sharing": return Reply.json(mine(r, "sharing"));
            case "rules": return rules(r);
            case "audios": return audios(r);
            case "timeline": return timeline(r);
            case "upcoming": return upcoming(r);
            default: return notFound();
        }
    }

    static Reply notFound() {
        return Reply.text(404, "0");
    }

    // ---- user ---------------------------------------------------------------------------

    private Reply user(Req r) {
        String s1 = r.seg(1);
        if (s1.isEmpty() && r.method.equals("POST")) return register(r);
        if (s1.equals("login")) return login(r);
        if (s1.equals("resetpassword")) {
            JsonObject a = st.accountByName(r.p("username", r.p("email", "")));
            if (a == null) return Reply.text("0");
            a.addProperty("_reset_count", a.has("_reset_count") ? a.get("_reset_count").getAsInt() + 1 : 1);
            return Reply.text("1");
        }
        JsonObject a = r.account;
        if (s1.isEmpty()) return Reply.json(pub(obj(a, "user_data")));
        if (s1.equals("info") && r.seg(2).isEmpty()) return Reply.json(pub(obj(a, "user_info")));
        if (s1.equals("info") && r.seg(2).equals("armed")) {
            if (!armInput(r)) return Reply.text("0");
            applyArm(obj(a, "user_info"), r, false);
            return Reply.text("1");
        }
        if (s1.equals("password")) {
            String old = r.p("old_password", ""), nw = r.p("new_password", ""), again = r.p("confirm_new_password", nw);
            if (!old.equals(str(a, "password"))) return Reply.text("The old password is incorrect.");
            if (nw.length() < 6) return Reply.text("The new password must have at least 6 characters.");
            if (!nw.equals(again)) return Reply.text("The new passwords do not match.");
            a.addProperty("password", nw);
            return Reply.text("");
        }
        if (s1.equals("notification")) {
            JsonObject n = obj(a, "notification");
            if (r.method.equals("GET")) return Reply.json(pub(n));
            String token = r.p("token", "");
            JsonArray tokens = arr(n, "tokens");
            JsonArray left = new JsonArray();
            for (JsonElement t : tokens) if (!t.getAsString().equals(token)) left.add(t);
            if (r.method.equals("DELETE")) {
                if (token.isEmpty()) left = new JsonArray();
            } else if (!token.isEmpty()) {
                left.add(token);
            }
            n.add("tokens", left);
            n.addProperty("enabled", left.size() > 0 ? "1" : "0");
            return Reply.text("1");
        }
        if (s1.equals("settings")) {
            JsonObject set = obj(a, "settings");
            if (r.method.equals("GET")) return Reply.json(pub(set));
            String gid = r.p("group_id");
            if (gid != null) obj(set, "rule_suggestion").addProperty(gid, r.p("rule_suggestion", "1"));
            return Reply.text("1");
        }
        return notFound();
    }

    private Reply register(Req r) {
        String email = r.p("email", r.p("username", "")).trim();
        String username = r.p("username", email).trim();
        String password = r.p("password", "");
        JsonObject res = new JsonObject();
        if (email.isEmpty() || !email.contains("@") || password.isEmpty()) {
            res.addProperty("result", false);
            res.addProperty("message", "missing_fields");
            return Reply.json(res);
        }
        if (st.accountByName(email) != null || st.accountByName(username) != null) {
            res.addProperty("result", false);
            res.addProperty("message", "email_used");
            return Reply.json(res);
        }
        String id = st.newId();
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("username", username);
        a.addProperty("email", email);
        a.addProperty("password", password);
        a.addProperty("validated", false);
        a.addProperty("lang", r.p("lang", "en"));
        a.add("api_keys", new JsonArray());
        a.add("user_data", jo("id", id, "username", username, "email", email,
                "name", email.substring(0, email.indexOf('@')), "keyholder", "1"));
        a.add("user_info", jo("id", id, "armed", "0", "auto_arm", "0", "arm_period", "", "tz_offset", "0"));
        a.add("settings", new JsonObject());
        a.add("notification", jo("enabled", "0"));
        st.arr("accounts").add(a);
        res.addProperty("result", true);
        res.addProperty("id", id);
        return Reply.json(res);
    }

    private Reply login(Req r) {
        JsonObject a = st.accountByName(r.p("username", r.p("email", "")));
        JsonObject res = new JsonObject();
        if (a == null || !str(a, "password").equals(r.p("password", ""))) {
            res.addProperty("result", false);
            res.addProperty("message", "LoginFailed");
            return Reply.json(res);
        }
        if (!a.get("validated").getAsBoolean()) {
            res.addProperty("result", false);
            res.addProperty("message", "NotValidated");
            return Reply.json(res);
        }
        res.addProperty("result", true);
        res.addProperty("api_key", st.issueKey(a));
        res.add("user_data", pub(obj(a, "user_data")));
        res.add("user_info", pub(obj(a, "user_info")));
        return Reply.json(res);
    }

    private Reply validation(Req r) {
        JsonObject a = st.accountByName(r.p("email", ""));
        if (a == null) return Reply.text("0");
        String scope = r.p("scope", "resend");
        if (scope.equals("confirm")) {
            a.addProperty("validated", true);
        } else {
            a.addProperty("_resend_count", a.has("_resend_count") ? a.get("_resend_count").getAsInt() + 1 : 1);
        }
        return Reply.text("1");
    }

    private static boolean armInput(Req r) {
        for (String k : new String[]{"armed", "auto_arm"}) {
            String v = r.p(k);
            if (v != null && !v.equals("0") && !v.equals("1")) return false;
        }
        String period = r.p("arm_period");
        return period == null || period.isEmpty() || period.equals("0") || period.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}");
    }

    /** Arm fields of the user (strings) or of a group (armed/auto_arm as numbers, as Group.kt reads them). */
    private static void applyArm(JsonObject target, Req r, boolean numbers) {
        for (String k : new String[]{"armed", "auto_arm"}) {
            String v = r.p(k);
            if (v == null) continue;
            if (numbers) target.addProperty(k, Integer.parseInt(v));
            else target.addProperty(k, v);
        }
        for (String k : new String[]{"arm_period", "tz_offset"}) {
            if (r.p(k) != null) target.addProperty(k, r.p(k));
        }
    }

    // ---- groups -------------------------------------------------------------------------

    private boolean mine(Req r, JsonObject item) {
        return State.owner(item).equals(str(r.account, "id"));
    }

    private JsonArray mine(Req r, String collection) {
        JsonArray out = new JsonArray();
        for (JsonElement e : st.arr(collection)) if (mine(r, e.getAsJsonObject())) out.add(pub(e));
        return out;
    }

    private JsonObject myDevice(Req r, String id) {
        JsonObject d = find(st.arr("devices"), "id", id);
        return d != null && mine(r, d) ? d : null;
    }

    private JsonObject myGroup(Req r, String id) {
        JsonObject g = find(st.arr("groups"), "id", id);
        return g != null && mine(r, g) ? g : null;
    }

    private boolean inAnyGroup(Req r, String deviceId) {
        for (JsonElement g : st.arr("groups")) {
            if (!mine(r, g.getAsJsonObject())) continue;
            for (JsonElement m : arr(g.getAsJsonObject(), "_members")) if (m.getAsString().equals(deviceId)) return true;
        }
        return false;
    }

    private JsonObject groupOut(Req r, JsonObject g) {
        JsonObject o = pub(g).getAsJsonObject();
        JsonArray cams = new JsonArray();
        for (JsonElement m : arr(g, "_members")) {
            JsonObject d = myDevice(r, m.getAsString());
            if (d != null) cams.add(pub(d));
        }
        o.add("cameras", cams);
        return o;
    }

    private JsonArray groupList(Req r, boolean v2) {
        List<JsonObject> real = new ArrayList<>();
        for (JsonElement g : st.arr("groups")) if (mine(r, g.getAsJsonObject())) real.add(g.getAsJsonObject());
        real.sort(Comparator.comparingInt(g -> g.has("order") ? g.get("order").getAsInt() : 0));
        JsonArray out = new JsonArray();
        if (v2) {
            // "-1": the account's active devices that are in no group (name MY_DEVICE; the app hides
            // it when it holds neither camera nor sensor); arm state is the user's
            JsonObject info = obj(r.account, "user_info");
            JsonObject my = new JsonObject();
            my.addProperty("id", "-1");
            my.addProperty("name", "MY_DEVICE");
            my.addProperty("order", 0);
            my.addProperty("armed", toInt(str(info, "armed")));
            my.addProperty("auto_arm", toInt(str(info, "auto_arm")));
            my.addProperty("arm_period", str(info, "arm_period"));
            my.addProperty("tz_offset", str(info, "tz_offset"));
            JsonArray cams = new JsonArray();
            JsonArray deleted = new JsonArray();
            for (JsonElement e : st.arr("devices")) {
                JsonObject d = e.getAsJsonObject();
                if (!mine(r, d)) continue;
                if (str(d, "active").equals("0")) deleted.add(pub(d));
                else if (!inAnyGroup(r, str(d, "id"))) cams.add(pub(d));
            }
            my.add("cameras", cams);
            out.add(my);
            for (JsonObject g : real) out.add(groupOut(r, g));
            if (deleted.size() > 0) {
                JsonObject del = obj(st.root, "_deleted_group");
                JsonObject dg = new JsonObject();
                dg.addProperty("id", "-999");
                dg.addProperty("name", "DELETED_DEVICE");
                dg.addProperty("order", 9999);
                dg.addProperty("armed", toInt(str(del, "armed")));
                dg.addProperty("auto_arm", toInt(str(del, "auto_arm")));
                dg.addProperty("arm_period", str(del, "arm_period"));
                dg.addProperty("tz_offset", str(del, "tz_offset"));
                dg.add("cameras", deleted);
                out.add(dg);
            }
        } else {
            for (JsonObject g : real) out.add(groupOut(r, g));
        }
        return out;
    }

    /** Member ids from cameras[i][id] fields or a "cameras" JSON list; null when none was sent. */
    private static List<String> members(Req r) {
        List<String> ids = new ArrayList<>();
        boolean sent = false;
        for (int i = 0; ; i++) {
            String v = r.p("cameras[" + i + "][id]");
            if (v == null) break;
            sent = true;
            ids.add(v);
        }
        String list = r.p("cameras");
        if (list != null) {
            sent = true;
            try {
                for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) {
                    ids.add(e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString());
                }
            } catch (RuntimeException ignored) {
                // not a list: no members
            }
        }
        return sent ? ids : null;
    }

    /** A device is in at most one group: joining one takes it out of the others. */
    private void setMembers(Req r, JsonObject group, List<String> ids) {
        Set<String> keep = new LinkedHashSet<>();
        for (String id : ids) if (myDevice(r, id) != null) keep.add(id);
        for (JsonElement g : st.arr("groups")) {
            JsonObject go = g.getAsJsonObject();
            if (go == group || !mine(r, go)) continue;
            JsonArray left = new JsonArray();
            for (JsonElement m : arr(go, "_members")) if (!keep.contains(m.getAsString())) left.add(m);
            go.add("_members", left);
        }
        JsonArray mem = new JsonArray();
        for (String id : keep) mem.add(id);
        group.add("_members", mem);
    }

    private Reply groups(Req r) {
        String gid = r.seg(1);
        if (gid.isEmpty()) {
            if (r.method.equals("GET")) return Reply.json(groupList(r, "v2".equals(r.p("version"))));
            String name = r.p("name", "").trim();
            if (name.isEmpty()) return Reply.text(400, "0");
            JsonObject g = new JsonObject();
            int max = 0;
            int order = 0;
            for (JsonElement e : st.arr("groups")) {
                max = Math.max(max, toInt(str(e.getAsJsonObject(), "id")));
                order = Math.max(order, e.getAsJsonObject().has("order") ? e.getAsJsonObject().get("order").getAsInt() : 0);
            }
            g.addProperty("id", Integer.toString(max + 1));
            g.addProperty("name", name);
            g.addProperty("order", order + 1);
            g.addProperty("armed", 0);
            g.addProperty("auto_arm", 0);
            g.addProperty("arm_period", "");
            g.addProperty("tz_offset", "0");
            g.addProperty("_owner", str(r.account, "id"));
            st.arr("groups").add(g);
            List<String> ids = members(r);
            setMembers(r, g, ids == null ? new ArrayList<>() : ids);
            return Reply.json(groupOut(r, g)).event(r.account, "add_group", jo("group_id", str(g, "id")));
        }
        if (r.seg(2).equals("armed")) {
            if (!armInput(r)) return Reply.text("0");
            if (gid.equals("-1")) applyArm(obj(r.account, "user_info"), r, false);
            else if (gid.equals("-999")) applyArm(obj(st.root, "_deleted_group"), r, false);
            else {
                JsonObject g = myGroup(r, gid);
                if (g == null) return notFound();
                applyArm(g, r, true);
            }
            return Reply.text("1");
        }
        if (r.seg(2).equals("suggestions")) return suggestions(r, gid);
        JsonObject g = myGroup(r, gid);
        if (g == null) return notFound();
        switch (r.method) {
            case "GET":
                return Reply.json(groupOut(r, g));
            case "PUT": {
                String name = r.p("name");
                if (name != null && !name.trim().isEmpty()) g.addProperty("name", name.trim());
                List<String> ids = members(r);
                if (ids != null) setMembers(r, g, ids);
                return Reply.json(groupOut(r, g)).event(r.account, "update_group", jo("group_id", gid));
            }
            case "DELETE": {
                JsonArray left = new JsonArray();
                for (JsonElement e : st.arr("groups")) if (e.getAsJsonObject() != g) left.add(e);
                st.root.add("groups", left);
                return Reply.text("1").event(r.account, "delete_group", jo("group_id", gid));
            }
            default:
                return Reply.text(405, "0");
        }
    }

    private Reply suggestions(Req r, String gid) {
        JsonArray out = new JsonArray();
        for (JsonElement e : st.arr("suggestions")) {
            JsonObject s = e.getAsJsonObject();
            if (!str(s, "group_id").equals(gid) || !mine(r, s)) continue;
            JsonObject o = pub(s).getAsJsonObject();
            o.addProperty("created", ruleExists(r, s));
            out.add(o);
        }
        JsonObject res = new JsonObject();
        res.addProperty("group_id", gid);
        res.add("suggestions", out);
        return Reply.json(res);
    }

    private boolean ruleExists(Req r, JsonObject pair) {
        JsonObject t = obj(pair, "trigger"), a = obj(pair, "action");
        for (JsonElement e : st.arr("rules")) {
            JsonObject rule = e.getAsJsonObject();
            if (!mine(r, rule)) continue;
            JsonObject rt = obj(rule, "trigger"), ra = obj(rule, "action");
            if (str(rt, "id").equals(str(t, "id")) && str(rt, "device_id").equals(str(t, "device_id"))
                    && str(ra, "id").equals(str(a, "id")) && str(ra, "device_id").equals(str(a, "device_id"))) return true;
        }
        return false;
    }

    // ---- models and templates -----------------------------------------------------------

    private Reply models(Req r) {
        String id = r.seg(1);
        if (id.isEmpty()) return Reply.json(pub(st.arr("models")));
        String what = r.seg(2);
        if (what.equals("image")) {
            if (find(st.arr("models"), "id", id) == null) return notFound();
            return Reply.bytes("image/png", Media.png("model-" + id + "-" + r.p("type", "rule")));
        }
        if (what.equals("triggericon") || what.equals("actionicon")) {
            // the app asks for a trigger/action template's icon under the models path
            String coll = what.equals("triggericon") ? "triggers" : "actions";
            if (find(st.arr(coll), "id", id) == null && find(st.arr("models"), "id", id) == null) return notFound();
            return Reply.bytes("image/png", Media.png(coll + "-" + id));
        }
        JsonObject m = find(st.arr("models"), "id", id);
        return m == null ? notFound() : Reply.json(pub(m));
    }

    private Reply templates(Req r, String coll) {
        String id = r.seg(1);
        if (id.isEmpty()) return Reply.json(pub(st.arr(coll)));
        JsonObject t = find(st.arr(coll), "id", id);
        if (t == null) return notFound();
        if (r.seg(2).equals("image")) return Reply.bytes("image/png", Media.png(coll + "-" + id));
        return Reply.json(pub(t));
    }

    private Reply audios(Req r) {
        String id = r.seg(1);
        if (id.isEmpty()) return Reply.json(pub(st.arr("audios")));
        JsonObject a = find(st.arr("audios"), "id", id);
        if (a == null) return notFound();
        if (r.seg(2).equals("download")) {
            Reply rep = Reply.bytes("audio/wav", Media.wav(a.get("duration").getAsInt(), 300 + 100 * toInt(id)));
            return rep;
        }
        return Reply.json(pub(a));
    }

    // ---- devices ------------------------------------------------------------------------

    private Reply devices(Req r) {
        String id = r.seg(1);
        if (id.isEmpty()) return Reply.json(mine(r, "devices"));
        JsonObject d = myDevice(r, id);
        if (d == null) return notFound();
        String what = r.seg(2);
        switch (what) {
            case "":
                if (r.method.equals("DELETE")) return deleteDevice(r, d);
                return Reply.json(pub(d));
            case "info": return Reply.json(info(d));
            case "status": return r.method.equals("GET") ? Reply.json(status(d)) : setStatus(r, d);
            case "thumbnail":
                if (!str(d, "device_type").equals("camera")) return notFound();
                return Reply.bytes("image/png", Media.png("thumb-" + id + "-" + (State.now() / 60)));
            case "cachetime": {
                boolean cr = str(d, "has_cr").equals("1") || str(d, "has_cr_pro").equals("1");
                long secs = d.has("_cache_seconds") ? d.get("_cache_seconds").getAsLong() : 600;
                long at = toLong(r.p("timestamp", Long.toString(State.now())));
                return Reply.text(cr ? Long.toString(at - secs) : "");
            }
            case "archives": return archives(r, d);
            case "settings": return settings(r, d);
            case "command": {
                JsonArray cmds = arr(d, "_commands");
                cmds.add(r.seg(3));
                return Reply.text("1");
            }
            case "wireless": return Reply.json(pub(arr(d, "_wireless")));
            case "password": {
                String pw = r.p("password", "");
                if (pw.isEmpty()) return Reply.text(400, "0");
                obj(d, "_info").addProperty("password", pw);
                d.addProperty("_wrong_password", "0");
                return Reply.text("1");
            }
            case "reboot":
                d.addProperty("_reboots", d.has("_reboots") ? d.get("_reboots").getAsInt() + 1 : 1);
                return Reply.text("1");
            case "armactive": {
                String v = r.p("armactive", "");
                if (!v.equals("0") && !v.equals("1")) return Reply.text("0");
                d.addProperty("armactive", v);
                return Reply.text("1");
            }
            case "unpairview":
                return Reply.html("unpairview", "Unpair " + str(d, "name") + " (" + id + ")");
            case "shareview":
                return Reply.html("shareview", "Share " + str(d, "name") + " (" + id + ")");
            case "sensorview":
                return Reply.html("sensorview", str(d, "name") + " (" + id + ")",
                        "mode: " + r.p("mode", r.p("modes", "")));
            case "history": return history(r, d);
            case "fingerprint":
            case "keycard": return alias(r, d, what);
            case "passcode": return passcode(r, d);
            case "share2": {
                JsonObject res = new JsonObject();
                res.add("list", pub(arr(d, "_shares")));
                return Reply.json(res);
            }
            case "shareImage": {
                String code = r.p("code_id"), sharing = r.p("sharing_id");
                if (sharing != null && !sharing.isEmpty()) {
                    if (find(st.arr("sharing"), "sharing_uid", sharing) == null) return notFound();
                    return Reply.text(siteRoot + "/en/sharing?sharing_uid=" + sharing);
                }
                if (code == null || find(arr(d, "_passcodes"), "id", code) == null) return notFound();
                return Reply.bytes("image/png", Media.png("qrcode-" + id + "-" + code));
            }
            case "locknotification": return lockNotification(r, d);
            case "services": return Reply.json(pub(obj(d, "_services")));
            default: return notFound();
        }
    }

    private JsonObject info(JsonObject d) {
        JsonObject o = pub(obj(d, "_info")).getAsJsonObject();
        for (String k : new String[]{"id", "name", "mac", "model_id", "device_type", "has_cr", "has_cr_pro", "talk_available"}) {
            if (d.has(k)) o.add(k, d.get(k).deepCopy());
        }
        return o;
    }

    private JsonObject status(JsonObject d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(d, "id"));
        o.addProperty("cameraStatusCode", str(d, "online").equals("1") && str(d, "active").equals("1") ? "online" : "offline");
        o.addProperty("wrong_password", d.has("_wrong_password") ? str(d, "_wrong_password") : "0");
        o.addProperty("online", str(d, "online"));
        o.addProperty("has_cr", str(d, "has_cr").isEmpty() ? "0" : str(d, "has_cr"));
        o.addProperty("has_cr_pro", str(d, "has_cr_pro").isEmpty() ? "0" : str(d, "has_cr_pro"));
        if (d.has("_master_code")) o.addProperty("master_code", str(d, "_master_code"));
        // Only the devices that report values (sensors, switches, locks) carry params; a camera's
        // status has none.
        if (obj(d, "params").size() > 0) o.add("params", pub(obj(d, "params")));
        return o;
    }

    /** params[switch_control]=0/1 switches a switch or lock; other params[x]=v set raw and value. */
    private Reply setStatus(Req r, JsonObject d) {
        JsonObject params = obj(d, "params");
        String now = Long.toString(State.now());
        boolean changed = false;
        for (Map.Entry<String, String[]> e : r.params.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith("params[") || !k.endsWith("]")) continue;
            String key = k.substring(7, k.length() - 1);
            String v = e.getValue()[0];
            changed = true;
            if (key.equals("switch_control")) {
                if (!v.equals("0") && !v.equals("1")) return Reply.text(400, "0");
                params.add("switch_control", jo("raw", v, "value", v));
                JsonObject sw = obj(obj(d, "_switch"), v);
                String text = str(sw, "text").isEmpty() ? (v.equals("1") ? "On" : "Off") : str(sw, "text");
                params.add("value_control", jo("raw", v, "value", text));
                if (sw.has("color")) params.add("background_color", sw.get("color").deepCopy());
                if (d.has("_history")) {
                    JsonObject h = new JsonObject();
                    h.addProperty("id", st.newId());
                    h.addProperty("timestamp", State.now());
                    h.addProperty("function_type", v.equals("1") ? "lock" : "unlock");
                    h.addProperty("key", "switch_control");
                    h.addProperty("value", v);
                    h.addProperty("sequence", Integer.toString(arr(d, "_history").size() + 1));
                    h.addProperty("text", text);
                    h.addProperty("subtext", "by app");
                    h.addProperty("icon", v.equals("1") ? "lock" : "unlock");
                    arr(d, "_history").add(h);
                }
            } else {
                params.add(key, jo("raw", v, "value", v));
            }
        }
        if (!changed) return Reply.text(400, "0");
        params.add("as_of", jo("raw", now, "value", now));
        JsonObject data = new JsonObject();
        data.addProperty("id", str(d, "id"));
        data.add("params", pub(params));
        return Reply.json(pub(params)).event(r.account, "sensor_status_update", data);
    }

    private Reply deleteDevice(Req r, JsonObject d) {
        String id = str(d, "id");
        boolean clear = "1".equals(r.p("clear_settings")) || str(d, "type").equals("share");
        Set<String> gone = new LinkedHashSet<>();
        gone.add(id);
        for (JsonElement e : st.arr("devices")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "parent").equals(id)) gone.add(str(c, "id"));
        }
        JsonArray left = new JsonArray();
        for (JsonElement e : st.arr("devices")) {
            JsonObject c = e.getAsJsonObject();
            if (!gone.contains(str(c, "id"))) {
                left.add(c);
            } else if (!clear) {
                // kept as a deleted device (active "0"), listed in the "-999" group
                c.addProperty("active", "0");
                c.addProperty("online", "0");
                left.add(c);
            }
        }
        st.root.add("devices", left);
        for (JsonElement g : st.arr("groups")) {
            JsonArray mem = new JsonArray();
            for (JsonElement m : arr(g.getAsJsonObject(), "_members")) if (!gone.contains(m.getAsString())) mem.add(m);
            g.getAsJsonObject().add("_members", mem);
        }
        return Reply.text("1").event(r.account, "delete_camera", jo("camera_id", id));
    }

    // ---- archives -----------------------------------------------------------------------

    static final int LOCAL_PAGE = 3;

    private Reply archives(Req r, JsonObject d) {
        String id = str(d, "id");
        String sub = r.seg(3);
        if (sub.equals("download") || sub.equals("snapshot")) {
            String aid = r.p("archive_id", "");
            JsonObject rec = findArchive(d, aid);
            if (rec == null && !eventRefers(id, aid)) return notFound();
            if (sub.equals("snapshot")) return Reply.bytes("image/png", Media.png("snap-" + id + "-" + aid));
            String ts = rec == null ? Long.toString(State.now()) : str(rec, "timestamp");
            Reply rep = Reply.bytes("video/mp4", Media.mp4(id, aid, ts, rec == null ? "30" : str(rec, "duration")));
            return rep;
        }
        String scope = r.p("scope", "CloudArchives");
        if (r.method.equals("DELETE")) {
            String key = scope.equals("LocalArchives") ? "local_archive_delete_available" : "cloud_archive_delete_available";
            if (!str(obj(d, "_info"), key).equals("1")) return Reply.text(403, "0");
            Set<String> ids = new LinkedHashSet<>();
            try {
                for (JsonElement e : JsonParser.parseString(r.p("archive_list", "[]")).getAsJsonArray()) ids.add(e.getAsString());
            } catch (RuntimeException ex) {
                return Reply.text(400, "0");
            }
            JsonArray left = new JsonArray();
            int removed = 0;
            for (JsonElement e : arr(d, "_archives")) {
                JsonObject a = e.getAsJsonObject();
                if (str(a, "scope").equals(scope) && (ids.contains(str(a, "id")) || ids.contains(str(a, "viewPath")))) removed++;
                else left.add(a);
            }
            d.add("_archives", left);
            return removed > 0 ? Reply.text("1") : notFound();
        }
        long start = toLong(r.p("start_time", "0"));
        long end = r.p("end_time") == null ? Long.MAX_VALUE : toLong(r.p("end_time"));
        List<JsonObject> recs = new ArrayList<>();
        for (JsonElement e : arr(d, "_archives")) {
            JsonObject a = e.getAsJsonObject();
            long t = toLong(str(a, "timestamp"));
            if (str(a, "scope").equals(scope) && t >= start && t < end) recs.add(a);
        }
        recs.sort((a, b) -> Long.compare(toLong(str(b, "timestamp")), toLong(str(a, "timestamp"))));
        JsonObject res = new JsonObject();
        if (!scope.equals("LocalArchives")) {
            res.add("archives", list(recs, 0, recs.size()));
            res.addProperty("stop", "true");
            res.addProperty("clean_archive", "false");
            res.addProperty("next_url", "");
            return Reply.json(res);
        }
        // SD-card lists come in pages. With "page" or "start_time" the page is stateless and
        // next_url names the next one; without them (the app's repeated identical request) a
        // cursor per account and device walks the pages and ends with stop="true".
        int page;
        boolean cursor = r.p("page") == null && r.p("start_time") == null;
        String ckey = str(r.account, "id") + ":" + id;
        if (cursor) {
            // a walk left unfinished for 10 s starts again at page 1
            Long last = st.cursorTimes.get(ckey);
            page = last != null && System.currentTimeMillis() - last < 10_000 ? st.cursors.getOrDefault(ckey, 1) : 1;
            st.cursorTimes.put(ckey, System.currentTimeMillis());
        }
        else page = Math.max(1, (int) toLong(r.p("page", "1")));
        int from = (page - 1) * LOCAL_PAGE;
        int to = Math.min(recs.size(), from + LOCAL_PAGE);
        boolean empty = from >= recs.size();
        if (cursor) {
            if (empty) st.cursors.remove(ckey);
            else st.cursors.put(ckey, page + 1);
        }
        res.add("archives", empty ? new JsonArray() : list(recs, from, to));
        res.addProperty("stop", empty ? "true" : "false");
        res.addProperty("clean_archive", page == 1 ? "true" : "false");
        String next = "";
        if (!empty && to < recs.size()) {
            next = "/api/v2/devices/" + id + "/archives?scope=LocalArchives&page=" + (page + 1)
                    + (r.p("start_time") != null ? "&start_time=" + r.p("start_time") : "")
                    + (r.p("end_time") != null ? "&end_time=" + r.p("end_time") : "");
        }
        res.addProperty("next_url", next);
        res.addProperty("page", page);
        return Reply.json(res);
    }

    private static JsonArray list(List<JsonObject> recs, int from, int to) {
        JsonArray a = new JsonArray();
        for (int i = from; i < to; i++) a.add(pub(recs.get(i)));
        return a;
    }

    private static JsonObject findArchive(JsonObject d, String aid) {
        if (aid.isEmpty()) return null;
        for (JsonElement e : arr(d, "_archives")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "id").equals(aid) || str(a, "viewPath").equals(aid) || str(a, "image").equals(aid)) return a;
        }
        return null;
    }

    private boolean eventRefers(String deviceId, String aid) {
        if (aid.isEmpty()) return false;
        for (JsonElement e : st.arr("timeline")) {
            JsonObject ev = e.getAsJsonObject();
            if (str(ev, "device").equals(deviceId) && (str(ev, "image").equals(aid) || str(ev, "video").equals(aid))) return true;
        }
        return false;
    }

    // ---- camera settings ----------------------------------------------------------------

    private Reply settings(Req r, JsonObject d) {
        JsonArray settings = arr(d, "_settings");
        for (JsonElement e : settings) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "key").equals("name")) s.addProperty("value", str(d, "name"));
        }
        if (r.method.equals("GET")) return Reply.json(pub(settings));
        boolean any = false;
        String name = r.p("params[name]");
        if (name != null) {
            if (name.trim().isEmpty()) return Reply.text("0");
            d.addProperty("name", name.trim());
            any = true;
        }
        for (JsonElement e : settings) {
            JsonObject s = e.getAsJsonObject();
            String key = str(s, "key");
            String[] multi = r.params.get("params[" + key + "][]");
            String single = r.p("params[" + key + "]");
            if (multi != null) {
                s.addProperty("value", String.join(",", multi));
                any = true;
            } else if (single != null) {
                if (str(s, "type").equals("readonly_text") || str(s, "type").equals("button")) continue;
                s.addProperty("value", single);
                any = true;
            }
        }
        if (name != null) {
            for (JsonElement e : settings) {
                JsonObject s = e.getAsJsonObject();
                if (str(s, "key").equals("name")) s.addProperty("value", name.trim());
            }
        }
        return Reply.text(any ? "1" : "0");
    }

    // ---- lock history, aliases, passcodes, notifications ---------------------------------

    private Reply history(Req r, JsonObject d) {
        long start = toLong(r.p("start_time", "0"));
        long end = r.p("end_time") == null ? Long.MAX_VALUE : toLong(r.p("end_time"));
        JsonObject aliases = obj(d, "_aliases");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : arr(d, "_history")) {
            JsonObject h = e.getAsJsonObject();
            long t = h.get("timestamp").getAsLong();
            if (t < start || t >= end) continue;
            JsonObject o = pub(h).getAsJsonObject();
            o.addProperty("device_id", str(d, "id"));
            String value = str(h, "value");
            String kind = value.contains(".c") ? "keycard" : value.contains(".f") ? "fingerprint" : null;
            if (kind != null) {
                String n = value.substring(value.indexOf('.') + 2);
                String alias = str(obj(aliases, kind), n);
                if (!alias.isEmpty()) o.addProperty("subtext", alias);
            }
            rows.add(o);
        }
        rows.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
        if ("csv".equals(r.p("filetype"))) {
            StringBuilder sb = new StringBuilder("time,text,subtext\n");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            for (JsonObject o : rows) {
                sb.append(f.format(new Date(o.get("timestamp").getAsLong() * 1000L))).append(',')
                        .append(csv(str(o, "text"))).append(',').append(csv(str(o, "subtext"))).append('\n');
            }
            Reply rep = Reply.text(sb.toString());
            rep.type = "text/csv; charset=utf-8";
            return rep;
        }
        JsonArray out = new JsonArray();
        for (JsonObject o : rows) out.add(o);
        return Reply.json(out);
    }

    private Reply alias(Req r, JsonObject d, String kind) {
        JsonObject res = new JsonObject();
        JsonObject in;
        try {
            in = JsonParser.parseString(r.p(kind, "")).getAsJsonObject();
        } catch (RuntimeException e) {
            res.addProperty("result", "0");
            res.add("data", new JsonArray());
            Reply rep = Reply.json(res);
            rep.status = 400;
            return rep;
        }
        JsonObject map = obj(obj(d, "_aliases"), kind);
        map.addProperty(str(in, "id"), str(in, "alias"));
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonElement> e : map.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("alias", e.getValue().getAsString());
            item.addProperty("id", e.getKey());
            item.addProperty("updateTime", State.now());
            item.add("data", new JsonArray());
            data.add(item);
        }
        res.addProperty("result", "1");
        res.add("data", data);
        return Reply.json(res);
    }

    private Reply passcode(Req r, JsonObject d) {
        JsonArray list = arr(d, "_passcodes");
        if (r.method.equals("GET")) {
            boolean all = "all".equals(r.p("type"));
            JsonArray out = new JsonArray();
            for (JsonElement e : list) {
                if (all || !str(e.getAsJsonObject(), "status").equals("removed")) out.add(pub(e));
            }
            return Reply.json(out);
        }
        JsonObject in = new JsonObject();
        if (r.p("passcode") != null) {
            try {
                in = JsonParser.parseString(r.p("passcode")).getAsJsonObject();
            } catch (RuntimeException e) {
                return error(400, "bad passcode JSON");
            }
        }
        for (String k : new String[]{"id", "code", "alias", "schedule", "recurring", "onetime", "endless"}) {
            if (r.p(k) != null) in.addProperty(k, r.p(k));
        }
        String id = str(in, "id").isEmpty() ? r.p("code_id", "") : str(in, "id");
        JsonObject event = jo("device_id", str(d, "id"));
        if (r.method.equals("DELETE")) {
            JsonObject p = find(list, "id", id);
            if (p == null) return notFound();
            p.addProperty("status", "removed");
            return Reply.text("1").event(r.account, "update_passcode", event);
        }
        JsonObject p = r.method.equals("PUT") ? find(list, "id", id) : new JsonObject();
        if (p == null) return notFound();
        String code = in.has("code") ? str(in, "code") : str(p, "code");
        if (!code.matches("\\d{4,8}")) return error(400, "The passcode must have 4 to 8 digits.");
        if (code.equals(str(d, "_master_code"))) return error(400, "The passcode equals the master code.");
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o != p && str(o, "code").equals(code) && !str(o, "status").equals("removed")) return error(400, "The passcode is already used.");
        }
        if (r.method.equals("POST")) {
            String nid;
            do {
                nid = Integer.toHexString(0xa00000 + (int) (Math.random() * 0x5fffff));
            } while (find(list, "id", nid) != null);
            p.addProperty("id", nid);
            for (String k : new String[]{"alias", "schedule", "recurring"}) p.addProperty(k, "");
            p.addProperty("onetime", "false");
            p.addProperty("endless", "false");
            list.add(p);
        }
        for (String k : new String[]{"code", "alias", "schedule", "recurring", "onetime", "endless"}) {
            if (in.has(k)) p.addProperty(k, str(in, k));
        }
        p.addProperty("status", "success");
        p.addProperty("timestamp", Long.toString(State.now()));
        return Reply.json(pub(p)).event(r.account, "update_passcode", event);
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("message", message);
        Reply r = Reply.json(o);
        r.status = status;
        return r;
    }

    private Reply lockNotification(Req r, JsonObject d) {
        JsonObject s = obj(d, "_locknotification");
        if (r.method.equals("GET")) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"lock", "keycard", "mastercode", "fingerprint", "other"}) o.addProperty(k, str(s, k).isEmpty() ? "0" : str(s, k));
            Set<String> disabled = new LinkedHashSet<>();
            for (JsonElement e : arr(s, "disable_passcode")) disabled.add(e.getAsString());
            JsonArray en = new JsonArray(), dis = new JsonArray();
            for (JsonElement e : arr(d, "_passcodes")) {
                JsonObject p = e.getAsJsonObject();
                if (str(p, "status").equals("removed")) continue;
                (disabled.contains(str(p, "id")) ? dis : en).add(str(p, "id"));
            }
            JsonObject pc = new JsonObject();
            pc.add("enable", en);
            pc.add("disable", dis);
            o.add("passcode", pc);
            return Reply.json(o);
        }
        JsonObject in;
        try {
            in = JsonParser.parseString(r.p("lock_notification", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.text(400, "0");
        }
        for (String k : new String[]{"lock", "keycard", "mastercode", "fingerprint", "other"}) {
            if (in.has(k)) s.addProperty(k, str(in, k));
        }
        if (in.has("disable_passcode") && in.get("disable_passcode").isJsonArray()) {
            JsonArray dis = new JsonArray();
            for (JsonElement e : in.getAsJsonArray("disable_passcode")) dis.add(e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString());
            s.add("disable_passcode", dis);
        }
        return Reply.text("1");
    }

    // ---- rules --------------------------------------------------------------------------

    private Reply rules(Req r) {
        String s1 = r.seg(1);
        if (s1.isEmpty()) {
            if (r.method.equals("GET")) return Reply.json(mine(r, "rules"));
            return editRules(r);
        }
        if (s1.equals("autoname")) return Reply.text(autoName(r));
        if (s1.equals("press")) return press(r);
        JsonObject rule = find(st.arr("rules"), "id", s1);
        if (rule == null || !mine(r, rule)) return notFound();
        if (r.method.equals("DELETE")) {
            removeRule(s1);
            return Reply.text("1");
        }
        return Reply.json(pub(rule));
    }

    private void removeRule(String id) {
        JsonArray left = new JsonArray();
        for (JsonElement e : st.arr("rules")) if (!str(e.getAsJsonObject(), "id").equals(id)) left.add(e);
        st.root.add("rules", left);
    }

    private int maxRuleNumber(String key) {
        int max = 0;
        for (JsonElement e : st.arr("rules")) max = Math.max(max, toInt(str(e.getAsJsonObject(), key)));
        return max;
    }

    /** A rule's trigger/action with the template's image path. */
    private JsonObject part(JsonObject in, String coll) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(in, "id"));
        o.addProperty("device_id", str(in, "device_id").isEmpty() ? "0" : str(in, "device_id"));
        o.addProperty("value", str(in, "value"));
        JsonObject t = find(st.arr(coll), "id", str(in, "id"));
        o.addProperty("image", t == null ? "" : str(t, "image"));
        return o;
    }

    /**
     * POST rules with params=[...]: method_type PUT edits a rule group (edit_type add/edit/delete
     * per entry); plain POST adds the entries as a new rule group. Answers the added and edited
     * rules as a JSON array.
     */
    private Reply editRules(Req r) {
        JsonArray in;
        try {
            in = JsonParser.parseString(r.p("params", "[]")).getAsJsonArray();
        } catch (RuntimeException e) {
            return Reply.text(400, "[]");
        }
        String formGroup = r.p("group_id", "");
        String newGroup = null;
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonObject item = e.getAsJsonObject();
            String type = r.method.equals("PUT") ? str(item, "edit_type") : "add";
            if (type.isEmpty()) type = str(item, "id").isEmpty() ? "add" : "edit";
            if (type.equals("delete")) {
                JsonObject old = find(st.arr("rules"), "id", str(item, "id"));
                if (old != null && mine(r, old)) removeRule(str(item, "id"));
                continue;
            }
            if (!item.has("trigger") || !item.has("action")) continue;
            JsonObject rule;
            if (type.equals("add")) {
                rule = new JsonObject();
                rule.addProperty("id", Integer.toString(maxRuleNumber("id") + 1));
                String g = str(item, "group_id").isEmpty() ? formGroup : str(item, "group_id");
                if (g.isEmpty()) {
                    if (newGroup == null) newGroup = Integer.toString(maxRuleNumber("group_id") + 1);
                    g = newGroup;
                }
                rule.addProperty("group_id", g);
                rule.addProperty("system", "0");
                rule.addProperty("valid", "1");
                rule.addProperty("show_rule_switch", "1");
                rule.addProperty("notification_devices", "[]");
                rule.addProperty("name", "");
                rule.addProperty("status", "1");
                rule.addProperty("notification", "1");
                rule.addProperty("_owner", str(r.account, "id"));
                st.arr("rules").add(rule);
            } else {
                rule = find(st.arr("rules"), "id", str(item, "id"));
                if (rule == null || !mine(r, rule)) continue;
            }
            for (String k : new String[]{"name", "status", "notification", "notification_devices", "group_id"}) {
                if (item.has(k) && !(k.equals("group_id") && str(item, k).isEmpty())) rule.addProperty(k, str(item, k));
            }
            rule.add("trigger", part(item.getAsJsonObject("trigger"), "triggers"));
            rule.add("action", part(item.getAsJsonObject("action"), "actions"));
            if (str(rule, "name").isEmpty()) rule.addProperty("name", autoName(item));
            out.add(pub(rule));
        }
        return Reply.json(out);
    }

    private String autoName(Req r) {
        try {
            JsonArray in = JsonParser.parseString(r.p("params", "[]")).getAsJsonArray();
            if (in.size() == 0) return "";
            return autoName(in.get(0).getAsJsonObject());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** "<trigger text> <device> → <action text> <device>", from the templates and device names. */
    private String autoName(JsonObject pair) {
        JsonObject t = obj(pair, "trigger"), a = obj(pair, "action");
        JsonObject tt = find(st.arr("triggers"), "id", str(t, "id"));
        JsonObject at = find(st.arr("actions"), "id", str(a, "id"));
        JsonObject td = find(st.arr("devices"), "id", str(t, "device_id"));
        JsonObject ad = find(st.arr("devices"), "id", str(a, "device_id"));
        String left = (tt == null ? "" : str(tt, "text")) + (td == null ? "" : " " + str(td, "name"));
        String right = (at == null ? "" : str(at, "text")) + (ad == null ? "" : " " + str(ad, "name"));
        return (left + " \u2192 " + right).trim();
    }

    /** Runs a rule group's actions (switch and lock actions change the device) and logs a timeline event. */
    private Reply press(Req r) {
        String gid = r.p("group_id", "");
        List<JsonObject> group = new ArrayList<>();
        for (JsonElement e : st.arr("rules")) {
            JsonObject rule = e.getAsJsonObject();
            if (mine(r, rule) && str(rule, "group_id").equals(gid)) group.add(rule);
        }
        if (group.isEmpty()) return Reply.text("0");
        Reply rep = Reply.text("1");
        for (JsonObject rule : group) {
            JsonObject a = obj(rule, "action");
            JsonObject at = find(st.arr("actions"), "id", str(a, "id"));
            JsonObject dev = myDevice(r, str(a, "device_id"));
            if (at == null || dev == null) continue;
            String tmpl = str(at, "template");
            if (tmpl.equals("Switch") || tmpl.equals("Lock")) {
                Req sub = new Req();
                sub.method = "POST";
                sub.account = r.account;
                sub.seg = List.of("devices", str(dev, "id"), "status");
                sub.params = Map.of("params[switch_control]", new String[]{tmpl.equals("Lock") ? "1" : (str(a, "value").equals("0") ? "0" : "1")});
                rep.events.addAll(setStatus(sub, dev).events);
            }
        }
        JsonObject first = group.get(0);
        JsonObject ev = new JsonObject();
        ev.addProperty("id", st.newId());
        ev.addProperty("device", str(obj(first, "action"), "device_id"));
        ev.addProperty("timestamp", Long.toString(State.now()));
        ev.addProperty("key", "press");
        ev.addProperty("rule_id", str(first, "id"));
        ev.addProperty("system", "0");
        ev.addProperty("text", str(first, "name") + " pressed");
        ev.addProperty("image", "");
        ev.addProperty("video", "");
        ev.addProperty("jump", "");
        ev.addProperty("_owner", str(r.account, "id"));
        st.arr("timeline").add(ev);
        return rep;
    }

    // ---- timeline and upcoming ----------------------------------------------------------

    private Reply timeline(Req r) {
        String dev = r.p("device_id", r.p("device", ""));
        long start = toLong(r.p("start_time", "0"));
        long end = r.p("end_time") == null ? Long.MAX_VALUE : toLong(r.p("end_time"));
        List<JsonObject> evs = new ArrayList<>();
        for (JsonElement e : st.arr("timeline")) {
            JsonObject ev = e.getAsJsonObject();
            long t = toLong(str(ev, "timestamp"));
            if (!mine(r, ev) || (!dev.isEmpty() && !str(ev, "device").equals(dev)) || t < start || t >= end) continue;
            evs.add(ev);
        }
        evs.sort((a, b) -> Long.compare(toLong(str(b, "timestamp")), toLong(str(a, "timestamp"))));
        int offset = (int) toLong(r.p("offset", "0"));
        int length = (int) toLong(r.p("length", "100"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(evs.size(), offset + length); i++) {
            JsonObject o = pub(evs.get(i)).getAsJsonObject();
            JsonObject rule = find(st.arr("rules"), "id", str(o, "rule_id"));
            JsonObject ro = new JsonObject();
            if (rule != null) {
                for (String k : new String[]{"id", "name", "notification", "status", "group_id"}) ro.addProperty(k, str(rule, k));
                ro.add("trigger", pub(obj(rule, "trigger")));
                ro.add("action", pub(obj(rule, "action")));
            } else {
                ro.addProperty("notification", "0");
                ro.add("trigger", jo("id", "", "device_id", "", "value", "", "image", ""));
                ro.add("action", jo("id", "", "device_id", "", "value", "", "image", ""));
            }
            o.add("rule", ro);
            out.add(o);
        }
        return Reply.json(out);
    }

    private Reply upcoming(Req r) {
        long s = toLong(r.p("s_time", r.p("start_time", Long.toString(State.now()))));
        long e = toLong(r.p("e_time", r.p("end_time", Long.toString(s + 7 * 86400))));
        List<JsonObject> items = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        for (JsonElement de : st.arr("devices")) {
            JsonObject d = de.getAsJsonObject();
            if (!mine(r, d)) continue;
            for (JsonElement pe : arr(d, "_passcodes")) {
                JsonObject p = pe.getAsJsonObject();
                if (str(p, "status").equals("removed")) continue;
                String sched = str(p, "schedule"), rec = str(p, "recurring");
                if (!sched.isEmpty() && sched.contains("-")) {
                    long a = toLong(sched.split("-")[0]), b = toLong(sched.split("-")[1]);
                    if (b >= s && a <= e) items.add(upcomingItem(d, p, a, b));
                } else if (rec.split(":").length == 3) {
                    String[] parts = rec.split(":");
                    long from = toLong(parts[0].split("-")[0]), until = toLong(parts[0].split("-")[1]);
                    long t0 = toLong(parts[1].split("-")[0]), t1 = toLong(parts[1].split("-")[1]);
                    LocalDate day = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(s), zone).toLocalDate();
                    LocalDate last = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(e), zone).toLocalDate();
                    for (; !day.isAfter(last); day = day.plusDays(1)) {
                        int dow = day.getDayOfWeek().getValue() % 7;   // 0 = Sunday
                        if (parts[2].indexOf((char) ('0' + dow)) < 0) continue;
                        long base = day.atStartOfDay(zone).toEpochSecond();
                        long a = base + t0, b = base + t1;
                        if (a >= from && a <= until && b >= s && a <= e) items.add(upcomingItem(d, p, a, b));
                    }
                }
            }
        }
        items.sort(Comparator.comparingLong(o -> toLong(str(o, "start_time"))));
        int after = r.p("last_uid") == null ? -1 : (int) toLong(r.p("last_uid"));
        JsonArray data = new JsonArray();
        int page = 20, i;
        for (i = after + 1; i < items.size() && data.size() < page; i++) {
            items.get(i).addProperty("uid", i);
            data.add(items.get(i));
        }
        JsonObject res = new JsonObject();
        boolean last = i >= items.size();
        res.addProperty("stop", last);
        res.addProperty("next_url", "");
        res.addProperty("last", last);
        res.addProperty("next_start", last ? 0 : toLong(str(items.get(i), "start_time")));
        res.add("data", data);
        return Reply.json(res);
    }

    private static JsonObject upcomingItem(JsonObject d, JsonObject p, long a, long b) {
        JsonObject o = new JsonObject();
        o.addProperty("start_time", Long.toString(a));
        o.addProperty("end_time", Long.toString(b));
        o.addProperty("type", "passcode");
        o.addProperty("device_id", str(d, "id"));
        o.addProperty("device_name", str(d, "name"));
        o.add("data", pub(p));
        return o;
    }

    // ---- helpers ------------------------------------------------------------------------

    static JsonObject jo(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    static int toInt(String s) {
        return (int) toLong(s);
    }

    static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String csv(String s) {
        return s.contains(",") || s.contains("\"") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Generated media: PNG pictures, WAV audio, a stand-in MP4 file. */
    static final class Media {
        /** A 96x64 PNG whose colours follow the name, with a diagonal stripe. */
        static byte[] png(String name) {
            int w = 96, h = 64;
            int c = name.hashCode();
            int r0 = 64 + (c & 0x7f), g0 = 64 + ((c >> 8) & 0x7f), b0 = 64 + ((c >> 16) & 0x7f);
            byte[] raw = new byte[h * (1 + w * 3)];
            int i = 0;
            for (int y = 0; y < h; y++) {
                raw[i++] = 0;
                for (int x = 0; x < w; x++) {
                    boolean stripe = Math.abs(x - y - 16) < 6;
                    raw[i++] = (byte) (stripe ? 255 : r0);
                    raw[i++] = (byte) (stripe ? 255 : g0);
                    raw[i++] = (byte) (stripe ? 255 : b0);
                }
            }
            Deflater def = new Deflater();
            def.setInput(raw);
            def.finish();
            byte[] buf = new byte[raw.length + 1024];
            int n = def.deflate(buf);
            def.end();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }

        private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) {
            byte[] t = type.getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(data);
            out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
            out.writeBytes(t);
            out.writeBytes(data);
            out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        }

        /** 8 kHz 16-bit mono PCM WAV (44-byte header) of a sine tone. */
        static byte[] wav(int seconds, int hz) {
            int samples = 8000 * Math.max(1, seconds);
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
            b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
            b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
            for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
            return b.array();
        }

        /** An MP4 "ftyp" box followed by a "free" box that names the archive; the stream stand-in plays it. */
        static byte[] mp4(String device, String archive, String timestamp, String duration) {
            byte[] text = ("standin archive device=" + device + " archive=" + archive + " timestamp=" + timestamp
                    + " duration=" + duration + "\n").getBytes(StandardCharsets.UTF_8);
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24 + 8 + text.length);
            b.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII)).putInt(512)
                    .put("isom".getBytes(StandardCharsets.US_ASCII)).put("mp41".getBytes(StandardCharsets.US_ASCII));
            b.putInt(8 + text.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(text);
            return b.array();
        }
    }
}
