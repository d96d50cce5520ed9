// Symbol store stand-in (see README): a small working replacement for the server that the plugin
// uploads to. It serves exactly the endpoints that OkHttpNetworkService calls and keeps everything
// under one folder. Start: java stubs/symbol-store/SymbolStore.java <port> <folder>
//   uploads (multipart: app_id, api_token, build_id, file_name, file)
//       -> <folder>/<app_id>/<build_id>/<kind>/<file_name>
//   NDK handshake (JSON: app_id, api_token, build_id, archs: {arch: {library: hash}})
//       -> stored as <folder>/<app_id>/<build_id>/ndk_handshake/<n>.json, answered with
//          {"archs": {arch: [libraries whose hash it does not hold yet]}}
//   build data (JSON) -> <folder>/build-data/<n>.json
// An upload or handshake without an app id or API token gets 400.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Every request body is read whole, and handle routes it by path; any RuntimeException, such as
 * malformed JSON or a name that resolves outside the root folder, becomes a 400 carrying its
 * message. An NDK upload whose file_name has the form arch/library also reads its build's
 * highest-numbered handshake and writes an empty marker at
 * <app_id>/symbols/<arch>/<library>/<hash>. A later handshake lists a library as missing exactly
 * when that marker is absent, and it leaves out any arch with nothing missing. A library therefore
 * counts as held only after a handshake named its hash and its upload then arrived.
 */
public class SymbolStore {
    private static final Map<String, String> UPLOAD_KINDS = Map.of(
        "/v2/store/proguard", "proguard",
        "/v2/store/ndk", "ndk",
        "/v2/store/il2cpp", "il2cpp",
        "/v2/store/sourcemap", "sourcemap");
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static Path root;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        root = Paths.get(args[1]).toAbsolutePath();
        Files.createDirectories(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SymbolStore::handle);
        server.start();
        System.out.println("Symbol store stand-in listening on 127.0.0.1:" + port + ", storing in " + root);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "only POST is served");
            } else if (UPLOAD_KINDS.containsKey(path)) {
                upload(exchange, UPLOAD_KINDS.get(path), body);
            } else if (path.equals("/v2/store/ndk/handshake")) {
                handshake(exchange, body);
            } else if (path.equals("/v2/store/build-data")) {
                Path file = root.resolve("build-data").resolve(next() + ".json");
                write(file, body);
                answer(exchange, 200, "{}");
            } else {
                answer(exchange, 404, "unknown endpoint " + path);
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, String.valueOf(e.getMessage()));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
    }

    private static void upload(HttpExchange exchange, String kind, byte[] body) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            answer(exchange, 400, "multipart body expected");
            return;
        }
        Map<String, byte[]> parts = multipart(body, contentType.substring(at + "boundary=".length()).replace("\"", ""));
        String appId = text(parts.get("app_id"));
        String token = text(parts.get("api_token"));
        String buildId = text(parts.get("build_id"));
        String fileName = text(parts.get("file_name"));
        if (appId.isEmpty() || token.isEmpty()) {
            answer(exchange, 400, "app id and API token are required");
            return;
        }
        if (buildId.isEmpty() || fileName.isEmpty() || !parts.containsKey("file")) {
            answer(exchange, 400, "build id, file name and file are required");
            return;
        }
        write(safe(root, appId, buildId, kind, fileName), parts.get("file"));
        if (kind.equals("ndk")) {
            holdSymbol(appId, buildId, fileName);
        }
        answer(exchange, 200, "{}");
    }

    /**
     * Marks the uploaded library as held, under the hash its build's last handshake named.
     */
    private static void holdSymbol(String appId, String buildId, String fileName) throws IOException {
        String[] archAndLibrary = fileName.split("/", 2);
        Path handshakes = safe(root, appId, buildId, "ndk_handshake");
        if (archAndLibrary.length < 2 || !Files.isDirectory(handshakes)) {
            return;
        }
        Path last;
        try (Stream<Path> files = Files.list(handshakes)) {
            last = files.max((a, b) -> Long.compare(number(a), number(b))).orElse(null);
        }
        if (last == null) {
            return;
        }
        Object hash = map(map(map(new Json(Files.readString(last)).value()).get("archs")).get(archAndLibrary[0]))
            .get(archAndLibrary[1]);
        if (hash instanceof String) {
            write(safe(root, appId, "symbols", archAndLibrary[0], archAndLibrary[1], (String) hash), new byte[0]);
        }
    }

    private static void handshake(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, Object> request = map(new Json(new String(body, StandardCharsets.UTF_8)).value());
        String appId = request.get("app_id") instanceof String ? (String) request.get("app_id") : "";
        String token = request.get("api_token") instanceof String ? (String) request.get("api_token") : "";
        String buildId = request.get("build_id") instanceof String ? (String) request.get("build_id") : "none";
        if (appId.isEmpty() || token.isEmpty()) {
            answer(exchange, 400, "app id and API token are required");
            return;
        }
        write(safe(root, appId, buildId, "ndk_handshake", next() + ".json"), body);
        StringBuilder answer = new StringBuilder("{\"archs\":{");
        String separator = "";
        for (Map.Entry<String, Object> arch : map(request.get("archs")).entrySet()) {
            List<String> missing = new ArrayList<>();
            for (Map.Entry<String, Object> library : map(arch.getValue()).entrySet()) {
                if (!Files.exists(safe(root, appId, "symbols", arch.getKey(), library.getKey(), String.valueOf(library.getValue())))) {
                    missing.add("\"" + Json.escape(library.getKey()) + "\"");
                }
            }
            if (!missing.isEmpty()) {
                answer.append(separator).append('"').append(Json.escape(arch.getKey())).append("\":[")
                    .append(String.join(",", missing)).append(']');
                separator = ",";
            }
        }
        answer(exchange, 200, answer.append("}}").toString());
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int end = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                byte[] content = new byte[Math.max(0, end - 2 - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Path safe(Path base, String... segments) {
        Path path = base;
        for (String segment : segments) {
            path = path.resolve(segment);
        }
        path = path.normalize();
        if (!path.startsWith(base)) {
            throw new IllegalArgumentException("bad name");
        }
        return path;
    }

    private static long number(Path file) {
        return Long.parseLong(file.getFileName().toString().replace(".json", ""));
    }

    private static String next() {
        return System.currentTimeMillis() + String.format("%04d", COUNTER.incrementAndGet() % 10000);
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    private static void write(Path file, byte[] content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Just enough JSON reading for the handshake: objects, arrays, strings, numbers, literals.
     */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') {
                    at++;
                    return object;
                }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    object.put(key, value());
                    skip();
                } while (text.charAt(at++) == ',');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') {
                    at++;
                    return array;
                }
                do {
                    array.add(value());
                    skip();
                } while (text.charAt(at++) == ',');
                return array;
            }
            if (c == '"') {
                return string();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String literal = text.substring(start, at);
            return literal.equals("null") ? null : literal.equals("true") || literal.equals("false")
                ? (Object) Boolean.valueOf(literal) : Double.valueOf(literal);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (text.charAt(at) != '"') {
                char c = text.charAt(at++);
                if (c == '\\') {
                    char e = text.charAt(at++);
                    if (e == 'u') {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    } else {
                        out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    out.append(c);
                }
            }
            at++;
            return out.toString();
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) {
                throw new IllegalArgumentException("bad JSON at " + (at - 1));
            }
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        static String escape(String value) {
            return value.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    }
}
