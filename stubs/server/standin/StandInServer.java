// Stand-in for the app's back ends (Go board recognition and analysis, drift-bottle server),
// for tests and demo runs on loopback only; it computes simple answers and is not the real service.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** A drift bottle as posted through addbiji.php. */
    public static class Bottle {
        public String id, content, wx, gender, publishtime;
        public volatile int reads;

        public Bottle() {
        }

        public Bottle(String id, String content, String wx, String gender, String publishtime) {
            this.id = id;
            this.content = content;
            this.wx = wx;
            this.gender = gender;
            this.publishtime = publishtime;
        }
    }

    static final String SIGN_KEY = "YOUR_SIGN_KEY";
    static final int BOARD = 19;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** Bottles in posting order (oldest first). */
    public final List<Bottle> bottles = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final ExecutorService pool;

    private StandInServer(HttpServer server) {
        this.server = server;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static StandInServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        StandInServer s = new StandInServer(HttpServer.create(new InetSocketAddress(loopback, port), 0));
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("StandInServer listening on 127.0.0.1:" + s.port());
    }

    /** An answer other than 200, carried as {"error": message}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- routing ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Proxy-form requests carry an absolute URI; only its path matters.
            String path = String.valueOf(ex.getRequestURI().getPath());
            String method = ex.getRequestMethod();
            Object answer;
            switch (path) {
                case "/gojuge/recognize":
                    need(method, "POST");
                    answer = recognize(jsonBody(ex));
                    break;
                case "/gojuge/analyze":
                    need(method, "POST");
                    answer = analyze(jsonBody(ex));
                    break;
                case "/nfc/zhitiaobiji/getbijilist.php":
                    need(method, "GET");
                    answer = listBottles(form(ex.getRequestURI().getRawQuery()));
                    break;
                case "/nfc/zhitiaobiji/readbiji.php":
                    need(method, "POST");
                    answer = readBottle(form(body(ex)));
                    break;
                case "/nfc/zhitiaobiji/addbiji.php":
                    need(method, "POST");
                    answer = addBottle(form(body(ex)));
                    break;
                default:
                    throw new Fail(404, "not found");
            }
            send(ex, 200, answer);
        } catch (Fail f) {
            send(ex, f.code, obj("error", f.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, obj("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void need(String method, String wanted) {
        if (!wanted.equalsIgnoreCase(method)) throw new Fail(405, "method");
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<?, ?> jsonBody(HttpExchange ex) throws IOException {
        Object v;
        try {
            v = Json.parse(body(ex));
        } catch (RuntimeException e) {
            throw new Fail(400, "json");
        }
        if (!(v instanceof Map)) throw new Fail(400, "json");
        return (Map<?, ?>) v;
    }

    private static void send(HttpExchange ex, int code, Object answer) throws IOException {
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes a query string or urlencoded form body. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "form");
            }
        }
        return m;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- board recognition --------------------------------------------------------------------

    private Object recognize(Map<?, ?> req) {
        if (!(req.get("image_base64") instanceof String)) throw new Fail(400, "image_base64");
        byte[] bytes;
        BufferedImage img;
        try {
            bytes = Base64.getMimeDecoder().decode((String) req.get("image_base64"));
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IllegalArgumentException | IOException e) {
            throw new Fail(400, "image");
        }
        if (img == null || img.getWidth() < BOARD || img.getHeight() < BOARD) throw new Fail(400, "image");

        boolean board = boardColourShare(img) >= 0.30;
        StringBuilder pos = new StringBuilder();
        for (int r = 0; r < BOARD; r++) {
            if (r > 0) pos.append('\n');
            for (int c = 0; c < BOARD; c++) pos.append(board ? stoneAt(img, r, c) : '.');
        }
        Map<String, Object> m = obj("position", pos.toString(), "size", BOARD,
                "index", md5Hex(bytes).substring(0, 12));
        if (!board) m.put("ERROR", "no board");
        return m;
    }

    /** Share of samples on a coarse grid that look like wood (the app's board is #DCB35C). */
    static double boardColourShare(BufferedImage img) {
        int n = 24, wood = 0;
        float[] hsb = new float[3];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                int rgb = img.getRGB((int) ((j + 0.5) * img.getWidth() / n), (int) ((i + 0.5) * img.getHeight() / n));
                Color.RGBtoHSB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, hsb);
                float hue = hsb[0] * 360;
                if (hue >= 25 && hue <= 55 && hsb[1] >= 0.25 && hsb[1] <= 0.8 && hsb[2] > 0.45) wood++;
            }
        }
        return wood / (double) (n * n);
    }

    /** Reads the point (r, c) of a 19x19 grid laid over the whole picture. */
    static char stoneAt(BufferedImage img, int r, int c) {
        double cw = img.getWidth() / (double) BOARD, ch = img.getHeight() / (double) BOARD;
        int cx = (int) ((c + 0.5) * cw), cy = (int) ((r + 0.5) * ch);
        int half = Math.max(1, (int) (Math.min(cw, ch) / 5));
        long sr = 0, sg = 0, sb = 0, count = 0;
        for (int y = Math.max(0, cy - half); y <= Math.min(img.getHeight() - 1, cy + half); y++) {
            for (int x = Math.max(0, cx - half); x <= Math.min(img.getWidth() - 1, cx + half); x++) {
                int rgb = img.getRGB(x, y);
                sr += (rgb >> 16) & 255;
                sg += (rgb >> 8) & 255;
                sb += rgb & 255;
                count++;
            }
        }
        double red = sr / (double) count, green = sg / (double) count, blue = sb / (double) count;
        double lum = 0.299 * red + 0.587 * green + 0.114 * blue;
        double max = Math.max(red, Math.max(green, blue)), min = Math.min(red, Math.min(green, blue));
        double sat = max == 0 ? 0 : (max - min) / max;
        if (lum < 80) return '#';
        if (lum > 190 && sat < 0.2) return 'O';
        return '.';
    }

    // ---- position analysis --------------------------------------------------------------------

    private Object analyze(Map<?, ?> req) {
        int n;
        try {
            Object s = req.get("size");
            n = s instanceof Number ? ((Number) s).intValue() : Integer.parseInt(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "size");
        }
        Object p = req.get("position");
        if (n < 1 || n > 52 || !(p instanceof String)) throw new Fail(400, "position");
        String position = (String) p;
        if (position.length() != n * n || !position.matches("[#O.]*")) throw new Fail(400, "position");

        int cells = n * n;
        int[] colour = new int[cells]; // 0 empty, 1 black, 2 white
        for (int i = 0; i < cells; i++) colour[i] = ".#O".indexOf(position.charAt(i));
        int[][] nb = neighbours(n);

        // Empty regions by flood fill: owner 1/2 if they touch only that colour, 0 otherwise.
        int[] region = new int[cells];
        int[] regionOwner = new int[cells];
        boolean[] seen = new boolean[cells];
        for (int start = 0; start < cells; start++) {
            if (colour[start] != 0 || seen[start]) continue;
            List<Integer> members = new ArrayList<>();
            boolean black = false, white = false;
            members.add(start);
            seen[start] = true;
            for (int k = 0; k < members.size(); k++) {
                for (int q : nb[members.get(k)]) {
                    if (colour[q] == 1) black = true;
                    else if (colour[q] == 2) white = true;
                    else if (!seen[q]) {
                        seen[q] = true;
                        members.add(q);
                    }
                }
            }
            int owner = black && !white ? 1 : white && !black ? 2 : 0;
            for (int q : members) regionOwner[q] = owner;
        }

        // Estimated owner: stones, territory, else nearest stone colour (Manhattan), tie -> neutral.
        int[] est = new int[cells];
        int stones = 0, blackStones = 0, whiteStones = 0, terrB = 0, terrW = 0, estB = 0, estW = 0;
        boolean onlyDame = true;
        for (int i = 0; i < cells; i++) {
            if (colour[i] != 0) {
                est[i] = colour[i];
                stones++;
                if (colour[i] == 1) blackStones++;
                else whiteStones++;
                continue;
            }
            if (regionOwner[i] != 0) {
                est[i] = regionOwner[i];
                if (est[i] == 1) terrB++;
                else terrW++;
            } else {
                int db = nearest(colour, n, i, 1), dw = nearest(colour, n, i, 2);
                est[i] = db < dw ? 1 : dw < db ? 2 : 0;
                boolean adjB = false, adjW = false;
                for (int q : nb[i]) {
                    adjB |= colour[q] == 1;
                    adjW |= colour[q] == 2;
                }
                onlyDame &= adjB && adjW;
            }
            if (est[i] == 1) estB++;
            else if (est[i] == 2) estW++;
        }
        boolean gameOver = stones > 0 && onlyDame;

        // Territory codes on empty points: 1 black, 3 white; both sides' maps are the same.
        double[] territory = new double[cells], owner = new double[cells];
        for (int i = 0; i < cells; i++) {
            if (colour[i] == 0 && est[i] != 0) territory[i] = est[i] == 1 ? 1 : 3;
            owner[i] = est[i] == 1 ? 1 : est[i] == 2 ? 0 : 0.5;
        }
        String ownerMap = numbers(owner);
        String territoryMap = bordered(n, territory);

        Map<String, Object> m = obj("position", position, "board_size", n);
        m.put("score_cb", (double) (blackStones + terrB));
        m.put("score_cw", (double) (whiteStones + terrW));
        m.put("score_jb", (double) terrB);
        m.put("score_jw", (double) terrW);
        m.put("e_score_cb", (double) (blackStones + estB));
        m.put("e_score_cw", (double) (whiteStones + estW));
        m.put("e_score_jb", (double) estB);
        m.put("e_score_jw", (double) estW);
        m.put("game_over", gameOver);
        m.put("territory_black", territoryMap);
        m.put("territory_white", territoryMap);
        m.put("policy_black", bordered(n, policy(colour, regionOwner, nb, 1)));
        m.put("policy_white", bordered(n, policy(colour, regionOwner, nb, 2)));
        m.put("owner_black", ownerMap);
        m.put("owner_white", ownerMap);
        return m;
    }

    static int[][] neighbours(int n) {
        int[][] nb = new int[n * n][];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                List<Integer> l = new ArrayList<>(4);
                if (r > 0) l.add((r - 1) * n + c);
                if (r < n - 1) l.add((r + 1) * n + c);
                if (c > 0) l.add(r * n + c - 1);
                if (c < n - 1) l.add(r * n + c + 1);
                nb[r * n + c] = l.stream().mapToInt(Integer::intValue).toArray();
            }
        }
        return nb;
    }

    /** Manhattan distance from point i to the nearest stone of the colour, MAX_VALUE if none. */
    static int nearest(int[] colour, int n, int i, int which) {
        int best = Integer.MAX_VALUE;
        for (int j = 0; j < colour.length; j++) {
            if (colour[j] == which) best = Math.min(best, Math.abs(j / n - i / n) + Math.abs(j % n - i % n));
        }
        return best;
    }

    /** Move probabilities for one colour: weight (neutral region ? 1 : 0.1) + 2/opponent + 1/own neighbour. */
    static double[] policy(int[] colour, int[] regionOwner, int[][] nb, int me) {
        double[] w = new double[colour.length];
        double sum = 0;
        for (int i = 0; i < colour.length; i++) {
            if (colour[i] != 0) continue;
            w[i] = regionOwner[i] == 0 ? 1 : 0.1;
            for (int q : nb[i]) {
                if (colour[q] == me) w[i] += 1;
                else if (colour[q] != 0) w[i] += 2;
            }
            sum += w[i];
        }
        for (int i = 0; i < w.length && sum > 0; i++) w[i] /= sum;
        return w;
    }

    /** A top-first n*n map as (n+2)^2 numbers: zero border ring, rows bottom-up. */
    static String bordered(int n, double[] v) {
        double[] out = new double[(n + 2) * (n + 2)];
        for (int row = 1; row <= n; row++) {
            int r = n - row; // row 1 is the board's bottom line
            for (int c = 0; c < n; c++) out[row * (n + 2) + c + 1] = v[r * n + c];
        }
        return numbers(out);
    }

    static String numbers(double[] v) {
        StringBuilder sb = new StringBuilder();
        for (double x : v) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(num(x));
        }
        return sb.toString();
    }

    static String num(double x) {
        if (x == Math.rint(x) && Math.abs(x) < 1e15) return Long.toString((long) x);
        return new BigDecimal(x).round(new MathContext(6)).stripTrailingZeros().toPlainString();
    }

    // ---- drift bottles ------------------------------------------------------------------------

    private Object listBottles(Map<String, String> q) {
        checkSign(q, q.get("timestamp") + SIGN_KEY);
        int page, size;
        try {
            page = Integer.parseInt(q.getOrDefault("page", "1").trim());
            size = Integer.parseInt(q.getOrDefault("size", "5").trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "page");
        }
        if (page < 1 || size < 1) throw new Fail(400, "page");
        List<Bottle> all = new ArrayList<>(bottles);
        List<Object> data = new ArrayList<>();
        long from = (long) (page - 1) * size;
        for (long k = from; k < from + size && k < all.size(); k++) {
            Bottle b = all.get(all.size() - 1 - (int) k); // newest first
            data.add(obj("id", b.id, "content", b.content, "wx", b.wx, "gender", b.gender,
                    "publishtime", b.publishtime));
        }
        return obj("data", data);
    }

    private Object readBottle(Map<String, String> f) {
        String id = f.getOrDefault("id", "");
        checkSign(f, f.get("timestamp") + id);
        for (Bottle b : bottles) {
            if (id.equals(b.id)) {
                synchronized (b) {
                    return obj("code", 0, "reads", ++b.reads);
                }
            }
        }
        throw new Fail(404, "id");
    }

    private Object addBottle(Map<String, String> f) {
        checkSign(f, f.get("timestamp") + SIGN_KEY);
        String content = f.getOrDefault("content", ""), wx = f.getOrDefault("wx", "");
        if (content.trim().isEmpty() || wx.trim().isEmpty()) throw new Fail(400, "empty");
        synchronized (bottles) {
            long next = 1;
            for (Bottle b : bottles) {
                try {
                    next = Math.max(next, Long.parseLong(b.id) + 1);
                } catch (NumberFormatException ignored) {
                    // ids seeded by a test need not be numbers
                }
            }
            Bottle b = new Bottle(Long.toString(next), content, wx, f.getOrDefault("gender", ""),
                    LocalDateTime.now().format(TIME));
            bottles.add(b);
            return obj("code", 0, "id", b.id);
        }
    }

    private static void checkSign(Map<String, String> f, String signed) {
        if (f.get("timestamp") == null || !md5Hex(signed.getBytes(StandardCharsets.UTF_8)).equals(f.get("sign"))) {
            throw new Fail(403, "sign");
        }
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- tiny JSON ----------------------------------------------------------------------------

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.space();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char peek() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') {
                    i++;
                    return m;
                }
                do {
                    space();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (comma());
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                } while (comma());
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.parseDouble(s.substring(start, i));
        }

        private boolean comma() {
            if (peek() != ',') return false;
            i++;
            return true;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(e); // \" \\ \/
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (v instanceof String) {
                quote(sb, (String) v);
            } else if (v instanceof Double && !Double.isFinite((Double) v)) {
                sb.append("null");
            } else {
                sb.append(v); // Number, Boolean or null
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
