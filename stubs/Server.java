// Stand-in for the dorranor server (Prefs.LIVE_SERVER), which can't be had here. It answers the three
// calls the app makes: POST /api/replies (a stand-in for the reply model), GET /api/usage and
// POST /api/report. Run: java stubs/Server.java PORT [RECORDS]; records go to stubs/records.txt by default.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Server {
    static Path records;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        records = Path.of(args.length > 1 ? args[1] : "stubs/records.txt");
        HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
        s.createContext("/", Server::handle);
        s.start();
        System.out.println("dorranor stand-in on port " + port + ", records in " + records);
    }

    static void handle(HttpExchange x) throws IOException {
        String call = x.getRequestMethod() + " " + x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String out;
        try {
            switch (call) {
                case "POST /api/replies": out = replies(body.isBlank() ? Map.of() : obj(new Json(body).value())); break;
                case "GET /api/usage": out = usage(); break;
                case "POST /api/report": {
                    Map<String, Object> r = body.isBlank() ? Map.of() : obj(new Json(body).value());
                    String text = str(r.get("text")).trim();
                    if (text.isEmpty()) { code = 400; out = "{\"error\":\"text is empty\"}"; break; }
                    record("report\t" + System.currentTimeMillis() + "\t" + str(r.get("source")).replaceAll("\\s", " ")
                        + "\t" + text.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t"));
                    out = "{\"ok\":true}";
                    break;
                }
                default: code = 404; out = "{\"error\":" + quote("no such call: " + call) + "}";
            }
        } catch (RuntimeException e) {
            code = 400; out = "{\"error\":" + quote("bad request: " + e.getMessage()) + "}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    // Three replies to the last line that is not the user's own, else the full text, else the image's size.
    static String replies(Map<String, Object> r) throws IOException {
        String about = "";
        if (r.get("lines") instanceof List<?> lines)
            for (Object o : lines) {
                Map<String, Object> l = obj(o);
                if (!Boolean.TRUE.equals(l.get("mine")) && !str(l.get("text")).isBlank()) about = str(l.get("text"));
            }
        if (about.isBlank()) about = str(r.get("full")).trim();
        if (about.isBlank() && !str(r.get("image")).isEmpty()) about = "this picture (" + pngSize(str(r.get("image"))) + ")";
        if (about.isBlank()) throw new IllegalArgumentException("nothing to reply to");
        if (about.length() > 40) about = about.substring(0, 40) + "\u2026";
        boolean hinglish = "hinglish".equals(r.get("lang"));
        String[] t = switch (str(r.get("tone"))) {
            case "flirty" -> hinglish
                ? new String[]{"\"%s\"? Tum bhi na \uD83D\uDE09", "Sirf tumhare liye \"%s\"", "Aise baatein karoge toh smile aa jayegi"}
                : new String[]{"\"%s\"? You always know what to say \uD83D\uDE09", "Only if it's you and \"%s\"", "Stop, you're making me smile"};
            case "professional" -> hinglish
                ? new String[]{"Ji, \"%s\" note kar liya hai.", "Main \"%s\" par jaldi update dunga.", "Kya aap thoda detail share kar sakte hain?"}
                : new String[]{"Thank you for your message about \"%s\".", "Noted, I will follow up on \"%s\" shortly.", "Could you share a few more details?"};
            default -> hinglish
                ? new String[]{"Haan yaar, \"%s\" sahi hai!", "Achha, \"%s\"? Batao aur", "Theek hai, done"}
                : new String[]{"Haha, \"%s\", tell me more!", "Wait, \"%s\"? What happened?", "Sounds good to me"};
        };
        record("reply\t" + LocalDate.now());
        StringBuilder sb = new StringBuilder("{\"replies\":[");
        for (int i = 0; i < t.length; i++) sb.append(i > 0 ? "," : "").append(quote(String.format(t[i], about)));
        return sb.append("]}").toString();
    }

    static String pngSize(String b64) {
        byte[] b = Base64.getDecoder().decode(b64);
        if (b.length < 24) return "unknown size";
        int w = ((b[16] & 255) << 24) | ((b[17] & 255) << 16) | ((b[18] & 255) << 8) | (b[19] & 255);
        int h = ((b[20] & 255) << 24) | ((b[21] & 255) << 16) | ((b[22] & 255) << 8) | (b[23] & 255);
        return w + "x" + h;
    }

    // The replies counted on each of the last seven days, oldest first.
    static String usage() throws IOException {
        List<String> lines = Files.exists(records) ? Files.readAllLines(records) : List.of();
        StringBuilder sb = new StringBuilder("{\"days\":[");
        for (int i = 6; i >= 0; i--) {
            String day = "reply\t" + LocalDate.now().minusDays(i);
            sb.append(lines.stream().filter(day::equals).count()).append(i > 0 ? "," : "");
        }
        return sb.append("]}").toString();
    }

    static synchronized void record(String line) throws IOException {
        Files.writeString(records, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static String str(Object o) { return o instanceof String s ? s : ""; }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new IllegalArgumentException("expected an object");
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // A small JSON reader: objects, arrays, strings, numbers, true, false, null.
    static class Json {
        final String s; int i;
        Json(String s) { this.s = s; }

        Object value() {
            skip();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>(); i++; skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip(); String k = string(); skip(); expect(':');
                    m.put(k, value()); skip();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>(); i++; skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); skip();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("unexpected '" + c + "'");
            return Double.parseDouble(s.substring(start, i));
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
            i++;
            return sb.toString();
        }

        void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("expected '" + c + "'"); }
        void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
