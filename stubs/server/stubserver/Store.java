/*
 * Part of the stand-in for the app's backend, which can't be had (see StubServer): the in-memory
 * data seeded from stubs/server/data.json, lookups, and the JSON views the app's models parse.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Store {
    static final Object LOCK = new Object();

    final String base;
    final List<JsonObject> countries, states, cities, orgs, schools, users, roles, members, students,
            tasks, materials, tstudents, timelines, reports, messages;
    final JsonObject dicts, version;
    final JsonArray template;
    final Map<String, Long> tokens = new HashMap<>();
    /** Last SMS code per mobile ("086" + number), newest last. */
    final Map<String, String> smsCodes = new LinkedHashMap<>();
    /** SMS sent per "day|mobile". */
    final Map<String, Integer> smsCounts = new HashMap<>();
    /** Password-reset key per user uid. */
    final Map<String, String> resetKeys = new HashMap<>();
    final Map<String, StubServer.FileBody> uploads = new HashMap<>();
    final Random random = new SecureRandom();

    private Store(JsonObject root, String base) {
        this.base = base;
        countries = objs(root, "countries");
        states = objs(root, "states");
        cities = objs(root, "cities");
        orgs = objs(root, "organizations");
        schools = objs(root, "schools");
        users = objs(root, "users");
        roles = objs(root, "roles");
        members = objs(root, "members");
        students = objs(root, "students");
        tasks = objs(root, "tasks");
        materials = objs(root, "materials");
        tstudents = objs(root, "timeline_students");
        timelines = objs(root, "timelines");
        reports = objs(root, "reports");
        messages = objs(root, "messages");
        dicts = root.getAsJsonObject("dictionaries");
        version = root.getAsJsonObject("version");
        template = root.getAsJsonArray("track_template");
    }

    /** Parses the seed, filling in ${base} (the server's URL), ${year} and ${year+1}. */
    static Store load(String text, String base) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        text = text.replace("${base}", base).replace("${year+1}", String.valueOf(year + 1))
                .replace("${year}", String.valueOf(year));
        return new Store(new JsonParser().parse(text).getAsJsonObject(), base);
    }

    // ------------------------------------------------------------------------------ JSON helpers

    static List<JsonObject> objs(JsonObject root, String key) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray a = root.getAsJsonArray(key);
        if (a != null)
            for (JsonElement e : a)
                list.add(e.getAsJsonObject());
        return list;
    }

    /** A number from a JSON number or numeric string; null for null, "", "null" or non-numbers. */
    static Long lng(JsonElement e) {
        if (StubServer.isNull(e) || !e.isJsonPrimitive())
            return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber())
            return p.getAsLong();
        String s = p.getAsString().trim();
        try {
            return s.isEmpty() ? null : (long) Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static Long lng(JsonObject o, String key) {
        return o == null ? null : lng(o.get(key));
    }

    static long id(JsonObject o) {
        return lng(o, "id");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return StubServer.isNull(e) ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static JsonObject byId(List<JsonObject> list, Long id) {
        if (id == null) return null;
        for (JsonObject o : list)
            if (id.equals(lng(o, "id")))
                return o;
        return null;
    }

    static long nextId(List<JsonObject> list) {
        long max = 0;
        for (JsonObject o : list)
            max = Math.max(max, id(o));
        return max + 1;
    }

    /** Builds an object from key/value pairs; values may be JsonElements, strings, numbers, booleans or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    /** A shallow copy of o without the given keys. */
    static JsonObject without(JsonObject o, String... keys) {
        JsonObject c = new JsonObject();
        outer:
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            for (String k : keys)
                if (k.equals(e.getKey()))
                    continue outer;
            c.add(e.getKey(), e.getValue());
        }
        return c;
    }

    static JsonArray arr(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items)
            a.add(e);
        return a;
    }

    static boolean contains(JsonElement array, Long v) {
        if (v == null || StubServer.isNull(array) || !array.isJsonArray())
            return false;
        for (JsonElement e : array.getAsJsonArray())
            if (v.equals(lng(e)))
                return true;
        return false;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    String randomKey(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ------------------------------------------------------------------------- users and tokens

    JsonObject userByToken(String token) {
        Long uid = token == null ? null : tokens.get(token);
        return byId(users, uid);
    }

    String issueToken(JsonObject user) {
        String token = randomKey(32);
        tokens.put(token, id(user));
        return token;
    }

    JsonObject userByLogin(String username) {
        for (JsonObject u : users) {
            String email = str(u, "email"), tel = str(u, "tel"), code = str(u, "phone_international_code");
            if ((email != null && email.equalsIgnoreCase(username)) || (tel != null && (tel.equals(username)
                    || (code + tel).equals(username))))
                return u;
        }
        return null;
    }

    /** The user whose number is this mobile, given as "086" + number or bare. */
    JsonObject userByMobile(String mobile) {
        for (JsonObject u : users) {
            String tel = str(u, "tel"), code = str(u, "phone_international_code");
            if (tel != null && (mobile.equals(tel) || mobile.equals((code == null ? "" : code) + tel)))
                return u;
        }
        return null;
    }

    JsonObject userByEmail(String email) {
        for (JsonObject u : users)
            if (email.equalsIgnoreCase(String.valueOf(str(u, "email"))))
                return u;
        return null;
    }

    JsonObject memberOf(JsonObject user) {
        return user == null ? null : byId(members, lng(user, "member"));
    }

    static boolean isAdmin(JsonObject member) {
        return contains(member.get("roles"), 1L);
    }

    static boolean hasPrivilege(JsonObject member, String privilege) {
        for (JsonElement e : member.getAsJsonArray("privilege"))
            if (e.getAsString().contains(privilege))
                return true;
        return false;
    }

    // ----------------------------------------------------------------------------------------- SMS

    /** Makes a random code for this mobile, counting toward its daily limit; false when over it. */
    boolean sendSms(String mobile) {
        String key = today() + "|" + mobile;
        int sent = smsCounts.containsKey(key) ? smsCounts.get(key) : 0;
        if (sent >= 3)
            return false;
        smsCounts.put(key, sent + 1);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.remove(mobile);
        smsCodes.put(mobile, code);
        StubServer.log("SMS code for " + mobile + ": " + code);
        return true;
    }

    /** True when code is the last one sent to mobile; a matched code is used up. */
    boolean checkSms(String mobile, String code) {
        String sent = smsCodes.get(mobile);
        if (sent == null || code == null || !sent.equals(code.trim()))
            return false;
        smsCodes.remove(mobile);
        return true;
    }

    String lastSmsCode(String mobile) {
        if (mobile == null) return null;
        if (smsCodes.containsKey(mobile)) return smsCodes.get(mobile);
        String found = null;
        for (Map.Entry<String, String> e : smsCodes.entrySet())
            if (e.getKey().endsWith(mobile) || mobile.endsWith(e.getKey()))
                found = e.getValue();
        return found;
    }

    StubServer.FileBody upload(String name) {
        StubServer.FileBody f = uploads.get(name);
        if (f == null)
            throw new StubServer.ApiError(404, "File not found.");
        return f;
    }

    // ------------------------------------------------------------------------------------- views

    JsonObject keyCode(String dict, Long key) {
        for (JsonElement e : dicts.getAsJsonArray(dict))
            if (key != null && key.equals(lng(e.getAsJsonObject(), "key")))
                return e.getAsJsonObject();
        return null;
    }

    JsonObject school(String uid) {
        for (JsonObject s : schools)
            if (str(s, "uid").equals(uid))
                return s;
        return null;
    }

    JsonObject schoolLite(JsonObject s) {
        return obj("uid", s.get("uid"), "logo", s.get("logo"), "preview_img", s.get("preview_img"),
                "name", s.get("name"), "state", byId(states, lng(s, "state")));
    }

    /** The full School: ids of places, dictionary keys and agencies expanded to objects. */
    JsonObject schoolFull(JsonObject s) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : s.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            switch (k) {
                case "country": v = json(byId(countries, lng(v))); break;
                case "state": v = json(byId(states, lng(v))); break;
                case "city": v = json(byId(cities, lng(v))); break;
                case "type": v = json(keyCode("schoolCategory", lng(v))); break;
                case "type_public": v = json(keyCode("schoolType", lng(v))); break;
                case "lodging": v = json(keyCode("schoolLodging", lng(v))); break;
                case "religion": v = json(keyCode("religion", lng(v))); break;
                case "authorized": {
                    JsonArray a = new JsonArray();
                    for (JsonElement ag : v.getAsJsonArray())
                        a.add(obj("organization", byId(orgs, lng(ag.getAsJsonObject(), "org")),
                                "admission", ag.getAsJsonObject().get("admission")));
                    v = a;
                    break;
                }
                default:
            }
            o.add(k, v);
        }
        return o;
    }

    static boolean hasAp(JsonObject s) {
        JsonObject ap = s.getAsJsonObject("ap_course");
        return ap != null && (!empty(str(ap, "en_US")) || !empty(str(ap, "zh_CN")));
    }

    /** True when an authorised agency has a spring or autumn intake open (status 1). */
    static boolean hasAdmission(JsonObject s) {
        for (JsonElement ag : s.getAsJsonArray("authorized")) {
            JsonObject adm = ag.getAsJsonObject().getAsJsonObject("admission");
            if (adm == null) continue;
            for (String season : new String[]{"spring", "autumn", "all_recruit"}) {
                JsonArray list = adm.getAsJsonArray(season);
                if (list != null)
                    for (JsonElement r : list)
                        if (Long.valueOf(1).equals(lng(r.getAsJsonObject(), "status")))
                            return true;
            }
        }
        return false;
    }

    static boolean authorizedBy(JsonObject s, long org) {
        for (JsonElement ag : s.getAsJsonArray("authorized"))
            if (Long.valueOf(org).equals(lng(ag.getAsJsonObject(), "org")))
                return true;
        return false;
    }

    JsonObject memberView(JsonObject m) {
        return without(m, "user", "tel");
    }

    JsonObject info(JsonObject u) {
        JsonObject m = memberOf(u);
        return obj("id", u.get("id"), "uid", u.get("uid"), "name", u.get("name"), "email", u.get("email"),
                "attributes", u.get("attributes"), "tel", u.get("tel"), "role", u.get("role"), "status", u.get("status"),
                "org_id", u.get("org_id"), "org_member", m == null ? null : memberView(m));
    }

    int applyCount(JsonObject student) {
        int n = 0;
        for (JsonObject t : tasks)
            if (id(student) == lng(t, "student"))
                n++;
        return n;
    }

    JsonObject studentLite(JsonObject st) {
        JsonObject o = without(st, "org_id");
        o.add("state_province", json(byId(states, lng(st, "state_province"))));
        o.add("city", json(byId(cities, lng(st, "city"))));
        o.addProperty("apply_schools_count", applyCount(st));
        return o;
    }

    JsonObject student(JsonObject st, boolean withSummary) {
        JsonObject o = studentLite(st);
        if (withSummary) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject t : tasks)
                if (id(st) == lng(t, "student"))
                    mine.add(t);
            mine.sort((a, b) -> Long.compare(lng(b, "update_time"), lng(a, "update_time")));
            JsonArray a = new JsonArray();
            for (JsonObject t : mine)
                a.add(applyLite(t, false));
            o.add("apply_schools_summary", a);
        }
        return o;
    }

    static JsonObject currentPoint(JsonObject task) {
        JsonObject cur = null;
        for (JsonElement p : task.getAsJsonArray("points"))
            if (Long.valueOf(1).equals(lng(p.getAsJsonObject(), "current")))
                cur = p.getAsJsonObject();
        return cur;
    }

    JsonObject applyLite(JsonObject t, boolean withStudent) {
        JsonObject o = obj("id", t.get("id"), "school_info", schoolFull(school(str(t, "school"))),
                "update_time", t.get("update_time"), "apply_year", t.get("apply_year"),
                "apply_semester", t.get("apply_semester"), "apply_grade", t.get("apply_grade"),
                "current_point", currentPoint(t), "completed", t.get("completed"), "cancelled", t.get("cancelled"));
        if (withStudent)
            o.add("student_name", student(byId(students, lng(t, "student")), false));
        return o;
    }

    JsonObject apply(JsonObject t, boolean withStudent) {
        JsonObject o = obj("id", t.get("id"), "school_info", schoolFull(school(str(t, "school"))),
                "points", t.get("points"), "update_time", t.get("update_time"), "apply_year", t.get("apply_year"),
                "apply_semester", t.get("apply_semester"), "apply_grade", t.get("apply_grade"),
                "completed", t.get("completed"), "cancelled", t.get("cancelled"), "cancel", t.get("cancel"),
                "materials", t.get("materials"), "related_user", t.get("related_user"));
        if (withStudent)
            o.add("student", studentLite(byId(students, lng(t, "student"))));
        return o;
    }

    /** TimelineFollow: the student's user_info with its id and lastUpdate. */
    JsonObject follow(JsonObject ts) {
        JsonObject o = obj("id", ts.get("id"));
        for (Map.Entry<String, JsonElement> e : ts.getAsJsonObject("user_info").entrySet())
            o.add(e.getKey(), e.getValue());
        o.add("lastUpdate", ts.get("lastUpdate"));
        return o;
    }

    JsonObject tstudent(JsonObject ts) {
        return obj("id", ts.get("id"), "user_info", follow(ts), "status", ts.get("status"), "lastUpdate", ts.get("lastUpdate"));
    }

    JsonObject timeline(JsonObject t) {
        return obj("id", t.get("id"), "type", t.get("type"), "content", t.get("content"), "occur_date", t.get("occur_date"),
                "occur_addr", t.get("occur_addr"), "create_time", t.get("create_time"), "ext_attr", t.get("ext_attr"),
                "likes_user", t.get("likes_user"), "userinfo", follow(byId(tstudents, lng(t, "student"))));
    }
}
