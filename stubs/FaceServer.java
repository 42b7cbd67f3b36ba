// Stand-in for the face-recognition server (ReadPersons, GetImage, FindFaces, GetProtocols), for runs and tests here.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FaceServer {
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    private static final int GRID = 16;
    /**
     * Sim is a logistic curve over the mean grid difference d (0..1): 0.5 at d = MIDDLE, steep by WIDTH. A re-encoded or
     * slightly cropped same face (d below ~0.07) gets over 0.9; the stored faces differ from each other by d > 0.2 (< 0.1).
     */
    private static final double MIDDLE = 0.15, WIDTH = 0.025;

    private final String serverId;
    private final HttpServer http;
    private final List<Map<String, Object>> persons = new ArrayList<>();
    private final Map<String, double[]> grids = new LinkedHashMap<>();   // ImageId -> face grid
    private final Map<String, byte[]> images = new ConcurrentHashMap<>(); // ImageId -> JPEG bytes
    private final List<Map<String, Object>> protocols = Collections.synchronizedList(new ArrayList<>());

    /** Arguments: port (0 for any free one), server id, data folder (default stubs/data). */
    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 2 ? args[2] : "stubs/data");
        FaceServer s = new FaceServer(Integer.parseInt(args[0]), args[1], dataDir);
        s.http.start();
        System.out.println("FaceServer '" + args[1] + "' listening on http://127.0.0.1:" + s.http.getAddress().getPort()
                + "/ with " + s.persons.size() + " persons from " + dataDir);
    }

    private FaceServer(int port, String serverId, File dataDir) throws IOException {
        this.serverId = serverId;
        File list = new File(dataDir, "persons.txt");
        String stamp = TS.format(Instant.ofEpochMilli(list.lastModified()));
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("PersonId", Long.parseLong(f[0].trim()));
            String[] keys = {"Id", "ImageId", "Surname", "Name", "Patronymic", "Department", "Comment"};
            for (int k = 0; k < keys.length; k++) p.put(keys[k], f[k + 1]);
            p.put("Timestamp", stamp);
            p.put("Sim", 0.0);
            persons.add(p);
            byte[] jpeg = Files.readAllBytes(new File(dataDir, f[2] + ".jpg").toPath());
            images.put(f[2], jpeg);
            grids.put(f[2], grid(ImageIO.read(new ByteArrayInputStream(jpeg))));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().split("/");
            String name = path.length > 1 ? path[1] : "";
            if (name.equals("GetImage")) {
                if (path.length != 4 || !serverId.equals(path[2])) { error(ex, 404, "unknown server_id"); return; }
                byte[] jpeg = images.get(path[3]);
                if (jpeg == null) { error(ex, 404, "unknown image id"); return; }
                send(ex, 200, "image/jpeg", jpeg);
                return;
            }
            if (!name.equals("ReadPersons") && !name.equals("FindFaces") && !name.equals("GetProtocols")) { error(ex, 404, "unknown path"); return; }
            Object parsed = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            if (!(parsed instanceof Map)) { error(ex, 400, "JSON object expected"); return; }
            Map<?, ?> req = (Map<?, ?>) parsed;
            if (!serverId.equals(req.get("server_id"))) { error(ex, 404, "unknown server_id"); return; }
            Map<String, Object> answer = name.equals("ReadPersons") ? readPersons(req)
                    : name.equals("FindFaces") ? findFaces(req) : getProtocols(req);
            if (answer == null) { error(ex, 400, "image is not a decodable picture"); return; }
            send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            error(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    private Map<String, Object> readPersons(Map<?, ?> req) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Total", persons.size());
        r.put("PersonList", page(persons, num(req, "page", 1), num(req, "pageSize", 100500)));
        r.put("Source", "stub");
        r.put("Status", "OK");
        return r;
    }

    private Map<String, Object> findFaces(Map<?, ?> req) {
        long started = System.currentTimeMillis();
        byte[] jpeg;
        BufferedImage img;
        try {
            jpeg = Base64.getMimeDecoder().decode(String.valueOf(req.get("image")));
            img = ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
        if (img == null) return null;
        double[] probe = grid(img);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : persons) {
            Map<String, Object> hit = new LinkedHashMap<>(p);
            hit.put("Sim", sim(probe, grids.get((String) p.get("ImageId"))));
            found.add(hit);
        }
        found.sort((a, b) -> Double.compare((Double) b.get("Sim"), (Double) a.get("Sim")));
        found = page(found, 1, num(req, "findPersons", 100));

        String now = TS.format(Instant.now());
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> p : found) {
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("sim", p.get("Sim"));
            h.put("id", p.get("ImageId"));
            h.put("timestamp", now);
            for (String k : new String[]{"Surname", "Name", "Patronymic", "Comment", "Department"}) h.put(k.toLowerCase(), p.get(k));
            hits.add(h);
        }
        String eventImageId = UUID.randomUUID().toString().toUpperCase();
        images.put(eventImageId, jpeg); // the probe picture is served as the event's image
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("timestamp", now);
        event.put("camera_id", "1");
        event.put("camera_name", "stub camera");
        event.put("id", eventImageId);
        event.put("Hits", hits);
        protocols.add(event);

        Map<String, Object> face = new LinkedHashMap<>();
        face.put("faceRectLeft", 0);
        face.put("faceRectTop", 0);
        face.put("faceRectWidth", img.getWidth());
        face.put("faceRectHeight", img.getHeight());
        face.put("PersonList", found);
        face.put("ProcessedPersons", persons.size());
        face.put("ProcessedPersonsDuration", (int) (System.currentTimeMillis() - started));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("FaceList", List.of(face));
        return r;
    }

    private Map<String, Object> getProtocols(Map<?, ?> req) {
        String from = str(req, "dateTimeFrom", "0000");
        String to = str(req, "dateTimeTo", "9999");
        List<Map<String, Object>> matching = new ArrayList<>();
        synchronized (protocols) {
            for (int i = protocols.size() - 1; i >= 0; i--) { // newest first
                String t = (String) protocols.get(i).get("timestamp");
                if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0) matching.add(protocols.get(i));
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ProtocolsTotal", matching.size());
        r.put("Protocols", page(matching, num(req, "page", 1), num(req, "pageSize", 1000)));
        r.put("Status", "OK");
        return r;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        long from = (long) (Math.max(page, 1) - 1) * Math.max(size, 0);
        long to = Math.min(all.size(), from + Math.max(size, 0));
        return from >= to ? new ArrayList<>() : new ArrayList<>(all.subList((int) from, (int) to));
    }

    private static int num(Map<?, ?> req, String key, int def) {
        Object v = req.get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    private static String str(Map<?, ?> req, String key, String def) {
        Object v = req.get(key);
        return v instanceof String ? (String) v : def;
    }

    /** Average RGB of each cell of a GRID x GRID split of the picture, 0..255. */
    private static double[] grid(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        double[] g = new double[GRID * GRID * 3];
        int[] count = new int[GRID * GRID];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y * GRID / h) * GRID + x * GRID / w, rgb = img.getRGB(x, y);
                g[c * 3] += (rgb >> 16) & 255;
                g[c * 3 + 1] += (rgb >> 8) & 255;
                g[c * 3 + 2] += rgb & 255;
                count[c]++;
            }
        }
        for (int i = 0; i < g.length; i++) g[i] /= Math.max(count[i / 3], 1);
        return g;
    }

    private static double sim(double[] a, double[] b) {
        double diff = 0;
        for (int i = 0; i < a.length; i++) diff += Math.abs(a[i] - b[i]);
        double s = 1 / (1 + Math.exp((diff / a.length / 255 - MIDDLE) / WIDTH));
        return Math.round(s * 10000) / 10000.0;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Status", "Error");
        r.put("Message", message);
        send(ex, code, "application/json; charset=utf-8", Json.write(r).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers (as Double), true/false/null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String k = (String) value();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("bad JSON at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("bad JSON at " + i);
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c != '\\') { b.append(c); continue; }
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': b.append('\n'); break;
                        case 'r': b.append('\r'); break;
                        case 't': b.append('\t'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(c);
                    }
                }
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("'" + c + "' expected at " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    write(b.append(sep), String.valueOf(e.getKey()));
                    write(b.append(':'), e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) { b.append(sep); write(b, o); sep = ","; }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v); // Number, Boolean or null
            }
        }
    }
}
