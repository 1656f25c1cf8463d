// Stand-in for the app's absent backend: an in-memory HTTP server seeded from stubs/server/seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    private static final String SEED_PATH = "stubs/server/seed.json";
    private static final String HEX = "0123456789abcdef";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Pattern JD_LINK = Pattern.compile(
        "https?://(?:item\\.jd\\.com/(\\d+)\\.html|item\\.m\\.jd\\.com/product/(\\d+)\\.html"
            + "|(u\\.jd\\.com/[A-Za-z0-9]+|3\\.cn/[A-Za-z0-9\\-]+))");
    private static final Set<String> BEARER_ROUTES = Set.of("POST /api/auth/validate-session", "GET /api/users/me",
        "GET /api/v1/invite/summary", "GET /api/v1/invite/list", "GET /api/v1/invite/contribution_timeline",
        "POST /api/v1/invite/bind", "POST /api/v1/rebate/parse", "GET /api/v1/rebate/orders",
        "GET /api/v1/rebate/wallet", "GET /api/v1/rebate/settlement_timeline", "GET /api/admin/users",
        "POST /api/admin/impersonate");

    static final class User {
        String id, nickname, avatarUrl, inviteCode, inviterId;
        long boundAt, withdrawn;
    }

    record Order(String id, String userId, String itemName, String itemImage, long amount, long rebate, int status,
                 long orderTime, long settleTime) { }

    record Contribution(String inviteeId, long amountFen, String status, long createdAt) { }

    record Item(String id, String name, String image, long price, double rate, String shortKey) { }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> wechatCodes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Contribution> contributions = new ArrayList<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, String> shortLinks = new HashMap<>();
    private final Set<String> superAdmins = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final ZoneId zone = ZoneId.systemDefault();
    private String latestVersion, minVersion, releaseNotes, downloadPath;
    private byte[] apk;
    private final HttpServer server;

    private StubServer(String seed, int port) throws IOException {
        try {
            load(new JSONObject(seed));
        } catch (Exception e) {
            throw new IOException("bad seed " + SEED_PATH + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        String text = Files.readString(Path.of(SEED_PATH), StandardCharsets.UTF_8);
        return new StubServer(text, port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        StubServer s = start(port);
        System.out.println(s.baseUrl());
    }

    // ---- seed ----

    private void load(JSONObject seed) throws Exception {
        long now = nowSec();
        JSONArray admins = seed.getJSONArray("super_admin_user_ids");
        for (int i = 0; i < admins.length(); i++) superAdmins.add(admins.getString(i));
        JSONObject v = seed.getJSONObject("version");
        latestVersion = v.getString("latest_version");
        minVersion = v.getString("min_supported_version");
        releaseNotes = v.getString("release_notes");
        downloadPath = v.getString("download_path");
        // The download route serves this generated filler of the seeded length under the APK
        // content type, where a real backend would serve a built app package.
        apk = new byte[v.getInt("apk_size_bytes")];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + 7);
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.id = o.getString("user_id");
            u.nickname = o.getString("nickname");
            u.avatarUrl = o.optString("avatar_url", "");
            u.inviteCode = o.getString("invite_code");
            u.inviterId = o.has("inviter_user_id") ? o.getString("inviter_user_id") : null;
            u.boundAt = u.inviterId == null ? 0 : ago(now, o.getDouble("bound_days_ago"));
            u.withdrawn = o.optLong("total_withdrawn");
            users.put(u.id, u);
            JSONArray codes = o.getJSONArray("wechat_codes");
            for (int j = 0; j < codes.length(); j++) wechatCodes.put(codes.getString(j), u.id);
        }
        JSONArray its = seed.getJSONArray("items");
        for (int i = 0; i < its.length(); i++) {
            JSONObject o = its.getJSONObject(i);
            Item it = new Item(o.getString("item_id"), o.getString("item_name"), o.getString("item_image"),
                o.getLong("price"), o.getDouble("rebate_rate"), o.getString("short_key"));
            items.put(it.id(), it);
            shortLinks.put("u.jd.com/" + it.shortKey(), it.id());
        }
        JSONObject links = seed.getJSONObject("short_links");
        for (String k : links.keySet()) shortLinks.put(k, links.getString(k));
        JSONArray os = seed.getJSONArray("orders");
        for (int i = 0; i < os.length(); i++) {
            JSONObject o = os.getJSONObject(i);
            orders.add(new Order(o.getString("order_id"), o.getString("user_id"), o.getString("item_name"),
                o.getString("item_image"), o.getLong("order_amount"), o.getLong("user_rebate"), o.getInt("status"),
                ago(now, o.getDouble("order_days_ago")),
                o.has("settle_days_ago") ? ago(now, o.getDouble("settle_days_ago")) : 0));
        }
        JSONArray cs = seed.getJSONArray("contributions");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject o = cs.getJSONObject(i);
            contributions.add(new Contribution(o.getString("invitee_user_id"), o.getLong("amount_fen"),
                o.getString("status"), ago(now, o.getDouble("days_ago"))));
        }
        JSONArray series = seed.getJSONArray("contribution_series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject o = series.getJSONObject(i);
            long start = ago(now, o.getDouble("start_days_ago"));
            long step = Math.round(o.getDouble("step_hours") * 3600);
            for (int n = 0; n < o.getInt("count"); n++) {
                contributions.add(new Contribution(o.getString("invitee_user_id"), o.getLong("amount_fen"),
                    o.getString("status"), start - n * step));
            }
        }
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    private static long ago(long now, double days) {
        return now - Math.round(days * 86400);
    }

    // ---- http ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String route = ex.getRequestMethod() + " " + path;
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONObject body = "POST".equals(ex.getRequestMethod()) ? body(ex) : new JSONObject();
            User u = sessionUser(ex);
            if (BEARER_ROUTES.contains(route) && u == null) {
                String m = "登录已失效，请重新登录";
                json(ex, 401, new JSONObject().put("message", m).put("msg", m).put("code", 401));
                return;
            }
            switch (route) {
                case "POST /api/auth/wechat-login" -> wechatLogin(ex, body);
                case "POST /api/auth/validate-session" -> json(ex, 200, new JSONObject().put("valid", true).put("user_id", u.id));
                case "GET /api/users/me" -> json(ex, 200, userJson(u).put("inviter_user_id", u.inviterId == null ? "" : u.inviterId));
                case "GET /api/v1/invite/validate" -> validateCode(ex, q);
                case "GET /api/v1/invite/summary" -> inviteSummary(ex, u);
                case "GET /api/v1/invite/list" -> inviteList(ex, u, q);
                case "GET /api/v1/invite/contribution_timeline" -> contributionTimeline(ex, u, q);
                case "POST /api/v1/invite/bind" -> bind(ex, u, body);
                case "POST /api/v1/rebate/parse" -> parseRebate(ex, body);
                case "GET /api/v1/rebate/orders" -> listOrders(ex, u, q);
                case "GET /api/v1/rebate/wallet" -> wallet(ex, u);
                case "GET /api/v1/rebate/settlement_timeline" -> settlementTimeline(ex, u);
                case "GET /api/admin/users" -> adminUsers(ex, u, q);
                case "POST /api/admin/impersonate" -> impersonate(ex, u, body);
                case "POST /api/version/check" -> versionCheck(ex, body);
                case "GET /user-agreement.html" -> html(ex, "用户协议",
                    "欢迎使用本应用。使用本应用即表示您同意遵守本协议，并对通过您的账号进行的操作负责。");
                case "GET /privacy-policy.html" -> html(ex, "隐私政策",
                    "我们仅收集提供服务所必需的信息（微信昵称、头像及订单信息），不会向第三方出售您的个人信息。");
                default -> {
                    if (route.equals("GET " + downloadPath)) {
                        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                        ex.sendResponseHeaders(200, apk.length);
                        try (OutputStream out = ex.getResponseBody()) {
                            out.write(apk);
                        }
                    } else {
                        json(ex, 404, new JSONObject().put("message", "接口不存在").put("msg", "接口不存在").put("code", 404));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8", "{\"message\":\"服务器内部错误\",\"msg\":\"服务器内部错误\"}");
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    // ---- auth ----

    private void wechatLogin(HttpExchange ex, JSONObject body) throws Exception {
        String code = body.optString("code").trim();
        if (code.isEmpty()) {
            json(ex, 400, new JSONObject().put("message", "缺少微信授权码"));
            return;
        }
        // In WeChat's login flow, the backend exchanges the code with WeChat for the user's
        // identity. Here the code is only a key in the seeded wechatCodes map. A known code
        // returns its seeded user. Any other nonempty code creates a new user with a random id, a
        // random nickname suffix and an unused invite code, and is then remembered for later
        // logins.
        String uid = wechatCodes.get(code);
        User u;
        if (uid == null) {
            u = new User();
            u.id = randomHex(24);
            u.nickname = "微信用户" + randomHex(4).toUpperCase();
            u.avatarUrl = "";
            u.inviteCode = newInviteCode();
            users.put(u.id, u);
            wechatCodes.put(code, u.id);
        } else {
            u = users.get(uid);
        }
        JSONObject res = newSession(u);
        String invite = body.optString("invite_code").trim();
        if (invite.isEmpty()) {
            res.put("invite_bind_status", "not_attempted");
        } else {
            String[] r = tryBind(u, invite);
            res.put("invite_bind_status", r[0]).put("invite_bind_message", r[1]);
        }
        json(ex, 200, res);
    }

    /** Returns {status, message}; binds when the code is valid and the user has no inviter yet. */
    private String[] tryBind(User u, String code) {
        if (u.inviterId != null) return new String[] {"skipped_already_bound", "已绑定过邀请人，本次邀请码未生效"};
        User inviter = byInviteCode(code);
        if (inviter == null) return new String[] {"failed_invalid_code", "邀请码无效，请检查后重试"};
        if (inviter == u) return new String[] {"failed_invalid_code", "不能填写自己的邀请码"};
        u.inviterId = inviter.id;
        u.boundAt = nowSec();
        return new String[] {"bound", "已绑定邀请人 " + mask(inviter.nickname)};
    }

    private JSONObject newSession(User u) throws Exception {
        String sid = randomHex(32);
        sessions.put(sid, u.id);
        return userJson(u).put("session_id", sid);
    }

    private User sessionUser(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) return null;
        String uid = sessions.get(h.substring(7).trim());
        return uid == null ? null : users.get(uid);
    }

    private JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("user_id", u.id).put("nickname", u.nickname).put("avatar_url", u.avatarUrl);
    }

    // ---- invite ----

    private void validateCode(HttpExchange ex, Map<String, String> q) throws Exception {
        User inviter = byInviteCode(q.getOrDefault("code", ""));
        JSONObject data = new JSONObject().put("valid", inviter != null)
            .put("inviter_nickname", inviter == null ? "" : mask(inviter.nickname));
        ok(ex, data);
    }

    private void bind(HttpExchange ex, User u, JSONObject body) throws Exception {
        String code = body.optString("invite_code").trim();
        if (code.isEmpty()) {
            fail(ex, 1001, "请输入邀请码");
            return;
        }
        if (byInviteCode(code) == null) {
            fail(ex, 1002, "邀请码不存在，请检查后重试");
            return;
        }
        String[] r = tryBind(u, code);
        JSONObject data = new JSONObject().put("invite_bind_status", r[0]).put("invite_bind_message", r[1]);
        if (u.inviterId != null) data.put("inviter_user_id", u.inviterId);
        ok(ex, data);
    }

    private void inviteSummary(HttpExchange ex, User u) throws Exception {
        List<User> invitees = invitees(u);
        YearMonth month = YearMonth.now(zone);
        long total = 0, monthTotal = 0;
        for (Contribution c : contributionsOf(invitees)) {
            total += c.amountFen;
            if (YearMonth.from(Instant.ofEpochSecond(c.createdAt).atZone(zone)).equals(month)) monthTotal += c.amountFen;
        }
        ok(ex, new JSONObject()
            .put("invite_code", u.inviteCode)
            .put("download_url", baseUrl() + downloadPath)
            .put("total_invite_reward_fen", total)
            .put("invite_count", invitees.size())
            .put("month_est_invite_reward_fen", monthTotal));
    }

    private void inviteList(HttpExchange ex, User u, Map<String, String> q) throws Exception {
        // row: {bound_at, contributed_fen, last_contribution_at, contribution count}
        Map<User, long[]> rows = new LinkedHashMap<>();
        for (User i : invitees(u)) {
            long[] r = {i.boundAt, 0, 0, 0};
            for (Contribution c : contributions) {
                if (!c.inviteeId.equals(i.id)) continue;
                r[1] += c.amountFen;
                r[2] = Math.max(r[2], c.createdAt);
                r[3]++;
            }
            rows.put(i, r);
        }
        int key = switch (q.getOrDefault("sort", "bound_at_desc")) {
            case "contributed_desc" -> 1;
            case "last_contribution_at_desc" -> 2;
            default -> 0;
        };
        List<User> sorted = new ArrayList<>(rows.keySet());
        sorted.sort(Comparator.comparingLong((User i) -> rows.get(i)[key]).reversed().thenComparing(i -> i.id));
        ok(ex, page(sorted, q, i -> new JSONObject().put("invitee_user_id", i.id).put("nickname", i.nickname)
            .put("avatar_url", i.avatarUrl).put("bound_at", i.boundAt).put("contributed_fen", rows.get(i)[1])
            .put("has_contribution", rows.get(i)[3] > 0).put("last_contribution_at", rows.get(i)[2])));
    }

    private void contributionTimeline(HttpExchange ex, User u, Map<String, String> q) throws Exception {
        List<User> invitees = invitees(u);
        String only = q.getOrDefault("invitee_user_id", "");
        User one = null;
        if (!only.isEmpty()) {
            for (User i : invitees) if (i.id.equals(only)) one = i;
            if (one == null) {
                fail(ex, 1003, "该用户不是你邀请的好友");
                return;
            }
            invitees = List.of(one);
        }
        List<Contribution> list = contributionsOf(invitees);
        list.sort(Comparator.comparingLong((Contribution c) -> c.createdAt).reversed());
        long sum = 0;
        for (Contribution c : list) sum += c.amountFen;
        JSONObject data = page(list, q, c -> new JSONObject().put("amount_fen", c.amountFen)
            .put("status", c.status).put("created_at", c.createdAt)
            .put("invitee_nickname_masked", mask(users.get(c.inviteeId).nickname)));
        if (one != null) {
            data.put("invitee", new JSONObject().put("nickname", one.nickname).put("bound_at", one.boundAt)
                .put("contributed_fen", sum));
        } else {
            data.put("total_contributed_fen", sum);
        }
        ok(ex, data);
    }

    private List<User> invitees(User u) {
        List<User> out = new ArrayList<>();
        for (User i : users.values()) if (u.id.equals(i.inviterId)) out.add(i);
        return out;
    }

    private List<Contribution> contributionsOf(List<User> invitees) {
        Set<String> ids = new HashSet<>();
        for (User i : invitees) ids.add(i.id);
        List<Contribution> out = new ArrayList<>();
        for (Contribution c : contributions) if (ids.contains(c.inviteeId)) out.add(c);
        return out;
    }

    private User byInviteCode(String code) {
        for (User u : users.values()) if (u.inviteCode.equalsIgnoreCase(code.trim())) return u;
        return null;
    }

    private String newInviteCode() {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            if (byInviteCode(sb.toString()) == null) return sb.toString();
        }
    }

    // ---- rebate ----

    private void parseRebate(HttpExchange ex, JSONObject body) throws Exception {
        Matcher m = JD_LINK.matcher(body.optString("content"));
        if (!m.find()) {
            fail(ex, 2001, "未识别到京东商品链接");
            return;
        }
        String itemId = m.group(1) != null ? m.group(1) : m.group(2);
        if (m.group(3) != null) {
            itemId = shortLinks.get(m.group(3));
            if (itemId == null) {
                fail(ex, 2002, "短链接无法解析，请复制商品详情页链接");
                return;
            }
        }
        Item it = items.get(itemId);
        if (it == null) {
            fail(ex, 2003, "该商品暂无返利");
            return;
        }
        ok(ex, new JSONObject().put("platform", "JD").put("item_id", it.id).put("item_name", it.name)
            .put("item_image", it.image).put("price", it.price).put("est_rebate", Math.round(it.price * it.rate))
            .put("short_url", "https://u.jd.com/" + it.shortKey));
    }

    private void listOrders(HttpExchange ex, User u, Map<String, String> q) throws Exception {
        Integer status = null;
        try {
            if (q.containsKey("status")) status = Integer.parseInt(q.get("status"));
        } catch (NumberFormatException ignored) {
        }
        List<Order> list = new ArrayList<>();
        for (Order o : orders) if (o.userId.equals(u.id) && (status == null || o.status == status)) list.add(o);
        list.sort(Comparator.comparingLong((Order o) -> o.orderTime).reversed());
        ok(ex, page(list, q, o -> new JSONObject().put("order_id", o.id).put("platform", "JD")
            .put("item_name", o.itemName).put("item_image", o.itemImage).put("order_amount", o.amount)
            .put("user_rebate", o.rebate).put("status", o.status).put("order_time", o.orderTime)
            .put("est_settle_time", o.settleTime)));
    }

    private void wallet(HttpExchange ex, User u) throws Exception {
        long settled = 0, pending = 0;
        for (Order o : orders) {
            if (!o.userId.equals(u.id)) continue;
            if (o.status == 2) settled += o.rebate;
            if (o.status == 1) pending += o.rebate;
        }
        ok(ex, new JSONObject().put("balance", settled - u.withdrawn).put("pending_balance", pending)
            .put("total_withdrawn", u.withdrawn));
    }

    private void settlementTimeline(HttpExchange ex, User u) throws Exception {
        TreeMap<Long, long[]> days = new TreeMap<>(Comparator.reverseOrder());
        for (Order o : orders) {
            if (!o.userId.equals(u.id) || o.status != 2) continue;
            long day = Instant.ofEpochSecond(o.settleTime).atZone(zone).toLocalDate().atStartOfDay(zone).toEpochSecond();
            long[] acc = days.computeIfAbsent(day, d -> new long[2]);
            acc[0] += o.rebate;
            acc[1]++;
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, long[]> e : days.entrySet()) {
            list.put(new JSONObject().put("date_sec", (long) e.getKey()).put("amount_fen", e.getValue()[0])
                .put("order_count", e.getValue()[1]));
        }
        ok(ex, new JSONObject().put("list", list));
    }

    // ---- admin ----

    private void adminUsers(HttpExchange ex, User u, Map<String, String> q) throws Exception {
        if (!superAdmins.contains(u.id)) {
            json(ex, 403, new JSONObject().put("message", "无管理员权限"));
            return;
        }
        JSONObject p = page(new ArrayList<>(users.values()), q, this::userJson);
        json(ex, 200, new JSONObject().put("users", p.get("list")).put("total", p.get("total"))
            .put("page", p.get("page")).put("size", p.get("size")));
    }

    private void impersonate(HttpExchange ex, User u, JSONObject body) throws Exception {
        if (!superAdmins.contains(u.id)) {
            json(ex, 403, new JSONObject().put("message", "无管理员权限"));
            return;
        }
        User target = users.get(body.optString("target_user_id"));
        if (target == null) {
            json(ex, 404, new JSONObject().put("message", "目标用户不存在"));
            return;
        }
        json(ex, 200, newSession(target));
    }

    // ---- version ----

    private void versionCheck(HttpExchange ex, JSONObject body) throws Exception {
        String current = body.optString("current_version");
        String type = compareVersions(current, minVersion) < 0 ? "required"
            : compareVersions(current, latestVersion) < 0 ? "suggested" : "none";
        json(ex, 200, new JSONObject().put("success", true).put("current_version", current)
            .put("latest_version", latestVersion).put("min_supported_version", minVersion)
            .put("update_type", type).put("download_url", baseUrl() + downloadPath)
            .put("release_notes", releaseNotes));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? versionPart(x[i]) : 0, r = i < y.length ? versionPart(y[i]) : 0;
            if (p != r) return Integer.compare(p, r);
        }
        return 0;
    }

    private static int versionPart(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- helpers ----

    interface Row<T> {
        JSONObject apply(T t) throws Exception;
    }

    private static <T> JSONObject page(List<T> all, Map<String, String> q, Row<T> row) throws Exception {
        int page = Math.max(1, intParam(q, "page", 1));
        int size = Math.min(100, Math.max(1, intParam(q, "size", 20)));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) list.put(row.apply(all.get(i)));
        return new JSONObject().put("total", all.size()).put("page", page).put("size", size).put("list", list);
    }

    private static int intParam(Map<String, String> q, String name, int def) {
        try {
            return q.containsKey(name) ? Integer.parseInt(q.get(name)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "爱丽丝" -> "爱*丝", "小红" -> "小*". */
    private static String mask(String name) {
        if (name.length() <= 1) return "*";
        if (name.length() == 2) return name.charAt(0) + "*";
        return name.charAt(0) + "*" + name.charAt(name.length() - 1);
    }

    private String randomHex(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(HEX.charAt(random.nextInt(16)));
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JSONObject body(HttpExchange ex) throws Exception {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void ok(HttpExchange ex, JSONObject data) throws Exception {
        json(ex, 200, new JSONObject().put("code", 0).put("msg", "ok").put("data", data));
    }

    private static void fail(HttpExchange ex, int code, String msg) throws Exception {
        json(ex, 200, new JSONObject().put("code", code).put("msg", msg));
    }

    private static void json(HttpExchange ex, int status, JSONObject o) throws Exception {
        send(ex, status, "application/json; charset=utf-8", o.toString());
    }

    private static void html(HttpExchange ex, String title, String text) throws Exception {
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
            + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
