// Stand-in for the theme park game server (plain JDK HttpServer, in-process on 127.0.0.1): member.php,
// game.php and photo.php answer {"msgs":[...]} in the message types ParkSession.parseResponse reads,
// and keep in memory what the game sends (players, parks rebuilt from transaction uploads, friends,
// board posts, gifts, recovery codes, reports, photos). A purchase is answered with purchase_result_*
// only when a test has called markPaid for it. get() starts it once and points themepark.server at it.
package com.ralvevo.themepark;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    /** One player's account and what the server knows of their park. */
    public static final class Player {
        public final int id;
        public final String sid;
        public final String pwd;
        public String name;
        public int level = 1;
        public long gold;
        public int cash;
        public long photoUid;
        public long facebookId;
        public String recoveryCode;
        /** The park last visited: player id * 100 + theme. */
        int lastVisit;
        public int goldGiftId, cashGiftId, giftGold, giftCash;
        /** theme -> "x,y" -> {obj_code, dir}. */
        public final Map<Integer, Map<String, int[]>> fields = new HashMap<>();
        public final Map<Integer, Integer> expandLevels = new HashMap<>();
        public final Set<Integer> friends = new LinkedHashSet<>();
        /** The newest post id of this player's own board that the player has been shown. */
        int boardSeen;
        /** The last transaction upload applied, as sent. */
        String lastUpload;
        /** help_received messages waiting for this player's next login. */
        final List<JSONObject> helpsPending = new ArrayList<>();

        Player(int id, String sid, String pwd, String name, int cash) {
            this.id = id;
            this.sid = sid;
            this.pwd = pwd;
            this.name = name;
            this.cash = cash;
        }

        public Map<String, int[]> field(int theme) {
            return fields.computeIfAbsent(theme, t -> new LinkedHashMap<>());
        }

        /** Puts an object into this player's park as a build upload would. */
        public Player place(int theme, int code, int x, int y, int dir) {
            field(theme).put(x + "," + y, new int[] {code, dir});
            return this;
        }
    }

    /** A guestbook post. */
    public static final class Post {
        public final int id, ownerId, writerId;
        public final String writerName, body;
        public final long timeCreated;

        Post(int id, int ownerId, Player writer, String body) {
            this.id = id;
            this.ownerId = ownerId;
            this.writerId = writer.id;
            this.writerName = writer.name;
            this.body = body;
            this.timeCreated = System.currentTimeMillis() / 1000L;
        }
    }

    static final int BOARD_PAGE = 10;
    private static GameServer instance;

    private final HttpServer http;
    public final String baseUrl;
    private final Map<Integer, Player> players = new LinkedHashMap<>();
    private final Map<String, Player> sessions = new HashMap<>();
    private final Map<String, int[]> paid = new HashMap<>();
    private final Map<Long, byte[]> photos = new HashMap<>();
    /** Every request as path?query (POST bodies after a space). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Texts of req=report posts (crash reports). */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** Every request object of every uploaded transaction, in order. */
    public final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<>());
    public final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
    private int nextId = 1;
    private String noticeUrl;
    private int noticeWidth, noticeRefresh;
    private volatile int failNext;
    private volatile String failMatch = "";
    private volatile boolean down;

    private GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/mobile/themepark/";
    }

    /** The running server (started on first use); themepark.server points the game at it. */
    public static synchronized GameServer get() throws IOException {
        if (instance == null) instance = new GameServer();
        System.setProperty("themepark.server", instance.baseUrl);
        return instance;
    }

    /** Forgets every player, post, payment and setting. */
    public synchronized void reset() {
        players.clear();
        sessions.clear();
        paid.clear();
        photos.clear();
        requests.clear();
        reports.clear();
        uploads.clear();
        posts.clear();
        noticeUrl = null;
        failNext = 0;
        failMatch = "";
        down = false;
    }

    // === calls for tests ===

    public synchronized Player addPlayer(String name, int level) {
        Player p = newPlayer(name);
        p.level = level;
        return p;
    }

    public synchronized Player player(int id) {
        return players.get(id);
    }

    public synchronized Player playerBySid(String sid) {
        for (Player p : players.values()) if (p.sid.equals(sid)) return p;
        return null;
    }

    public synchronized List<Player> players() {
        return new ArrayList<>(players.values());
    }

    /** Marks a purchase paid: the product id (T store, LG U+, or Google order productId), and what it gives. */
    public synchronized void markPaid(String productId, int gold, int cash) {
        paid.put(productId, new int[] {gold, cash});
    }

    /** A notice page sent at each login. */
    public synchronized void setNotice(String url, int pageWidth, int refreshMinutes) {
        noticeUrl = url;
        noticeWidth = pageWidth;
        noticeRefresh = refreshMinutes;
    }

    /** An administrator's gift, announced at the player's next login and taken with player_gift. */
    public synchronized void addAdminGift(Player p, int gold, int cash) {
        if (gold > 0) p.goldGiftId = nextId++;
        if (cash > 0) p.cashGiftId = nextId++;
        p.giftGold = gold;
        p.giftCash = cash;
    }

    /** A guestbook post that writer leaves on owner's board. */
    public synchronized Post addPost(Player owner, Player writer, String body) {
        Post post = new Post(nextId++, owner.id, writer, body);
        posts.add(post);
        return post;
    }

    /** The next n requests are answered error/db_connect_failed. */
    public void failNext(int n) {
        failNext("", n);
    }

    /** The next n requests whose path?query contains match are answered error/db_connect_failed. */
    public void failNext(String match, int n) {
        failMatch = match;
        failNext = n;
    }

    /** While down, connections are closed without an answer. */
    public void setDown(boolean down) {
        this.down = down;
    }

    public int requestCount(String part) {
        int n = 0;
        synchronized (requests) {
            for (String r : requests) if (r.contains(part)) n++;
        }
        return n;
    }

    // === HTTP ===

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String file = path.substring(path.lastIndexOf('/') + 1);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            boolean form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded");
            requests.add(file + (query != null ? "?" + query : "") + (form ? " " + new String(body, StandardCharsets.UTF_8) : ""));
            if (down) {
                ex.close();
                return;
            }
            Map<String, String> q = parse(query);
            if (form) q.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            if (file.equals("photo.php") && "download".equals(q.get("req"))) {
                byte[] png;
                synchronized (this) {
                    png = photos.get(parseLong(q.get("photo_uid")));
                }
                if (png == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "tm_image/png");
                    send(ex, png);
                }
                return;
            }
            JSONArray msgs = new JSONArray();
            if (failNext > 0 && (file + "?" + query).contains(failMatch)) {
                failNext--;
                msgs.put(msg("error", "desc", "db_connect_failed"));
            } else {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                synchronized (this) {
                    Player me = cookie == null ? null : sessions.get(cookie.replaceAll(".*PARKSESSID=([^;]*).*", "$1"));
                    if (file.equals("member.php") && "login".equals(q.get("req"))) {
                        me = login(q, msgs);
                        if (me != null) {
                            String token = Long.toHexString(Double.doubleToLongBits(Math.random()));
                            sessions.put(token, me);
                            ex.getResponseHeaders().add("Set-Cookie", "PARKSESSID=" + token + "; Path=/");
                        }
                    } else if (me == null) {
                        msgs.put(msg("error", "desc", "login_required"));
                    } else if (file.equals("member.php")) {
                        member(me, q, msgs);
                    } else if (file.equals("game.php")) {
                        game(me, q, msgs);
                    } else if (file.equals("photo.php")) {
                        long uid = nextId++;
                        photos.put(uid, multipartFile(body));
                        me.photoUid = uid;
                        msgs.put(msg("photo_upload_result", "upload_result", "ok"));
                        msgs.put(msg("server_notify", "player_photo_uid", uid));
                    }
                }
            }
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            send(ex, new JSONObject().put("msgs", msgs).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Player login(Map<String, String> q, JSONArray msgs) throws JSONException {
        String sid = q.getOrDefault("member_sid", "");
        if (sid.isEmpty()) {
            Player p = newPlayer(null);
            msgs.put(msg("player_created", "member_sid", p.sid, "member_pwd", p.pwd, "player_name", p.name));
            return null;
        }
        Player p = playerBySid(sid);
        if (p == null || !p.pwd.equals(q.get("member_pwd"))) {
            msgs.put(msg("server_notify", "notified_info", "member_sid_not_match"));
            return null;
        }
        msgs.put(msg("login_ok", "player_cash", p.cash));
        if (p.goldGiftId > 0 || p.cashGiftId > 0)
            msgs.put(msg("gift_ready", "gift_id_admin_gold", p.goldGiftId, "gift_id_admin_cash", p.cashGiftId));
        // Posts others left on the player's board since the player last read it.
        synchronized (posts) {
            for (Post post : posts) {
                if (post.ownerId == p.id && post.writerId != p.id && post.id > p.boardSeen) {
                    msgs.put(msg("server_notify", "notified_info", "new_board_post_exist"));
                    break;
                }
            }
        }
        for (JSONObject help : p.helpsPending) msgs.put(help);
        p.helpsPending.clear();
        if (noticeUrl != null)
            msgs.put(msg("notice_info", "notice_type", "notify", "page_url", noticeUrl, "page_width", noticeWidth,
                    "refresh_interval", noticeRefresh));
        return p;
    }

    private void member(Player me, Map<String, String> q, JSONArray msgs) throws JSONException {
        String req = q.getOrDefault("req", "");
        if (req.equals("friend_list")) {
            for (int id : me.friends) msgs.put(friendInfo(players.get(id)));
        } else if (req.equals("friend_search")) {
            // Without text the search recommends players who are not friends yet. The count comes
            // first: FriendScreen sizes its result array from it and drops cards that arrive before.
            String text = q.containsKey("text") ? q.get("text").toLowerCase() : null;
            JSONArray found = new JSONArray();
            for (Player p : players.values()) {
                if (p != me && (text == null ? !me.friends.contains(p.id)
                        : !text.isEmpty() && (p.name.toLowerCase().contains(text) || p.sid.toLowerCase().contains(text)))) {
                    found.put(msg("friend_search_result", "player_id", p.id, "player_name", p.name, "member_sid", p.sid,
                            "photo_uid", p.photoUid, "facebook_id", p.facebookId));
                }
            }
            msgs.put(found.length() > 0 ? msg("server_notify", "friend_search_result_count", found.length())
                    : msg("server_notify", "friend_search_result_not_found", 1));
            for (int i = 0; i < found.length(); i++) msgs.put(found.get(i));
        } else if (req.equals("friend_add") || req.equals("fb_friend_add")) {
            Player p = null;
            if (req.equals("friend_add")) {
                // Player id 1 is the HUD's add-friend button: the player whose park is being visited.
                int id = (int) parseLong(q.get("player_id"));
                p = players.get(id == 1 ? me.lastVisit / 100 : id);
            } else {
                for (Player o : players.values()) if (o.facebookId != 0 && o.facebookId == parseLong(q.get("facebook_id"))) p = o;
            }
            if (p == null || p == me) {
                msgs.put(msg("server_notify", "friend_add_failed", 3));
            } else {
                me.friends.add(p.id);
                p.friends.add(me.id);
                msgs.put(friendInfo(p));
                msgs.put(msg("server_notify", "friend_add_ok", 1));
            }
        } else if (req.equals("friend_remove")) {
            int id = (int) parseLong(q.get("player_id"));
            if (me.friends.remove(id)) {
                Player p = players.get(id);
                if (p != null) p.friends.remove(me.id);
                msgs.put(msg("server_notify", "friend_removed_player_id", id));
            } else {
                msgs.put(msg("server_notify", "friend_remove_failed", 2));
            }
        } else if (req.equals("player_info")) {
            me.name = q.getOrDefault("player_name", me.name);
            msgs.put(msg("server_notify", "player_name", me.name));
        } else if (req.equals("player_gift")) {
            int giftId = (int) parseLong(q.get("gift_id"));
            int gold = 0, cash = 0;
            if (giftId > 0 && giftId == me.goldGiftId) {
                gold = me.giftGold;
                me.goldGiftId = 0;
            } else if (giftId > 0 && giftId == me.cashGiftId) {
                cash = me.giftCash;
                me.cashGiftId = 0;
            }
            me.gold += gold;
            me.cash += cash;
            msgs.put(msg("gift_received", "received_gold", gold, "received_cash", cash, "cash_owned", me.cash));
        } else if (req.equals("fb_token")) {
            if (me.facebookId == 0) me.facebookId = 100000L + me.id;
            msgs.put(msg("fb_token_accepted", "facebook_id", me.facebookId, "facebook_name", me.name, "pic_square", "",
                    "friend_list_changed", 0));
        } else if (req.equals("report")) {
            reports.add(q.getOrDefault("text", ""));
        }
    }

    private void game(Player me, Map<String, String> q, JSONArray msgs) throws JSONException {
        String upload = q.get("upload");
        if (upload != null) {
            JSONObject tran = new JSONObject(new String(
                    Base64.getDecoder().decode(upload.replace(' ', '+').replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8));
            JSONArray reqs = tran.optJSONArray("reqs");
            // After a failed answer the game sends a transaction twice (the network retries the
            // request and the session sends its log again): the repeat is acknowledged, not applied.
            if (!upload.equals(me.lastUpload)) {
                for (int i = 0; reqs != null && i < reqs.length(); i++) apply(me, reqs.getJSONObject(i), msgs);
            }
            me.lastUpload = upload;
            msgs.put(msg("tran_ok", "transaction_id", tran.optInt("tran_id")));
            return;
        }
        String req = q.getOrDefault("req", "");
        if (req.equals("synchronize")) {
            synchronize(me, q, msgs);
        } else if (req.equals("friend_visit")) {
            // Player id 1 is the random-visit button: any other player.
            int id = (int) parseLong(q.get("player_id"));
            Player p = players.get(id);
            if (id == 1) for (Player o : players.values()) if (o != me && (p == null || p == me || Math.random() < 0.5)) p = o;
            if (p == null) return;
            int theme = Math.max(1, (int) parseLong(q.get("theme")));
            msgs.put(msg("friend_visited", "visited_player_id", p.id, "visited_player_name", p.name, "visited_player_level",
                    p.level, "visited_player_photo_uid", p.photoUid, "visited_player_facebook_id", p.facebookId,
                    "visited_theme_number", theme, "field_expand_level", p.expandLevels.getOrDefault(theme, 1),
                    "friend_help_enabled", 1, "friend_board_enabled", me.friends.contains(p.id) ? 1 : 0, "friend_add_enabled",
                    me.friends.contains(p.id) ? 0 : 1));
            streamField(p, theme, msgs);
            msgs.put(msg("server_notify", "field_info_finished", 1));
            me.lastVisit = p.id * 100 + theme;
        } else if (req.equals("friend_help")) {
            Player owner = players.get(me.lastVisit / 100);
            if (owner == null) return;
            JSONObject help = msg("help_received", "owner_player_id", owner.id, "friend_player_id", me.id, "help_theme_number",
                    me.lastVisit % 100, "help_tile_x", q.get("tile_x"), "help_tile_y", q.get("tile_y"), "friend_player_name",
                    me.name, "friend_player_picture", "ph_" + me.photoUid);
            owner.helpsPending.add(new JSONObject(help.toString()).put("owner_player_id", 0));
            msgs.put(help);
        } else if (req.equals("friend_gift")) {
            int giftCash = (int) parseLong(q.get("gift_cash"));
            Player to = null;
            for (Player o : players.values()) if (o.facebookId == parseLong(q.get("facebook_id")) || o.id == parseLong(q.get("facebook_id"))) to = o;
            if (to != null && giftCash > 0 && giftCash <= me.cash) {
                me.cash -= giftCash;
                to.cash += giftCash;
            }
            msgs.put(msg("server_notify", "gift_done", 1));
        } else if (req.equals("board_view")) {
            // With a language the public board (owner 0) is asked for, paged by the last post id received.
            int owner = q.containsKey("language") ? 0 : (int) parseLong(q.get("player_id"));
            if (owner == 0 && !q.containsKey("language")) owner = me.id;
            int page = (int) parseLong(q.get("page_index"));
            long last = parseLong(q.get("last_board_id"));
            List<Post> board = new ArrayList<>();
            synchronized (posts) {
                for (int i = posts.size() - 1; i >= 0; i--)
                    if (posts.get(i).ownerId == owner && (last == 0 || posts.get(i).id < last)) board.add(posts.get(i));
            }
            for (int i = page * BOARD_PAGE; i < Math.min(board.size(), (page + 1) * BOARD_PAGE); i++) {
                Post post = board.get(i);
                if (owner == me.id) me.boardSeen = Math.max(me.boardSeen, post.id);
                Player w = players.get(post.writerId);
                // The reader's own posts come with writer id 0, as the reader's own friend entry has id 0.
                msgs.put(msg("board_view", "board_id", post.id, "writer_player_id", post.writerId == me.id ? 0 : post.writerId, "writer_photo_uid",
                        w != null ? w.photoUid : 0, "writer_facebook_id", w != null ? w.facebookId : 0, "writer_name",
                        post.writerName, "board_body", post.body, "time_created", post.timeCreated));
            }
            msgs.put(msg("server_notify", "board_view_finished", 1, "board_view_has_more",
                    board.size() > (page + 1) * BOARD_PAGE ? 1 : 0));
        } else if (req.equals("board_post")) {
            int owner = (int) parseLong(q.get("player_id"));
            String body = new String(Base64.getDecoder().decode(
                    q.getOrDefault("board_body", "").replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
            posts.add(new Post(nextId++, q.containsKey("language") ? 0 : owner == 0 ? me.id : owner, me, body));
            msgs.put(msg("server_notify", "board_post_finished", 1));
        } else if (req.equals("board_command")) {
            int id = (int) parseLong(q.get("delete_board_id"));
            synchronized (posts) {
                for (Post post : posts) {
                    if (post.id == id && (post.ownerId == me.id || post.writerId == me.id)) {
                        posts.remove(post);
                        msgs.put(msg("server_notify", "board_deleted_id", id));
                        break;
                    }
                }
            }
        }
    }

    /** Applies one uploaded request to the player's record; purchases marked paid are answered. */
    private void apply(Player me, JSONObject r, JSONArray msgs) throws JSONException {
        uploads.add(r);
        String req = r.optString("req");
        int theme = r.optInt("theme", 1);
        if (req.equals("build")) {
            me.place(theme, r.optInt("obj_code"), r.optInt("x"), r.optInt("y"), r.optInt("dir"));
        } else if (req.equals("move")) {
            int[] item = me.field(theme).remove(r.optInt("x_begin") + "," + r.optInt("y_begin"));
            if (item != null) me.place(theme, item[0], r.optInt("to_x"), r.optInt("to_y"), r.optInt("dir", item[1]));
        } else if (req.equals("del")) {
            me.field(theme).remove(r.optInt("x") + "," + r.optInt("y"));
        } else if (req.equals("replace")) {
            int[] item = me.field(theme).get(r.optInt("x") + "," + r.optInt("y"));
            if (item != null) item[0] = r.optInt("obj_code");
        } else if (req.equals("instant_finish")) {
            me.cash = r.optInt("cash_new", me.cash);
        } else if (req.equals("player_level_increase")) {
            me.level = r.optInt("level", me.level);
        } else if (req.equals("player_field_expand")) {
            me.expandLevels.put(theme, r.optInt("field_expand_level"));
        } else if (req.startsWith("purchase_notify_")) {
            String store = req.substring("purchase_notify_".length());
            List<String> products = new ArrayList<>();
            if (store.equals("android")) {
                JSONArray orders = new JSONObject(r.optString("signed_data", "{}")).optJSONArray("orders");
                for (int i = 0; orders != null && i < orders.length(); i++) products.add(orders.getJSONObject(i).optString("productId"));
            } else {
                products.add(r.optString("product_id"));
            }
            Player target = players.get(r.optInt("target_player_id"));
            for (String product : products) {
                int[] pay = paid.remove(product);
                if (pay == null) continue;
                Player to = target != null ? target : me;
                to.gold += pay[0];
                to.cash += pay[1];
                msgs.put(msg("purchase_result_" + store, "gold_increase", pay[0], "cash_increase", pay[1], "cash_owned", me.cash,
                        "is_gift", target != null ? 1 : 0));
            }
        }
    }

    /** Recovery: issue a code, or restore the player a code or member_sid names, else this player (switch account, then stream every theme). */
    private void synchronize(Player me, Map<String, String> q, JSONArray msgs) throws JSONException {
        if ("1".equals(q.get("issue_recovery_code"))) {
            if (me.recoveryCode == null) me.recoveryCode = String.format("%08d", 10000000 + me.id * 7919 % 90000000);
            msgs.put(msg("server_notify", "recovery_code_issued", me.recoveryCode));
            return;
        }
        Player p = null;
        String code = q.get("recovery_code");
        if (code != null) {
            for (Player o : players.values()) if (code.equals(o.recoveryCode)) p = o;
            if (p == null) {
                msgs.put(msg("server_notify", "notified_info", "invalid_recovery_code"));
                return;
            }
        } else {
            // recover_list, or the account chosen from it (member_sid): the server's copy of that player.
            p = q.get("member_sid") != null ? playerBySid(q.get("member_sid")) : me;
            if (p == null) p = me;
        }
        if (p != me) msgs.put(msg("player_created", "member_sid", p.sid, "member_pwd", p.pwd, "player_name", p.name));
        StringBuilder expand = new StringBuilder();
        for (int t = 1; t <= Math.max(1, p.fields.size()); t++) expand.append(p.expandLevels.getOrDefault(t, 1));
        msgs.put(msg("server_synchronize_theme", "player_gold", p.gold, "player_cash", p.cash, "player_level", p.level,
                "player_exp_percent", 0, "field_expand_level", expand.toString()));
        for (int theme : p.fields.keySet()) {
            msgs.put(msg("server_notify", "synchronize_theme_begin", theme));
            streamField(p, theme, msgs);
            msgs.put(msg("server_notify", "synchronize_theme_end", theme));
        }
        msgs.put(msg("server_notify", "synchronize_theme_complete", 1));
    }

    private void streamField(Player p, int theme, JSONArray msgs) throws JSONException {
        for (Map.Entry<String, int[]> e : p.field(theme).entrySet()) {
            String[] xy = e.getKey().split(",");
            msgs.put(msg("field_info", "obj_code", e.getValue()[0], "x", xy[0], "y", xy[1], "dir", e.getValue()[1]));
        }
    }

    private JSONObject friendInfo(Player p) throws JSONException {
        return msg("friend_info", "player_id", p.id, "member_sid", p.sid, "player_name", p.name, "player_level", p.level,
                "photo_uid", p.photoUid, "facebook_id", p.facebookId, "is_help_enabled", 1);
    }

    private Player newPlayer(String name) {
        int id = nextId++;
        Player p = new Player(id, "m" + (100000 + id), Long.toHexString(Double.doubleToLongBits(Math.random())),
                name != null ? name : "player" + id, startingCash());
        players.put(id, p);
        return p;
    }

    /** A new player's cash as the game's level table gives it (level 1 bonus_cash), when readable. */
    private static int startingCash() {
        try {
            String xml = new String(Files.readAllBytes(new File("src/main/res/raw/level_system.xml").toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<LevelSystem\\b[^>]*\\bLevel=\"1\"[^>]*>").matcher(xml);
            if (m.find()) {
                Matcher c = Pattern.compile("\\bbonus_cash=\"(\\d+)\"").matcher(m.group());
                if (c.find()) return Integer.parseInt(c.group(1));
            }
        } catch (IOException | RuntimeException e) {
            // no table: 0
        }
        return 0;
    }

    private static JSONObject msg(String type, Object... kv) throws JSONException {
        JSONObject o = new JSONObject().put("msg_type", type);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            // The upload value is Base64 sent as is; the others are URL-encoded.
            map.put(key, key.equals("upload") ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The file part of a multipart body: the bytes between the part's blank line and the closing boundary. */
    private static byte[] multipartFile(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n--");
        if (start < 0 || end <= start) return body;
        return text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, byte[] data) throws IOException {
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
