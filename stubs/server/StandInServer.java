/*
 * Stand-in for the servers of the app: the master server (signed congress lists, newest app version, stand votes,
 * ratings, usage stats), the database mirrors ("delta3", /sqlites/), the survey and social-meeting proxies, the
 * external survey list, the chat pages, the B2Match agenda, the tweet feeds and the congress images.
 *
 * Start it from the repository root: java stubs/server/StandInServer.java   (JDK 17 only; needs the sqlite3 command)
 * It listens on 127.0.0.1 port 80, so the app reaches it as http://localhost. Every answer is computed from the request
 * and the data files beside this one:
 *   congresses.json       the congress list entries; startDate/endDate as "yyyy-MM-dd HH:mm:ss" in local time
 *   schema.sql, <name>.sql   the SQLite database of congress <name>, built with sqlite3 and served zipped
 *   surveys.json, socials.json   survey and social-meeting configs, whose pages are made from them
 *   external_surveys.json        external surveys
 *   b2match.json          B2Match agendas by user id
 *   tweets.json           tweets of the congresses' channel and hashtag feeds
 *   ratings.json          the ratings given before the server started
 *   app-version.txt       the newest app version
 *   private_key.der       PKCS8 RSA key that signs the congress lists; the app's asset pu_key.der.zip is its public half
 * In the text files {D+n} / {D-n} stands for the date n days after / before today (yyyy-MM-dd) and {PNG:WxH} for a
 * Base64 blank PNG of that size. Ratings, stats, votes and chat messages are kept in memory.
 * POST /sqlites/<name>/bump makes the server serve a newer version of that database; GET /stats lists the stats received.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class StandInServer {

    static final Path DIR = Path.of(System.getProperty("standin.dir", "stubs/server"));
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter LIST_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    static final DateTimeFormatter TWEET_DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
    static final int[] WEIGHTS = {93, 7, 12, 9, 4, 2, 5, 3, 1, 8};

    static final Map<String, Integer> bumps = new HashMap<>();
    static final Map<String, Path> databases = new HashMap<>();
    static final Map<String, Map<String, long[]>> ratings = new HashMap<>();
    static final List<String> stats = new ArrayList<>();
    static final Set<String> votes = new HashSet<>();
    static final Map<String, List<String>> chats = new HashMap<>();
    static Path workDir;

    public static void main(String[] args) throws Exception {
        workDir = Files.createTempDirectory("standin");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                args.length > 0 ? Integer.parseInt(args[0]) : 80), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on http://localhost, data in " + DIR.toAbsolutePath());
    }

    static void handle(HttpExchange ex) {
        int status;
        try {
            status = route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath());
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, "text/plain", e.toString());
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.close();
    }

    static int route(HttpExchange ex, String method, String path) throws Exception {
        Matcher m;
        String query = ex.getRequestURI().getRawQuery();
        if ((m = match("/app/version", path)) != null) {
            return send(ex, 200, "text/plain", read("app-version.txt").trim());
        }
        if ((m = match("/availableCon2/resources/entities\\.tcongresses/(dates-asc|date|pname|ids)/(.*)", path)) != null) {
            return congressList(ex, m.group(1), m.group(2));
        }
        if ((m = match("/standvote/resources/vote", path)) != null) {
            return vote(ex, param(query, "vote"));
        }
        if ((m = match("/sqlites/(\\w+)/version", path)) != null && congressByName(m.group(1)) != null) {
            return send(ex, 200, "text/plain", version(m.group(1)));
        }
        if ((m = match("/sqlites/(\\w+)/bump", path)) != null && method.equals("POST") && congressByName(m.group(1)) != null) {
            synchronized (bumps) {
                bumps.merge(m.group(1), 1, Integer::sum);
            }
            return send(ex, 200, "text/plain", version(m.group(1)));
        }
        if ((m = match("/sqlites/(\\w+)/(\\w+)\\.compress", path)) != null && congressByName(m.group(1)) != null
                && m.group(2).equals(version(m.group(1)))) {
            return send(ex, 200, "application/zip", zip(m.group(1), Files.readAllBytes(database(m.group(1)))));
        }
        if ((m = match("/(SurveyProxy/resources/survey|SocialProxy/resources/social)/(\\d+)(/config|/\\d+|/\\d+/done)?", path)) != null) {
            return surveyProxy(ex, method, path, m.group(1).startsWith("Survey") ? "surveys" : "socials",
                    Long.parseLong(m.group(2)), m.group(3) == null ? "" : m.group(3));
        }
        if ((m = match("/survey-list/surveys", path)) != null) {
            return send(ex, 200, "application/json", toJson(filter(json("external_surveys.json"), "congressId", param(query, "congressId"))));
        }
        if ((m = match("/survey-list/page/(\\d+)", path)) != null) {
            Map<String, Object> s = find(json("external_surveys.json"), "id", m.group(1));
            return s == null ? send(ex, 404, "text/plain", "no such survey")
                    : send(ex, 200, "text/html", page(esc(s.get("title")), "<p>" + esc(s.get("description")) + "</p>"));
        }
        if ((m = match("/chat/openchat/(\\d+)/(\\w+)/(\\d+)", path)) != null) {
            return chat(ex, method, Long.parseLong(m.group(1)), m.group(2), m.group(3), path, query);
        }
        if ((m = match("/b2match/agenda/(.+)", path)) != null) {
            return b2match(ex, decode(m.group(1)));
        }
        if ((m = match("/ratings/(\\d+)", path)) != null && congressById(Long.parseLong(m.group(1))) != null) {
            return ratings(ex, method, m.group(1));
        }
        if ((m = match("/stats(/download|/log)?", path)) != null) {
            synchronized (stats) {
                if (method.equals("GET") && m.group(1) == null) {
                    return send(ex, 200, "application/json", "[" + String.join(",", stats) + "]");
                }
                String body = body(ex);
                if (!method.equals("POST") || m.group(1) == null || !(parse(body) instanceof Map)) {
                    return send(ex, 400, "text/plain", "refused");
                }
                stats.add(body);
                return send(ex, 200, "text/plain", "ok");
            }
        }
        if ((m = match("/tweets/(\\d+)/(channel|tag)/([^/]+)", path.toLowerCase(Locale.ROOT))) != null) {
            return tweets(ex, m.group(1), m.group(2), decode(m.group(3)), param(query, "since_id"));
        }
        if ((m = match("/images/[\\w.-]+\\.png", path)) != null) {
            return send(ex, 200, "image/png", png(path.contains("banner") ? 720 : 200, path.contains("banner") ? 240 : 200, path));
        }
        if ((m = match("/(pages|documents)/([\\w.-]+)", path)) != null) {
            return send(ex, 200, "text/html", page(m.group(2), "<p>Sample page of the stand-in server.</p>"));
        }
        return send(ex, 404, "text/plain", "not found");
    }

    // lists of congresses, filtered and paged as asked, signed with the private key
    static int congressList(HttpExchange ex, String kind, String rest) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(rest.split("/", -1)));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : (List<?>) json("congresses.json")) {
            @SuppressWarnings("unchecked") Map<String, Object> c = (Map<String, Object>) o;
            long start = epoch(c.get("startDate")), end = epoch(c.get("endDate"));
            String text = kind.equals("pname") ? decode(args.get(0)).toLowerCase(Locale.ROOT) : "";
            boolean in = kind.equals("date") ? start <= Long.parseLong(args.get(1)) && end >= Long.parseLong(args.get(0))
                    : kind.equals("dates-asc") ? start >= Long.parseLong(args.get(0)) && start <= Long.parseLong(args.get(1))
                    : kind.equals("pname") ? (c.get("name") + " " + c.get("longname")).toLowerCase(Locale.ROOT).contains(text)
                    : Arrays.asList(args.get(0).split(",")).contains(String.valueOf(c.get("id")));
            if (in) {
                found.add(c);
            }
        }
        Comparator<Map<String, Object>> byStart = Comparator.comparingLong(c -> epoch(c.get("startDate")));
        found.sort(kind.equals("dates-asc") ? byStart : byStart.reversed());
        int skip = kind.equals("pname") ? 1 : 2;
        if (!kind.equals("ids") && args.size() >= skip + 2) {
            int page = Integer.parseInt(args.get(skip)), size = Integer.parseInt(args.get(skip + 1));
            found = found.subList(Math.min(found.size(), page * size), Math.min(found.size(), page * size + size));
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : found) {
            Map<String, Object> entry = new LinkedHashMap<>(c);
            entry.put("startDate", listDate(c.get("startDate")));
            entry.put("endDate", listDate(c.get("endDate")));
            out.add(entry);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("tCongresses", out);
        String body = toJson(root);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(DIR.resolve("private_key.der")))));
        signature.update(body.getBytes(StandardCharsets.UTF_8));
        return send(ex, 200, "text/plain", Base64.getEncoder().encodeToString(signature.sign()) + ";" + body);
    }

    // a stand vote: "<14 digits>,<congressId>;<exhibitionId>;<standId>[;<b2match user>]" in URL-safe Base64
    static int vote(HttpExchange ex, String code) throws Exception {
        String[] parts;
        try {
            parts = new String(Base64.getUrlDecoder().decode(code == null ? "" : code), StandardCharsets.UTF_8).split("[,;]");
        } catch (IllegalArgumentException e) {
            return send(ex, 400, "text/plain", "refused");
        }
        if (parts.length >= 4 && checksumOk(parts[0]) && parts[1].matches("\\d+") && parts[2].matches("\\d+") && parts[3].matches("\\d+")) {
            Map<String, Object> c = congressById(Long.parseLong(parts[1]));
            if (c != null && Arrays.asList(param(c, "votableExhibitions").split(",")).contains(parts[2])
                    && sql(String.valueOf(c.get("name")), "select count(*) from exhibition_stand where exhibition_id = "
                    + parts[2] + " and stand_id = " + parts[3]).equals("1")) {
                synchronized (votes) {
                    if (votes.add(parts[0])) {
                        return send(ex, 200, "text/plain", "ok");
                    }
                }
            }
        }
        return send(ex, 400, "text/plain", "refused");
    }

    static boolean checksumOk(String digits) {
        if (!digits.matches("\\d{14}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += (digits.charAt(i) - '0') * WEIGHTS[i];
        }
        return Integer.parseInt(digits.substring(10)) == sum;
    }

    // survey and social-meeting proxies: configs, list page (hide(id)), form page (setSalt(salt), submit -> .../done) and done page
    static int surveyProxy(HttpExchange ex, String method, String path, String kind, long congressId, String sub) throws Exception {
        List<Object> all = filter(json(kind + ".json"), "congressId", String.valueOf(congressId));
        String noun = kind.equals("surveys") ? "survey" : "social meeting";
        if (sub.equals("/config")) {
            return send(ex, 200, "application/json", toJson(all));
        }
        if (sub.isEmpty()) {
            StringBuilder items = new StringBuilder();
            for (Object o : all) {
                Map<?, ?> s = (Map<?, ?>) o;
                if (String.valueOf(s.get("active")).equals("1")) {
                    items.append("<li id=\"item").append(s.get("id")).append("\"><a href=\"").append(congressId).append('/')
                            .append(s.get("id")).append("\">").append(esc(s.get("title"))).append("</a><br>")
                            .append(esc(s.get("description"))).append("</li>");
                }
            }
            return send(ex, 200, "text/html", page(kind.equals("surveys") ? "Surveys" : "Social meetings",
                    "<ul>" + items + "</ul><script>function hide(id) { var e = document.getElementById('item' + id);"
                            + " if (e) e.style.display = 'none'; }</script>"));
        }
        Map<String, Object> s = find(all, "id", sub.split("/")[1]);
        if (s == null || !String.valueOf(s.get("active")).equals("1")) {
            return send(ex, 404, "text/html", page("Not found", "<p>No such " + noun + ".</p>"));
        }
        if (sub.endsWith("/done")) {
            return send(ex, 200, "text/html", page(esc(s.get("title")), "<p>Thank you, your answer has been saved.</p>"));
        }
        if (method.equals("POST")) {
            if (!checksumOk(String.valueOf(form(body(ex)).get("salt")))) {
                return send(ex, 400, "text/html", page("Refused", "<p>The form was not signed by the app.</p>"));
            }
            ex.getResponseHeaders().set("Location", path + "/done");
            return send(ex, 303, "text/plain", "");
        }
        String field = kind.equals("surveys") ? "<p>Your rating (1-5): <input name=\"rating\" type=\"number\" min=\"1\" max=\"5\"></p>"
                + "<p>Comments: <textarea name=\"answer\"></textarea></p>" : "<p>Your name: <input name=\"answer\"></p>";
        return send(ex, 200, "text/html", page(esc(s.get("title")), "<p>" + esc(s.get("description")) + "</p>"
                + "<form method=\"post\">" + field + "<input type=\"hidden\" id=\"salt\" name=\"salt\">"
                + "<input type=\"submit\" value=\"Send\"></form>"
                + "<script>function setSalt(salt) { document.getElementById('salt').value = salt; }</script>"));
    }

    // a chat room of a presentation; the page's form posts a message, initChatroom fills in who sends it
    static int chat(HttpExchange ex, String method, long congressId, String type, String room, String path, String query) throws Exception {
        Map<String, Object> c = congressById(congressId);
        String title = c == null || !type.equals("presentation") ? ""
                : sql(String.valueOf(c.get("name")), "select title from event where id = " + room);
        if (title.isEmpty()) {
            return send(ex, 404, "text/html", page("Not found", "<p>No such chat room.</p>"));
        }
        List<String> messages;
        synchronized (chats) {
            messages = chats.computeIfAbsent(path, k -> new ArrayList<>());
            if (method.equals("POST")) {
                Map<String, String> f = form(body(ex));
                if (f.get("nick") != null && !f.get("nick").isEmpty() && f.get("text") != null && !f.get("text").isEmpty()) {
                    messages.add("<li><b>" + esc(f.get("nick")) + "</b> " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                            + ": " + esc(f.get("text")) + "</li>");
                }
                ex.getResponseHeaders().set("Location", path + (query == null ? "" : "?" + query));
                return send(ex, 303, "text/plain", "");
            }
            messages = new ArrayList<>(messages);
        }
        return send(ex, 200, "text/html", page(esc(title), "<p id=\"who\">Not signed in</p><ul>" + String.join("", messages) + "</ul>"
                + "<form method=\"post\"><input type=\"hidden\" id=\"nick\" name=\"nick\"><input type=\"hidden\" id=\"uuid\" name=\"uuid\">"
                + "<input name=\"text\"><input type=\"submit\" value=\"Send\"></form>"
                + "<script>function initChatroom(nick, uuid, room) { document.getElementById('nick').value = nick;"
                + " document.getElementById('uuid').value = uuid; document.getElementById('who').textContent = 'Signed in as ' + nick; }"
                + " function android22fix() {}</script>"));
    }

    // the B2Match agenda of one participant
    @SuppressWarnings("unchecked")
    static int b2match(HttpExchange ex, String userId) throws Exception {
        Map<String, Object> user = (Map<String, Object>) ((Map<String, Object>) json("b2match.json")).get(userId);
        if (user == null) {
            return send(ex, 404, "application/json", "{\"error\":\"unknown participant\"}");
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("server_time", ZonedDateTime.now(ZoneId.of("UTC")).withNano(0).format(DateTimeFormatter.ISO_INSTANT));
        reply.put("server_timezone", "UTC");
        reply.put("conference_timezone", ZoneId.systemDefault().getId());
        reply.putAll(user);
        return send(ex, 200, "application/json", toJson(reply));
    }

    // ratings: GET the count and average of every rated item, POST id, type, rating (1..5), comment to add a rating
    static int ratings(HttpExchange ex, String method, String congressId) throws Exception {
        synchronized (ratings) {
            Map<String, long[]> items = ratings.get(congressId);
            if (items == null) {
                ratings.put(congressId, items = new LinkedHashMap<>());
                for (Object o : filter(json("ratings.json"), "congressId", congressId)) {
                    long[] sum = items.computeIfAbsent(((Map<?, ?>) o).get("id") + "/" + ((Map<?, ?>) o).get("type"), k -> new long[2]);
                    for (Object rating : (List<?>) ((Map<?, ?>) o).get("ratings")) {
                        sum[0]++;
                        sum[1] += ((Number) rating).longValue();
                    }
                }
            }
            if (method.equals("POST")) {
                Map<String, String> f = form(body(ex));
                String id = f.get("id"), type = f.get("type"), rating = f.get("rating");
                if (id == null || !id.matches("\\d+") || type == null || type.isEmpty() || rating == null || !rating.matches("[1-5]")) {
                    return send(ex, 400, "text/plain", "refused");
                }
                long[] sum = items.computeIfAbsent(id + "/" + type, k -> new long[2]);
                sum[0]++;
                sum[1] += Integer.parseInt(rating);
                return send(ex, 200, "text/plain", "ok");
            }
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, long[]> e : items.entrySet()) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", Long.parseLong(e.getKey().substring(0, e.getKey().indexOf('/'))));
                r.put("type", e.getKey().substring(e.getKey().indexOf('/') + 1));
                r.put("nov", e.getValue()[0]);
                r.put("avg", (double) e.getValue()[1] / e.getValue()[0]);
                out.add(r);
            }
            return send(ex, 200, "application/json", toJson(out));
        }
    }

    // the tweets of one feed newer than since_id, newest first, created_at in Twitter's format
    @SuppressWarnings("unchecked")
    static int tweets(HttpExchange ex, String congressId, String type, String feed, String sinceId) throws Exception {
        for (Object o : filter(json("tweets.json"), "congressId", congressId)) {
            Map<String, Object> f = (Map<String, Object>) o;
            if (String.valueOf(f.get("type")).equalsIgnoreCase(type) && String.valueOf(f.get("feed")).equalsIgnoreCase(feed)) {
                long since = sinceId == null || sinceId.isEmpty() ? 0 : Long.parseLong(sinceId);
                List<Map<String, Object>> out = new ArrayList<>();
                for (Object t : (List<Object>) f.get("tweets")) {
                    Map<String, Object> tweet = new LinkedHashMap<>((Map<String, Object>) t);
                    if (((Number) tweet.get("id")).longValue() > since) {
                        tweet.put("created_at", local(tweet.get("created_at")).atZone(ZoneId.systemDefault()).format(TWEET_DATE));
                        out.add(tweet);
                    }
                }
                out.sort(Comparator.comparingLong((Map<String, Object> t) -> ((Number) t.get("id")).longValue()).reversed());
                return send(ex, 200, "application/json", toJson(out));
            }
        }
        return send(ex, 404, "application/json", "[]");
    }

    // the database of a congress, built by sqlite3 from schema.sql and <name>.sql; its version changes with its text or a bump
    static String version(String name) throws Exception {
        int bump;
        synchronized (bumps) {
            bump = bumps.getOrDefault(name, 0);
        }
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((sqlText(name) + "\n-- " + bump).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }

    static Path database(String name) throws Exception {
        String version = version(name);
        synchronized (databases) {
            Path db = databases.get(name + version);
            if (db == null) {
                db = workDir.resolve(name + "-" + version + ".db");
                Files.deleteIfExists(db);
                Process p = new ProcessBuilder("sqlite3", "-bail", db.toString()).redirectErrorStream(true).start();
                try (OutputStream in = p.getOutputStream()) {
                    in.write(sqlText(name).getBytes(StandardCharsets.UTF_8));
                }
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) {
                    throw new IOException("sqlite3 failed on " + name + ".sql: " + out);
                }
                databases.put(name + version, db);
            }
            return db;
        }
    }

    static String sqlText(String name) throws Exception {
        return read("schema.sql") + "\n" + read(name + ".sql");
    }

    static String sql(String name, String query) throws Exception {
        Process p = new ProcessBuilder("sqlite3", "-readonly", database(name).toString(), query).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        return p.waitFor() == 0 ? out : "";
    }

    static byte[] zip(String entry, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    static byte[] png(int width, int height, String seed) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed.hashCode() & 0xff) / 255f, 0.25f, 0.95f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // data files, with {D+n} and {PNG:WxH} replaced
    static String read(String file) throws Exception {
        String text = Files.readString(DIR.resolve(file));
        Matcher m = Pattern.compile("\\{D([+-]\\d+)\\}|\\{PNG:(\\d+)x(\\d+)\\}").matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) != null ? LocalDate.now().plusDays(Long.parseLong(m.group(1))).toString()
                    : Base64.getEncoder().encodeToString(png(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group()))));
        }
        return m.appendTail(out).toString();
    }

    static Object json(String file) throws Exception {
        return parse(read(file));
    }

    static List<Object> filter(Object list, String key, String value) {
        List<Object> out = new ArrayList<>();
        for (Object o : (List<?>) list) {
            if (String.valueOf(((Map<?, ?>) o).get(key)).equals(value)) {
                out.add(o);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> find(Object list, String key, String value) {
        List<Object> found = filter(list, key, value);
        return found.isEmpty() ? null : (Map<String, Object>) found.get(0);
    }

    static Map<String, Object> congressById(long id) throws Exception {
        return find(json("congresses.json"), "id", String.valueOf(id));
    }

    static Map<String, Object> congressByName(String name) throws Exception {
        return Files.exists(DIR.resolve(name + ".sql")) ? find(json("congresses.json"), "name", name) : null;
    }

    static String param(Map<String, Object> congress, String key) {
        for (Object o : (List<?>) congress.getOrDefault("and_p", new ArrayList<>())) {
            if (key.equals(((Map<?, ?>) o).get("keyV"))) {
                return String.valueOf(((Map<?, ?>) o).get("valV"));
            }
        }
        return "";
    }

    static LocalDateTime local(Object text) {
        return LocalDateTime.parse(String.valueOf(text), LOCAL);
    }

    static long epoch(Object text) {
        return local(text).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static String listDate(Object text) {
        return local(text).atZone(ZoneId.systemDefault()).format(LIST_DATE);
    }

    // HTTP helpers
    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String param(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    static String esc(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static int send(HttpExchange ex, int status, String type, Object body) {
        try {
            byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type.startsWith("text/") || type.endsWith("json") ? type + "; charset=utf-8" : type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    // a small JSON reader and writer (objects keep their key order)
    static Object parse(String text) {
        try {
            int[] pos = {0};
            Object value = value(text, pos);
            return skip(text, pos) == text.length() ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
        return pos[0];
    }

    static Object value(String s, int[] pos) {
        char c = s.charAt(skip(s, pos));
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            pos[0]++;
            while (s.charAt(skip(s, pos)) != (c == '{' ? '}' : ']')) {
                if (c == '{') {
                    String key = (String) value(s, pos);
                    if (s.charAt(skip(s, pos)) != ':') {
                        throw new IllegalArgumentException("':' expected at " + pos[0]);
                    }
                    pos[0]++;
                    map.put(key, value(s, pos));
                } else {
                    list.add(value(s, pos));
                }
                if (s.charAt(skip(s, pos)) == ',') {
                    pos[0]++;
                }
            }
            pos[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++) {
                char d = s.charAt(pos[0]);
                if (d == '\\') {
                    d = s.charAt(++pos[0]);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(s.substring(pos[0] + 1, pos[0] + 5), 16);
                        pos[0] += 4;
                    } else {
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                    }
                }
                out.append(d);
            }
            pos[0]++;
            return out.toString();
        }
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null").matcher(s).region(pos[0], s.length());
        if (!m.lookingAt()) {
            throw new IllegalArgumentException("value expected at " + pos[0]);
        }
        pos[0] = m.end();
        String t = m.group();
        return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t)
                : m.group(1) == null && m.group(2) == null ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
    }

    static String toJson(Object o) {
        if (o instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object v : (List<?>) o) {
                out.append(out.length() > 1 ? "," : "").append(toJson(v));
            }
            return out.append(']').toString();
        }
        if (o instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                out.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(o);
    }
}
