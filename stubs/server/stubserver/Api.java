/*
 * Part of the stand-in for the app's backend, which can't be had (see StubServer): the routing
 * table and one small handler per path the app calls.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

import static stubserver.Store.arr;
import static stubserver.Store.byId;
import static stubserver.Store.contains;
import static stubserver.Store.empty;
import static stubserver.Store.id;
import static stubserver.Store.lng;
import static stubserver.Store.now;
import static stubserver.Store.obj;
import static stubserver.Store.str;

final class Api {
    static final String NO_TASK = "You have no privilege to access task";
    static final String NO_TIMELINE = "You have no privilege to access timeline";

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** One row of the routing table; {x} segments match anything and are handed to the handler. */
    static final class Route {
        final String method;
        final String[] segs;
        final int params;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segs = pattern.split("/");
            this.handler = handler;
            int n = 0;
            for (String s : segs)
                if (s.startsWith("{")) n++;
            params = n;
        }

        boolean fits(String[] path) {
            if (path.length != segs.length) return false;
            for (int i = 0; i < segs.length; i++)
                if (!segs[i].startsWith("{") && !segs[i].equals(path[i]))
                    return false;
            return true;
        }

        List<String> args(String[] path) {
            List<String> a = new ArrayList<>();
            for (int i = 0; i < segs.length; i++)
                if (segs[i].startsWith("{")) a.add(path[i]);
            return a;
        }
    }

    static final List<Route> ROUTES = Arrays.asList(
            // account
            new Route("POST", "user/login", Api::login),
            new Route("POST", "user", Api::register),
            new Route("GET", "user/info", r -> obj("info", r.store.info(user(r)))),
            new Route("POST", "user/limitSms", r -> sms(r, true)),
            new Route("POST", "user/sms", r -> sms(r, false)),
            new Route("POST", "user/forgot", Api::forgot),
            new Route("POST", "user/reset", Api::resetPassword),
            new Route("PUT", "user/password", Api::changePassword),
            new Route("POST", "user/personal", Api::personal),
            new Route("GET", "user/favSchools", Api::favSchools),
            new Route("GET", "user/related-org", Api::relatedOrgs),
            new Route("POST", "device", Api::bindDevice),
            new Route("DELETE", "device/delete", Api::unbindDevice),
            new Route("POST", "upload", Api::upload),
            // reference data
            new Route("GET", "location", r -> arr(r.store.countries)),
            new Route("GET", "location/{id}/state", r -> filter(r.store.states, s -> r.argId(0) == lng(s, "country_id"))),
            new Route("GET", "location/{id}/city", r -> filter(r.store.cities, c -> r.argId(0) == lng(c, "state_province_id"))),
            new Route("GET", "common/{name}", Api::dictionary),
            new Route("GET", "version", r -> r.store.version),
            new Route("GET", "latest", Api::latest),
            new Route("GET", "inbox", Api::inbox),
            new Route("GET", "org/{id}", r -> found(byId(r.store.orgs, r.argId(0)), "Organization")),
            // schools
            new Route("POST", "school/name", Api::schoolName),
            new Route("GET", "school/search", Api::schoolSearch),
            new Route("POST", "school/fav", Api::schoolFav),
            new Route("GET", "school/{uid}", r -> r.store.schoolFull(found(r.store.school(r.arg(0)), "School"))),
            // applications, students, members
            new Route("GET", "task", Api::taskList),
            new Route("POST", "task", Api::taskCreate),
            new Route("GET", "task/{id}", r -> r.store.apply(viewTask(r), expands(r, "student"))),
            new Route("PUT", "task/push/{id}", Api::taskPush),
            new Route("PUT", "task/complete/{id}", Api::taskComplete),
            new Route("PUT", "task/track/{id}", Api::taskTrack),
            new Route("PUT", "task/cancel/{id}", Api::taskCancel),
            new Route("PUT", "task/related/{id}", Api::taskRelated),
            new Route("GET", "task/materials/{id}", Api::taskMaterials),
            new Route("GET", "task/students", Api::studentList),
            new Route("GET", "task/student/{id}", r -> r.store.student(orgStudent(r, member(r, NO_TASK)),
                    expands(r, "apply_schools_summary"))),
            new Route("POST", "task/createStudent", r -> saveStudent(r, null)),
            new Route("PUT", "task/saveStudent/{id}", r -> saveStudent(r, orgStudent(r, member(r, NO_TASK)))),
            new Route("GET", "role", r -> {
                Long org = lng(member(r, NO_TASK), "org_id");
                return filter(r.store.roles, o -> org.equals(lng(o, "org_id")));
            }),
            new Route("GET", "member/query", Api::memberQuery),
            // timeline and monthly reports
            new Route("GET", "timeline/follow", Api::timelineFollow),
            new Route("GET", "timeline/student", Api::timelineStudents),
            new Route("GET", "timeline/user/{id}", r -> timelinePage(r, false)),
            new Route("GET", "timeline/list/{id}", r -> timelinePage(r, true)),
            new Route("PUT", "timeline/praise/{id}", Api::praise),
            new Route("DELETE", "timeline/{id}", Api::timelineDelete),
            new Route("POST", "timeline/{id}", Api::timelinePost),
            new Route("GET", "month-report/detail/{id}", Api::report)
    );

    private Api() {
    }

    // --------------------------------------------------------------------------------- helpers

    static JsonObject user(Req r) {
        JsonObject u = r.store.userByToken(r.token());
        if (u == null)
            throw new ApiError(401, "Your request was made with invalid credentials.");
        return u;
    }

    static JsonObject member(Req r, String denied) {
        JsonObject m = r.store.memberOf(user(r));
        if (m == null)
            throw new ApiError(403, denied);
        return m;
    }

    static <T> T found(T o, String what) {
        if (o == null)
            throw new ApiError(404, what + " not found");
        return o;
    }

    static String bodyStr(Req r, String key) {
        String s = str(r.body(), key);
        return s == null ? null : s.trim();
    }

    static JsonArray filter(List<JsonObject> list, Predicate<JsonObject> keep) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list)
            if (keep.test(o)) a.add(o);
        return a;
    }

    static boolean expands(Req r, String relation) {
        String e = r.q("expand");
        return e != null && Arrays.asList(e.split(",")).contains(relation);
    }

    static boolean like(String text, String needle) {
        return text != null && text.toLowerCase().contains(needle.toLowerCase());
    }

    /** Yii2 paging by page and per-page: {"items":[…],"_meta":{totalCount,pageCount,currentPage,perPage}}. */
    static JsonObject page(Req r, List<JsonObject> all, int defaultPerPage) {
        // A page past the last one yields empty items with currentPage as asked. A per-page below
        // 1 falls back to the default, and per-page has no upper bound. With its default settings,
        // Yii2's Pagination instead moves such a page to the last one and clamps per-page into 1
        // to 50.
        Integer per = r.qInt("per-page"), page = r.qInt("page");
        int perPage = per == null || per < 1 ? Math.max(defaultPerPage, 1) : per;
        int current = page == null || page < 1 ? 1 : page;
        int total = all.size();
        JsonArray items = new JsonArray();
        for (int i = (current - 1) * perPage; i < Math.min(total, current * perPage); i++)
            items.add(all.get(i));
        return obj("items", items, "_meta", obj("totalCount", total, "pageCount", (total + perPage - 1) / perPage,
                "currentPage", current, "perPage", perPage));
    }

    static String checkPassword(String password) {
        if (password == null || password.length() < 6)
            throw new ApiError(422, "Password should contain at least 6 characters.");
        return password;
    }

    // --------------------------------------------------------------------------------- account

    static Object login(Req r) {
        String username = bodyStr(r, "username"), password = bodyStr(r, "password");
        JsonObject u = empty(username) ? null : r.store.userByLogin(username);
        if (u == null || !str(u, "password").equals(password))
            throw new ApiError(422, "Incorrect username or password.");
        return obj("token", r.store.issueToken(u), "role", u.get("role"));
    }

    static Object register(Req r) {
        Store s = r.store;
        String email = bodyStr(r, "email"), tel = bodyStr(r, "tel");
        JsonObject u = obj("id", Store.nextId(s.users), "uid", null, "name", null, "email", null, "tel", null,
                "phone_international_code", null, "password", null, "role", 1, "status", 1, "org_id", null,
                "member", null, "device_token", null, "attributes", new JsonObject());
        if (!empty(tel)) {
            String code = empty(bodyStr(r, "phone_international_code")) ? "086" : bodyStr(r, "phone_international_code");
            if (s.userByMobile(code + tel) != null)
                throw new ApiError(422, "Mobile number already registered");
            checkPassword(bodyStr(r, "password"));
            if (!s.checkSms(code + tel, bodyStr(r, "verify_code")))
                throw new ApiError(422, "SMS verify code was incorrect");
            u.addProperty("tel", tel);
            u.addProperty("phone_international_code", code);
        } else if (!empty(email)) {
            if (!email.contains("@"))
                throw new ApiError(422, "Email is not a valid email address.");
            if (s.userByEmail(email) != null)
                throw new ApiError(422, "Email already registered");
            checkPassword(bodyStr(r, "password"));
            u.addProperty("email", email);
        } else {
            throw new ApiError(422, "Email or mobile number is required");
        }
        u.addProperty("uid", "u-" + id(u));
        u.addProperty("password", bodyStr(r, "password"));
        s.users.add(u);
        StubServer.log("registered user " + id(u) + " (" + (empty(tel) ? email : tel) + ")");
        return obj("token", s.issueToken(u), "role", 1);
    }

    /** user/limitSms (register: the number must be new) and user/sms (forgot: it must exist). */
    static Object sms(Req r, boolean forRegister) {
        String mobile = bodyStr(r, "mobile");
        if (empty(mobile))
            throw new ApiError(422, "Mobile number is required");
        boolean exists = r.store.userByMobile(mobile) != null;
        if (forRegister && exists)
            throw new ApiError(422, "Mobile number was existed");
        if (!forRegister && !exists)
            throw new ApiError(422, "Mobile number was not existed");
        if (!r.store.sendSms(mobile))
            throw new ApiError(422, "Three times was limited one day");
        return StubServer.SUCCESS;
    }

    static Object forgot(Req r) {
        Store s = r.store;
        String email = bodyStr(r, "email");
        if (!empty(email)) {
            JsonObject u = s.userByEmail(email);
            if (u == null)
                throw new ApiError(422, "Email was not existed");
            String key = s.randomKey(16);
            s.resetKeys.put(str(u, "uid"), key);
            StubServer.log("password reset mail to " + email + ": uid=" + str(u, "uid") + " key=" + key);
            return StubServer.SUCCESS;
        }
        String code = empty(bodyStr(r, "phone_international_code")) ? "086" : bodyStr(r, "phone_international_code");
        String tel = bodyStr(r, "tel");
        JsonObject u = empty(tel) ? null : s.userByMobile(code + tel);
        if (u == null)
            throw new ApiError(422, "Mobile number was not existed");
        if (!s.checkSms(code + tel, bodyStr(r, "code")))
            throw new ApiError(422, "SMS verify code was incorrect");
        String key = s.randomKey(16);
        s.resetKeys.put(str(u, "uid"), key);
        return obj("uid", u.get("uid"), "key", key);
    }

    static Object resetPassword(Req r) {
        String uid = bodyStr(r, "uid"), key = bodyStr(r, "key");
        if (uid == null || key == null || !key.equals(r.store.resetKeys.get(uid)))
            throw new ApiError(422, "Reset key was incorrect or expired");
        JsonObject u = null;
        for (JsonObject o : r.store.users)
            if (uid.equals(str(o, "uid"))) u = o;
        found(u, "User").addProperty("password", checkPassword(bodyStr(r, "password")));
        r.store.resetKeys.remove(uid);
        return StubServer.SUCCESS;
    }

    static Object changePassword(Req r) {
        JsonObject u = user(r);
        if (!str(u, "password").equals(bodyStr(r, "old_password")))
            throw new ApiError(422, "Old password was incorrect");
        u.addProperty("password", checkPassword(bodyStr(r, "password")));
        return StubServer.SUCCESS;
    }

    static Object personal(Req r) {
        Store s = r.store;
        JsonObject u = user(r), b = r.body();
        String email = bodyStr(r, "email"), tel = bodyStr(r, "tel");
        if (!empty(email)) {
            JsonObject other = s.userByEmail(email);
            if (other != null && other != u)
                throw new ApiError(422, "Email already registered");
        }
        if (!empty(tel)) {
            String code = str(u, "phone_international_code");
            JsonObject other = s.userByMobile((code == null ? "086" : code) + tel);
            if (other != null && other != u)
                throw new ApiError(422, "Mobile number already registered");
        }
        for (String k : new String[]{"email", "tel", "name"})
            if (b.has(k))
                u.add(k, empty(bodyStr(r, k)) ? JsonNull.INSTANCE : new JsonPrimitive(bodyStr(r, k)));
        if (b.has("attributes") && b.get("attributes").isJsonObject()) {
            JsonObject attrs = StubServer.isNull(u.get("attributes")) ? new JsonObject() : u.getAsJsonObject("attributes");
            for (java.util.Map.Entry<String, JsonElement> e : b.getAsJsonObject("attributes").entrySet())
                attrs.add(e.getKey(), e.getValue());
            u.add("attributes", attrs);
        }
        return s.info(u);
    }

    static Object bindDevice(Req r) {
        JsonObject u = user(r);
        String token = bodyStr(r, "device_token");
        if (empty(token) || "null".equals(token))
            throw new ApiError(422, "device_token is empty");
        u.addProperty("device_token", token);
        return StubServer.SUCCESS;
    }

    static Object unbindDevice(Req r) {
        user(r).add("device_token", JsonNull.INSTANCE);
        return StubServer.SUCCESS;
    }

    /** Multipart with one file part (a raw body works too); the file is served back at the returned path. */
    static Object upload(Req r) {
        String ct = r.contentType(), filename = "upload", type = null, token = r.token();
        byte[] data = r.raw;
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (ct.toLowerCase().startsWith("multipart/") && bm.find()) {
            data = null;
            String all = new String(r.raw, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                Matcher pt = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
                if (fn.find()) {
                    if (data == null) {
                        data = content.getBytes(StandardCharsets.ISO_8859_1);
                        filename = fn.group(1);
                        type = pt.find() ? pt.group(1).trim() : null;
                    }
                } else if (nm.find() && (nm.group(1).equals("token") || nm.group(1).equals("access-token")) && empty(token)) {
                    token = content.trim();
                }
            }
            if (data == null)
                throw new ApiError(422, "Please upload a file.");
        }
        if (r.store.userByToken(token) == null)
            throw new ApiError(401, "Your request was made with invalid credentials.");
        if (data.length == 0)
            throw new ApiError(422, "Please upload a file.");
        String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf('.')).toLowerCase()
                : type != null && type.contains("png") ? ".png" : ".jpg";
        String name = "u" + (r.store.uploads.size() + 1) + "-" + r.store.randomKey(6) + ext;
        if (type == null || type.equals("application/octet-stream"))
            type = StubServer.contentType(name);
        r.store.uploads.put(name, new StubServer.FileBody(data, type));
        return obj("type", type.startsWith("image/") ? "image" : "file", "source", filename,
                "path", r.store.base + "uploads/" + name);
    }

    // ------------------------------------------------------------------------ reference data

    static Object dictionary(Req r) {
        JsonArray a = r.store.dicts.getAsJsonArray(r.arg(0));
        return found(a, "Dictionary " + r.arg(0));
    }

    /** Newest timeline entry, application and inbox times that this user can see. */
    static Object latest(Req r) {
        Store s = r.store;
        JsonObject u = user(r), m = s.memberOf(u);
        Long timeline = null, apply = null, inbox = null;
        for (JsonObject t : s.timelines)
            if (sees(s, u, m, byId(s.tstudents, lng(t, "student"))))
                timeline = max(timeline, lng(t, "create_time"));
        if (m != null)
            for (JsonObject t : s.tasks)
                if (lng(t, "org_id").equals(lng(m, "org_id")))
                    apply = max(apply, lng(t, "update_time"));
        for (JsonObject msg : s.messages)
            if (id(u) == lng(msg, "user"))
                inbox = max(inbox, lng(msg, "create_time"));
        int favs = 0;
        for (JsonObject sc : s.schools)
            if (contains(sc.get("fav_user"), id(u))) favs++;
        return obj("timeline", timeline, "apply_status", apply, "inbox_status", inbox, "article_fav", 0, "school_fav", favs);
    }

    static Long max(Long a, Long b) {
        return a == null ? b : b == null ? a : Math.max(a, b);
    }

    static Object inbox(Req r) {
        JsonObject u = user(r);
        Integer status = r.qInt("status"), type = r.qInt("type");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : r.store.messages)
            if (id(u) == lng(m, "user") && (status == null || status.longValue() == lng(m, "status"))
                    && (type == null || type.longValue() == lng(m, "type")))
                list.add(Store.without(m, "user"));
        list.sort(Comparator.comparing((JsonObject m) -> lng(m, "create_time")).reversed());
        return page(r, list, 20);
    }

    static Object relatedOrgs(Req r) {
        Store s = r.store;
        JsonObject u = user(r), m = s.memberOf(u);
        Set<Long> ids = new LinkedHashSet<>();
        if (m != null)
            ids.add(lng(m, "org_id"));
        for (JsonObject ts : s.tstudents)
            if (contains(ts.get("followers"), id(u)))
                ids.add(lng(ts, "org_id"));
        List<JsonObject> list = new ArrayList<>();
        for (Long id : ids)
            if (byId(s.orgs, id) != null) list.add(byId(s.orgs, id));
        return page(r, list, 20);
    }

    // ---------------------------------------------------------------------------------- schools

    static Object schoolName(Req r) {
        String keyword = bodyStr(r, "keyword");
        Long org = lng(r.body(), "org");
        JsonArray a = new JsonArray();
        if (empty(keyword))
            return a;
        for (JsonObject s : r.store.schools) {
            JsonObject name = s.getAsJsonObject("name");
            if ((like(str(name, "zh_CN"), keyword) || like(str(name, "en_US"), keyword))
                    && (org == null || org <= 0 || Store.authorizedBy(s, org)) && a.size() < 20)
                a.add(obj("id", s.get("uid"), "zh_name", name.get("zh_CN"), "en_name", name.get("en_US")));
        }
        return a;
    }

    static Object schoolSearch(Req r) {
        String keyword = r.q("keyword");
        Integer esl = r.qInt("esl"), ap = r.qInt("ap"), admission = r.qInt("admission");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : r.store.schools) {
            JsonObject name = s.getAsJsonObject("name");
            boolean ok = keyword == null || like(str(name, "zh_CN"), keyword) || like(str(name, "en_US"), keyword);
            // These parameters name a stored key of the school: equal or left out.
            for (String key : new String[]{"country", "state", "level", "type_public", "type", "lodging", "religion",
                    "interview", "language"}) {
                Integer want = r.qInt(key);
                ok &= want == null || Long.valueOf(want).equals(lng(s, key));
            }
            ok &= esl == null || (esl == 1) == s.get("has_esl").getAsBoolean();
            ok &= ap == null || (ap == 1) == Store.hasAp(s);
            ok &= admission == null || (admission == 1) == Store.hasAdmission(s);
            if (ok)
                list.add(s);
        }
        list.sort(Comparator.comparing((JsonObject s) -> lng(s, "rank")));
        List<JsonObject> lites = new ArrayList<>();
        for (JsonObject s : list)
            lites.add(r.store.schoolLite(s));
        return page(r, lites, 20);
    }

    static Object schoolFav(Req r) {
        JsonObject u = user(r);
        JsonObject s = found(r.store.school(String.valueOf(bodyStr(r, "school_uid"))), "School");
        JsonArray favs = s.getAsJsonArray("fav_user"), next = new JsonArray();
        for (JsonElement e : favs)
            if (id(u) != lng(e)) next.add(e);
        if (next.size() == favs.size())
            next.add(id(u));
        s.add("fav_user", next);
        return r.store.schoolFull(s);
    }

    static Object favSchools(Req r) {
        JsonObject u = user(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : r.store.schools)
            if (contains(s.get("fav_user"), id(u)))
                list.add(r.store.schoolLite(s));
        return page(r, list, 20);
    }

    // ----------------------------------------------------------------------------- applications

    static JsonObject task(Req r, JsonObject member) {
        JsonObject t = found(byId(r.store.tasks, r.argId(0)), "Task");
        if (!lng(t, "org_id").equals(lng(member, "org_id")))
            throw new ApiError(403, NO_TASK);
        return t;
    }

    /** A task its organisation's members may read, and anyone following it as an outer contact. */
    static JsonObject viewTask(Req r) {
        JsonObject u = user(r), t = found(byId(r.store.tasks, r.argId(0)), "Task");
        if (!seesTask(u, r.store.memberOf(u), t))
            throw new ApiError(403, NO_TASK);
        return t;
    }

    /** An outer contact is matched to a user by phone or e-mail. */
    static boolean seesTask(JsonObject u, JsonObject m, JsonObject t) {
        if (m != null)
            return lng(t, "org_id").equals(lng(m, "org_id"));
        for (JsonElement e : t.getAsJsonArray("related_user")) {
            JsonObject f = e.getAsJsonObject();
            if (lng(f, "member") == null && ((!empty(str(f, "tel")) && str(f, "tel").equals(str(u, "tel")))
                    || (!empty(str(f, "email")) && str(f, "email").equalsIgnoreCase(str(u, "email")))))
                return true;
        }
        return false;
    }

    /** Admins (role 1) may operate any point; others only points whose operate lists one of their roles. */
    static boolean operable(JsonObject member, JsonObject point) {
        if (Store.isAdmin(member))
            return true;
        if (point == null || StubServer.isNull(point.get("operate")))
            return false;
        for (JsonElement role : member.getAsJsonArray("roles"))
            if (contains(point.get("operate"), lng(role)))
                return true;
        return false;
    }

    static void checkOpen(JsonObject t) {
        if (lng(t, "completed") == 1)
            throw new ApiError(422, "Task already successfully completed");
        if (lng(t, "cancelled") == 1)
            throw new ApiError(422, "Task already cancelled");
    }

    static void log(JsonObject point, JsonObject member, String content) {
        point.getAsJsonArray("tracking").add(obj("content", content, "time", now(), "user_name", member.get("name")));
    }

    /** Closes a point: passed, with the hours spent since it became current. */
    static void pass(JsonObject p) {
        p.addProperty("passed", 1);
        Long created = lng(p, "create");
        p.addProperty("spending", created == null ? 0 : (now() - created) / 3600);
    }

    static Object taskList(Req r) {
        Store s = r.store;
        JsonObject u = user(r), m = s.memberOf(u);
        Integer status = r.qInt("status");
        String schoolName = r.q("school_name");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : s.tasks) {
            if (!seesTask(u, m, t)) continue;
            boolean done = lng(t, "completed") == 1, cancelled = lng(t, "cancelled") == 1;
            if (status != null && ((status == 1 && (done || cancelled)) || (status == 2 && !done) || (status == 3 && !cancelled)))
                continue;
            JsonObject name = s.school(str(t, "school")).getAsJsonObject("name");
            if (schoolName != null && !like(str(name, "en_US"), schoolName) && !like(str(name, "zh_CN"), schoolName))
                continue;
            list.add(t);
        }
        list.sort(Comparator.comparing((JsonObject t) -> lng(t, "update_time")).thenComparing(Store::id).reversed());
        List<JsonObject> lites = new ArrayList<>();
        for (JsonObject t : list)
            lites.add(s.applyLite(t, expands(r, "student_name")));
        return page(r, lites, 20);
    }

    static Object taskCreate(Req r) {
        Store s = r.store;
        JsonObject m = member(r, NO_TASK), b = r.body();
        JsonObject st = found(byId(s.students, lng(b, "apply_student_id")), "Student");
        if (!lng(st, "org_id").equals(lng(m, "org_id")))
            throw new ApiError(403, NO_TASK);
        JsonObject school = found(s.school(String.valueOf(bodyStr(r, "school"))), "School");
        String year = bodyStr(r, "apply_year"), semester = bodyStr(r, "apply_semester"), grade = bodyStr(r, "apply_grade");
        if (empty(year) || empty(semester) || empty(grade))
            throw new ApiError(422, "apply_year, apply_semester and apply_grade cannot be blank.");
        for (JsonObject t : s.tasks)
            if (id(st) == lng(t, "student") && str(t, "school").equals(str(school, "uid")) && year.equals(str(t, "apply_year"))
                    && semester.equals(str(t, "apply_semester")) && lng(t, "cancelled") == 0)
                throw new ApiError(422, "Application was already existed");
        JsonArray points = new JsonArray();
        for (JsonElement e : s.template) {
            JsonObject p = e.getAsJsonObject();
            boolean first = points.size() == 0;
            points.add(obj("name", p.get("name"), "desc", p.get("desc"), "order", p.get("order"), "current", first ? 1 : 0,
                    "operate", p.get("operate"), "create", first ? now() : null, "tracking", new JsonArray(),
                    "warning", 0, "warned", 0, "reference", p.get("reference"), "spending", 0, "passed", 0));
        }
        log(points.get(0).getAsJsonObject(), m, str(m, "name") + "创建了申请");
        long followId = 1;
        for (JsonObject t : s.tasks)
            for (JsonElement f : t.getAsJsonArray("related_user"))
                followId = Math.max(followId, lng(f.getAsJsonObject(), "id") + 1);
        JsonObject creator = byId(s.users, lng(m, "user"));
        JsonArray related = new JsonArray();
        related.add(obj("id", followId, "uid", creator == null ? null : creator.get("uid"), "member", m.get("id"),
                "name", m.get("name"), "role", null, "tel", m.get("tel"), "email", m.get("email")));
        JsonObject t = obj("id", Store.nextId(s.tasks), "org_id", m.get("org_id"), "student", st.get("id"),
                "school", school.get("uid"), "apply_year", year, "apply_semester", semester, "apply_grade", grade,
                "points", points, "update_time", now(), "completed", 0, "cancelled", 0, "cancel", null,
                "materials", new JsonArray(), "related_user", related);
        s.tasks.add(t);
        st.addProperty("update_time", now());
        return s.applyLite(t, true);
    }

    static Object taskPush(Req r) {
        JsonObject m = member(r, NO_TASK), t = task(r, m);
        checkOpen(t);
        Long next = lng(r.body(), "next");
        if (next == null)
            throw new ApiError(422, "Next status cannot be blank.");
        JsonObject cur = Store.currentPoint(t), target = null;
        if (cur != null && next <= lng(cur, "order"))
            throw new ApiError(422, "Next status already had pushed");
        if (!operable(m, cur))
            throw new ApiError(403, NO_TASK);
        for (JsonElement e : t.getAsJsonArray("points"))
            if (next.equals(lng(e.getAsJsonObject(), "order")))
                target = e.getAsJsonObject();
        if (target == null)
            throw new ApiError(422, "Next status was not existed");
        for (JsonElement e : t.getAsJsonArray("points")) {
            JsonObject p = e.getAsJsonObject();
            if (lng(p, "order") < next && lng(p, "passed") != 1)
                pass(p);
            p.addProperty("current", p == target ? 1 : 0);
        }
        target.addProperty("create", now());
        log(target, m, str(m, "name") + "将申请推进到「" + str(target, "name") + "」");
        t.addProperty("update_time", now());
        return t.get("points");
    }

    static Object taskComplete(Req r) {
        JsonObject m = member(r, NO_TASK), t = task(r, m);
        checkOpen(t);
        JsonObject cur = Store.currentPoint(t);
        if (!operable(m, cur))
            throw new ApiError(403, NO_TASK);
        JsonArray points = t.getAsJsonArray("points");
        if (cur != points.get(points.size() - 1).getAsJsonObject())
            throw new ApiError(422, "Task has not reached its last status");
        pass(cur);
        log(cur, m, str(m, "name") + "完成了申请");
        t.addProperty("completed", 1);
        t.addProperty("update_time", now());
        return r.store.apply(t, true);
    }

    static Object taskCancel(Req r) {
        JsonObject m = member(r, NO_TASK), t = task(r, m);
        checkOpen(t);
        JsonObject cur = Store.currentPoint(t);
        if (!operable(m, cur))
            throw new ApiError(403, NO_TASK);
        JsonObject reason = r.body().has("reason") && r.body().get("reason").isJsonObject()
                ? r.body().getAsJsonObject("reason") : new JsonObject();
        String desc = bodyStr(r, "desc"), name = str(reason, "name");
        t.add("cancel", obj("reason", obj("name", name, "code", lng(reason, "code")), "desc", desc));
        if (cur != null)
            log(cur, m, str(m, "name") + "终止了申请：" + (name == null ? "" : name) + (empty(desc) ? "" : "（" + desc + "）"));
        t.addProperty("cancelled", 1);
        t.addProperty("update_time", now());
        return r.store.apply(t, true);
    }

    static Object taskTrack(Req r) {
        JsonObject m = member(r, NO_TASK), t = task(r, m);
        String content = bodyStr(r, "content");
        if (empty(content))
            throw new ApiError(422, "Content cannot be blank.");
        JsonObject cur = found(Store.currentPoint(t), "Current status");
        log(cur, m, content);
        t.addProperty("update_time", now());
        return t.get("points");
    }

    /** Replaces the whole follower list with the one sent. */
    static Object taskRelated(Req r) {
        Store s = r.store;
        JsonObject m = member(r, NO_TASK), t = task(r, m);
        JsonElement sent = r.body().get("related_user");
        JsonArray old = t.getAsJsonArray("related_user"), next = new JsonArray();
        long nextId = 1;
        for (JsonObject o : s.tasks)
            for (JsonElement f : o.getAsJsonArray("related_user"))
                nextId = Math.max(nextId, lng(f.getAsJsonObject(), "id") + 1);
        if (sent != null && sent.isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray()) {
                JsonObject f = e.getAsJsonObject(), entry;
                Long memberId = lng(f, "member");
                if (memberId != null && memberId > 0) {
                    JsonObject om = byId(s.members, memberId);
                    if (om == null || !lng(om, "org_id").equals(lng(m, "org_id")))
                        throw new ApiError(422, "Organization member was not existed");
                    JsonObject ou = byId(s.users, lng(om, "user"));
                    entry = obj("id", null, "uid", ou == null ? null : ou.get("uid"), "member", memberId, "name", om.get("name"),
                            "role", null, "tel", om.get("tel"), "email", om.get("email"));
                } else {
                    String name = str(f, "name"), tel = str(f, "tel"), email = str(f, "email");
                    if (empty(name))
                        throw new ApiError(422, "Name cannot be blank.");
                    for (JsonObject om : s.members)
                        if (lng(om, "org_id").equals(lng(m, "org_id")) && ((!empty(tel) && tel.equals(str(om, "tel")))
                                || (!empty(email) && email.equalsIgnoreCase(str(om, "email")))))
                            throw new ApiError(422, "Organization member is not allowed to added as outer member");
                    entry = obj("id", null, "uid", null, "member", null, "name", name, "role", lng(f, "role"),
                            "tel", tel, "email", email);
                }
                // An entry that was already there keeps its id.
                for (JsonElement o : old) {
                    JsonObject of = o.getAsJsonObject();
                    if (entry.get("member").equals(of.get("member")) && (lng(entry, "member") != null
                            || (String.valueOf(str(entry, "name")).equals(str(of, "name"))
                            && String.valueOf(lng(entry, "role")).equals(String.valueOf(lng(of, "role"))))))
                        entry.add("id", of.get("id"));
                }
                if (StubServer.isNull(entry.get("id")))
                    entry.addProperty("id", nextId++);
                next.add(entry);
            }
        }
        t.add("related_user", next);
        t.addProperty("update_time", now());
        return StubServer.SUCCESS;
    }

    static Object taskMaterials(Req r) {
        JsonObject t = viewTask(r);
        return filter(r.store.materials, mat -> contains(t.get("materials"), id(mat)));
    }

    static Object memberQuery(Req r) {
        JsonObject m = member(r, NO_TASK);
        JsonArray a = new JsonArray();
        for (JsonObject o : r.store.members)
            if (lng(o, "org_id").equals(lng(m, "org_id")))
                a.add(r.store.memberView(o));
        return a;
    }

    // --------------------------------------------------------------------------------- students

    static JsonObject orgStudent(Req r, JsonObject member) {
        JsonObject st = found(byId(r.store.students, r.argId(0)), "Student");
        if (!lng(st, "org_id").equals(lng(member, "org_id")))
            throw new ApiError(403, "You have no privilege to access student");
        return st;
    }

    static Object studentList(Req r) {
        JsonObject m = member(r, NO_TASK);
        String name = r.q("name");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject st : r.store.students)
            if (lng(st, "org_id").equals(lng(m, "org_id")) && (name == null || like(str(st, "chinese_name"), name)
                    || like(str(st, "first_name") + " " + str(st, "last_name"), name)
                    || like(str(st, "last_name") + " " + str(st, "first_name"), name)))
                list.add(st);
        list.sort(Comparator.comparing((JsonObject st) -> lng(st, "update_time")).thenComparing(Store::id).reversed());
        List<JsonObject> lites = new ArrayList<>();
        for (JsonObject st : list)
            lites.add(r.store.studentLite(st));
        return page(r, lites, 20);
    }

    /** Creates (st == null) or updates a student from the fields sent; numbers may come as strings. */
    static Object saveStudent(Req r, JsonObject st) {
        Store s = r.store;
        JsonObject m = member(r, NO_TASK), b = r.body();
        if (st == null) {
            if (empty(bodyStr(r, "chinese_name")))
                throw new ApiError(422, "Chinese name cannot be blank.");
            st = obj("id", Store.nextId(s.students), "org_id", m.get("org_id"), "chinese_name", null, "first_name", null,
                    "last_name", null, "email", "", "phone", "", "wechat", "", "skype", "", "dob", null, "gender", null,
                    "current_school", "", "current_grade", "", "language_score", "", "transfer_student", 0, "remark", null,
                    "passport", "", "state_province", null, "city", null, "create_member", m.get("id"), "update_time", now());
            s.students.add(st);
        } else if (b.has("chinese_name") && empty(bodyStr(r, "chinese_name"))) {
            throw new ApiError(422, "Chinese name cannot be blank.");
        }
        for (String k : new String[]{"chinese_name", "first_name", "last_name", "email", "phone", "wechat", "skype", "dob",
                "current_school", "current_grade", "language_score", "remark", "passport"})
            if (b.has(k))
                st.add(k, Store.json(bodyStr(r, k)));
        for (String k : new String[]{"gender", "transfer_student", "create_member"})
            if (lng(b, k) != null)
                st.addProperty(k, lng(b, k));
        for (String k : new String[]{"state_province", "city"})
            if (b.has(k) && b.get(k).isJsonObject()) {
                // An unknown place (the app may send "null") leaves the stored one as it was.
                Long place = lng(b.getAsJsonObject(k), "id");
                if (byId(k.equals("city") ? s.cities : s.states, place) != null)
                    st.addProperty(k, place);
            }
        st.addProperty("update_time", now());
        return s.studentLite(st);
    }

    // --------------------------------------------------------------------------------- timeline

    /** Followers see a student's timeline, as do members of its organisation (served ones unless admin). */
    static boolean sees(Store s, JsonObject u, JsonObject m, JsonObject ts) {
        if (ts == null) return false;
        if (contains(ts.get("followers"), id(u))) return true;
        return m != null && lng(ts, "org_id").equals(lng(m, "org_id"))
                && (Store.isAdmin(m) || contains(ts.get("members"), id(m)));
    }

    /** The timeline student; manage means an M3 member of its organisation (post, delete, list). */
    static JsonObject tstudent(Req r, Long id, boolean manage) {
        Store s = r.store;
        JsonObject u = user(r), m = s.memberOf(u);
        JsonObject ts = found(byId(s.tstudents, id), "Student");
        boolean orgM3 = m != null && lng(ts, "org_id").equals(lng(m, "org_id")) && Store.hasPrivilege(m, "M3");
        if (manage ? !orgM3 : !(orgM3 || sees(s, u, m, ts)))
            throw new ApiError(403, NO_TIMELINE);
        return ts;
    }

    static Object timelineFollow(Req r) {
        JsonObject u = user(r);
        JsonArray a = new JsonArray();
        for (JsonObject ts : r.store.tstudents)
            if (contains(ts.get("followers"), id(u)))
                a.add(r.store.follow(ts));
        return a;
    }

    static Object timelineStudents(Req r) {
        JsonObject m = member(r, NO_TIMELINE);
        if (!Store.hasPrivilege(m, "M3"))
            throw new ApiError(403, NO_TIMELINE);
        boolean only = "1".equals(r.q("only"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ts : r.store.tstudents)
            if (lng(ts, "org_id").equals(lng(m, "org_id")) && (!only || contains(ts.get("members"), id(m))))
                list.add(ts);
        list.sort(Comparator.comparing((JsonObject ts) -> lng(ts, "lastUpdate")).reversed());
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject ts : list)
            views.add(r.store.tstudent(ts));
        return page(r, views, views.size());
    }

    static Object timelinePage(Req r, boolean manage) {
        JsonObject ts = tstudent(r, r.argId(0), manage);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : r.store.timelines)
            if (id(ts) == lng(t, "student"))
                list.add(t);
        list.sort(Comparator.comparing((JsonObject t) -> lng(t, "occur_date")).thenComparing(Store::id).reversed());
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject t : list)
            views.add(r.store.timeline(t));
        return page(r, views, 10);
    }

    static Object praise(Req r) {
        JsonObject t = found(byId(r.store.timelines, r.argId(0)), "Timeline");
        tstudent(r, lng(t, "student"), false);
        long me = id(user(r));
        JsonArray likes = StubServer.isNull(t.get("likes_user")) ? new JsonArray() : t.getAsJsonArray("likes_user");
        JsonArray next = new JsonArray();
        for (JsonElement e : likes)
            if (me != lng(e)) next.add(e);
        if (next.size() == likes.size())
            next.add(me);
        t.add("likes_user", next);
        return next;
    }

    static Object timelineDelete(Req r) {
        JsonObject t = found(byId(r.store.timelines, r.argId(0)), "Timeline");
        tstudent(r, lng(t, "student"), true);
        r.store.timelines.remove(t);
        return obj("result", true);
    }

    /** A new post under this student; copy=1 marks a forward of another post. */
    static Object timelinePost(Req r) {
        Store s = r.store;
        JsonObject ts = tstudent(r, r.argId(0), true), b = r.body();
        JsonObject content = b.has("content") && b.get("content").isJsonObject() ? b.getAsJsonObject("content") : new JsonObject();
        JsonArray imgs = new JsonArray();
        if (content.has("imgs") && content.get("imgs").isJsonArray())
            for (JsonElement e : content.getAsJsonArray("imgs"))
                if (!StubServer.isNull(e)) imgs.add(e);
        String text = str(content, "text");
        if (empty(text) && imgs.size() == 0)
            throw new ApiError(422, "Content cannot be blank.");
        long now = now();
        JsonObject t = obj("id", Store.nextId(s.timelines), "student", ts.get("id"), "type", 0,
                "content", obj("text", text == null ? "" : text, "imgs", imgs), "occur_date", parseDate(b.get("occur_date"), now),
                "occur_addr", bodyStr(r, "occur_addr"), "create_time", now, "ext_attr", null, "likes_user", new JsonArray(),
                "copy", "1".equals(r.q("copy")) ? 1 : 0);
        s.timelines.add(t);
        ts.addProperty("lastUpdate", now);
        return s.timeline(t);
    }

    /**
     * Unix seconds from a number (seconds or milliseconds) or a date text such as "2017-3-5",
     * "2017-03-05 14:30" or "2017年3月5日"; the fallback when there is none.
     */
    static long parseDate(JsonElement e, long fallback) {
        Long n = lng(e);
        String text = StubServer.isNull(e) ? "" : e.getAsString();
        if (n != null && text.matches("\\s*\\d{9,}\\s*"))
            return n > 100000000000L ? n / 1000 : n;
        List<Integer> parts = new ArrayList<>();
        Matcher d = Pattern.compile("\\d+").matcher(text);
        while (d.find() && parts.size() < 6)
            parts.add(Integer.parseInt(d.group()));
        if (parts.size() < 3 || parts.get(0) < 1900)
            return fallback;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(parts.get(0), parts.get(1) - 1, parts.get(2), parts.size() > 3 ? parts.get(3) : 0,
                parts.size() > 4 ? parts.get(4) : 0, parts.size() > 5 ? parts.get(5) : 0);
        return c.getTimeInMillis() / 1000;
    }

    static Object report(Req r) {
        JsonObject rep = found(byId(r.store.reports, r.argId(0)), "Report");
        tstudent(r, lng(rep, "student"), false);
        return Store.without(rep, "student");
    }
}
