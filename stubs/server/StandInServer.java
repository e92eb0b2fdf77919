/*
 * StandInServer: the stand-in for the app's own server, which can't be had.
 *
 * It answers the /api/ paths that the app's code calls (listed in route()) with the JSON that
 * their callers read, and serves the files uploaded to it and the pictures and voice clips that
 * the data file names.
 * It answers from state kept in memory: seeded from the data file given as the first argument,
 * and changed by the requests.
 * It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, with server.p12 from the folder of
 * the data file) and prints "ready" once both listen. Host names are not told apart.
 *
 * Run: java -cp gson-2.10.1.jar stubs/server/StandInServer.java stubs/server/data.json
 *
 * Dates in the data file are "yyyy-MM-dd HH:mm:ss" (UTC) or relative to the start of the server,
 * such as "now-30m" or "now-1d-2h" (units d, h, m).
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String FILE_HOST = "http://video.app.example";
    static final int COMMENTS_PAGE_SIZE = 10;
    static final int VIDEOS_PAGE_SIZE = 3;
    static final int PROGRAMMES_PAGE_SIZE = 3;

    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(args.length > 0 ? args[0] : "stubs/server/data.json").toAbsolutePath();
        Store store = new Store(dataFile);
        Handler handler = new Handler(store);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dataFile.getParent().resolve("server.p12"))));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool());

        http.start();
        https.start();
        System.out.println("ready");
    }

    static SSLContext sslContext(Path keyStoreFile) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE_FORMAT);
    }

    /** Gives an absolute date for a date of the data file; null stays null. */
    static String resolveDate(String value, LocalDateTime start) {
        if (value == null || !value.startsWith("now")) {
            return value;
        }
        LocalDateTime date = start;
        Matcher matcher = Pattern.compile("([+-])(\\d+)([dhm])").matcher(value.substring(3));
        while (matcher.find()) {
            long amount = Long.parseLong(matcher.group(2)) * (matcher.group(1).equals("-") ? -1 : 1);
            switch (matcher.group(3)) {
                case "d":
                    date = date.plusDays(amount);
                    break;
                case "h":
                    date = date.plusHours(amount);
                    break;
                default:
                    date = date.plusMinutes(amount);
                    break;
            }
        }
        return date.format(DATE_FORMAT);
    }

    /* ---------------------------------------------------------------- the state */

    static class User {
        long id;
        String username;
        String password;
        String displayname;
        String email;
        String photo_url;
        boolean is_admin;
        String country;
        long watching;
        List<Long> bookmarks = new ArrayList<>();
    }

    static class Channel {
        long id;
        String country;
        String title;
        String description;
        String type;
        String slug;
        String thumb;
        long sort_key;
    }

    static class Programme {
        long id;
        long channel_id;
        String title;
        String type;
        String thumb;
        boolean live;
        String start_date;
        String end_date;
        long like_count;
        int stat_watched;
    }

    static class Video {
        long id;
        long programme_id;
        String title;
        String video;
        String youtube;
    }

    static class Discussion {
        long id;
        String title;
        String attachment_url;
        long channel_id;
        long programme_id;
        String create_date;
    }

    static class Comment {
        long id;
        long user_id;
        String type;
        String comment;
        String entity_type;
        long entity_id;
        String create_date;
        List<Long> likes = new ArrayList<>();
        JsonObject widget_data;
        Map<Long, Integer> votes = new LinkedHashMap<>();
        List<String> responses = new ArrayList<>();
    }

    static class Seed {
        List<User> users = new ArrayList<>();
        List<Channel> channels = new ArrayList<>();
        List<Programme> programmes = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        List<Discussion> discussions = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class StoredFile {
        final String contentType;
        final byte[] bytes;

        StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    static class Store {
        final Seed data;
        final Map<String, Long> tokens = new HashMap<>();
        final Map<String, StoredFile> files = new HashMap<>();
        final Set<String> seededPaths = new HashSet<>();
        final SecureRandom random = new SecureRandom();
        long lastCommentId;
        long lastUploadId;

        Store(Path dataFile) throws IOException {
            String json = Files.readString(dataFile, StandardCharsets.UTF_8);
            data = new Gson().fromJson(json, Seed.class);
            collectPaths(JsonParser.parseString(json));

            LocalDateTime start = LocalDateTime.now(ZoneOffset.UTC);
            for (Programme programme : data.programmes) {
                programme.start_date = resolveDate(programme.start_date, start);
                programme.end_date = resolveDate(programme.end_date, start);
            }
            for (Discussion discussion : data.discussions) {
                discussion.create_date = resolveDate(discussion.create_date, start);
            }
            for (Comment comment : data.comments) {
                comment.create_date = resolveDate(comment.create_date, start);
                lastCommentId = Math.max(lastCommentId, comment.id);
            }
        }

        /** Keeps the path of every URL of the data file, so that those files can be served. */
        private void collectPaths(JsonElement element) {
            if (element.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    collectPaths(entry.getValue());
                }
            } else if (element.isJsonArray()) {
                for (JsonElement item : element.getAsJsonArray()) {
                    collectPaths(item);
                }
            } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                // A flash message holds its picture URL after the second '|'.
                for (String part : element.getAsString().split("\\|")) {
                    if (part.startsWith("http://") || part.startsWith("https://")) {
                        seededPaths.add(URI.create(part).getPath());
                    }
                }
            }
        }

        String newToken() {
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        }

        User userByToken(String token) {
            Long id = token == null ? null : tokens.get(token);
            return id == null ? null : user(id);
        }

        /** The first of the items that passes the test, or null. */
        static <T> T first(List<T> items, Predicate<T> test) {
            for (T item : items) {
                if (test.test(item)) {
                    return item;
                }
            }
            return null;
        }

        User user(long id) {
            return first(data.users, user -> user.id == id);
        }

        User userByName(String username) {
            return first(data.users, user -> user.username.equals(username));
        }

        Channel channel(long id) {
            return first(data.channels, channel -> channel.id == id);
        }

        Programme programme(long id) {
            return first(data.programmes, programme -> programme.id == id);
        }

        Programme liveProgramme(long channelId) {
            return first(data.programmes, programme -> programme.channel_id == channelId && programme.live);
        }

        Discussion discussion(long id) {
            return first(data.discussions, discussion -> discussion.id == id);
        }

        Comment comment(long id) {
            return first(data.comments, comment -> comment.id == id);
        }

        /** The comments of an entity, newest first. */
        List<Comment> comments(String entityType, long entityId) {
            List<Comment> list = new ArrayList<>();
            for (Comment comment : data.comments) {
                if (comment.entity_type.equals(entityType) && comment.entity_id == entityId) {
                    list.add(comment);
                }
            }
            list.sort(Comparator.comparing((Comment comment) -> comment.create_date)
                    .thenComparingLong(comment -> comment.id).reversed());
            return list;
        }

        int watching(long channelId) {
            int count = 0;
            for (User user : data.users) {
                if (user.watching == channelId) {
                    count++;
                }
            }
            return count;
        }

        /** Stores the bytes of an upload and gives the path that serves them back. */
        String storeFile(Part part) {
            lastUploadId++;
            String name = part.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.isEmpty()) {
                name = "file";
            }
            String path = "/uploads/" + lastUploadId + "/" + name;
            String contentType = part.contentType;
            if (contentType == null || contentType.isEmpty() || contentType.equals("application/octet-stream")) {
                contentType = URLConnection.guessContentTypeFromName(name);
            }
            files.put(path, new StoredFile(contentType == null ? "application/octet-stream" : contentType, part.bytes));
            return path;
        }
    }

    /* ---------------------------------------------------------------- the requests */

    static class Part {
        String name;
        String filename;
        String contentType;
        byte[] bytes;
    }

    static class Request {
        String path;
        final Map<String, String> params = new HashMap<>();
        Part file;

        String param(String name) {
            return params.get(name);
        }

        long longParam(String name) {
            try {
                return Long.parseLong(params.getOrDefault(name, "").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** A value never hides an earlier non-empty one with an empty one (logout sends both). */
        void put(String name, String value) {
            if (value.isEmpty() && params.containsKey(name)) {
                return;
            }
            params.put(name, value);
        }

        static Request read(HttpExchange exchange) throws IOException {
            Request request = new Request();
            URI uri = exchange.getRequestURI();
            request.path = uri.getPath();
            request.readForm(uri.getRawQuery());

            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                request.readMultipart(body, contentType);
            } else if (body.length > 0) {
                request.readForm(new String(body, StandardCharsets.UTF_8));
            }
            return request;
        }

        void readForm(String form) {
            if (form == null) {
                return;
            }
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = equals >= 0 ? pair.substring(0, equals) : pair;
                String value = equals >= 0 ? pair.substring(equals + 1) : "";
                put(decode(name), decode(value));
            }
        }

        static String decode(String value) {
            try {
                return URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return value;
            }
        }

        void readMultipart(byte[] body, String contentType) {
            Matcher matcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!matcher.find()) {
                return;
            }
            byte[] delimiter = ("--" + matcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int position = indexOf(body, delimiter, 0);
            while (position >= 0) {
                int start = position + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the delimiter
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headersEnd < 0 || headersEnd > next) {
                    break;
                }
                readPart(new String(body, start, headersEnd - start, StandardCharsets.UTF_8),
                        Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)));
                position = next;
            }
        }

        private void readPart(String headers, byte[] content) {
            Part part = new Part();
            for (String header : headers.split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerValue(header, "name");
                    part.filename = headerValue(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            part.bytes = content;
            if (part.filename != null) {
                file = part;
            } else if (part.name != null) {
                put(part.name, new String(content, StandardCharsets.UTF_8));
            }
        }

        private static String headerValue(String header, String key) {
            Matcher matcher = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(header);
            return matcher.find() ? matcher.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /* ---------------------------------------------------------------- the answers */

    static class Handler implements HttpHandler {
        private final Store store;
        private final Map<String, byte[]> generated = new HashMap<>();

        Handler(Store store) {
            this.store = store;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                Request request = Request.read(exchange);
                String path = request.path.replaceAll("/+$", "");
                if (path.startsWith("/api/")) {
                    JsonObject answer;
                    synchronized (store) {
                        answer = route(path, request);
                    }
                    if (answer == null) {
                        send(exchange, 404, "application/json; charset=utf-8", notFound().toString());
                    } else {
                        send(exchange, 200, "application/json; charset=utf-8", answer.toString());
                    }
                } else {
                    serveFile(exchange, request.path);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "application/json; charset=utf-8",
                        ko("server", String.valueOf(e)).toString());
            } finally {
                exchange.close();
            }
        }

        private void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
            send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        private void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }

        private void serveFile(HttpExchange exchange, String path) throws IOException {
            StoredFile file;
            synchronized (store) {
                file = store.files.get(path);
            }
            if (file != null) {
                send(exchange, 200, file.contentType, file.bytes);
            } else if (store.seededPaths.contains(path) && path.endsWith(".wav")) {
                send(exchange, 200, "audio/wav", wav());
            } else if (store.seededPaths.contains(path) && path.matches(".*\\.(png|jpe?g|gif)$")) {
                send(exchange, 200, "image/png", png(path));
            } else {
                send(exchange, 404, "application/json; charset=utf-8", notFound().toString());
            }
        }

        /** A small PNG of one colour, the same for the same path. */
        private synchronized byte[] png(String path) throws IOException {
            byte[] bytes = generated.get(path);
            if (bytes == null) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Color color = Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
                for (int x = 0; x < 64; x++) {
                    for (int y = 0; y < 64; y++) {
                        image.setRGB(x, y, color.getRGB());
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                bytes = out.toByteArray();
                generated.put(path, bytes);
            }
            return bytes;
        }

        /** Half a second of a 440 Hz tone: 8 kHz, 8 bits, mono. */
        private static byte[] wav() {
            int samples = 4000;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
            writeInt(out, 36 + samples);
            out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            writeInt(out, 16);
            writeShort(out, 1);
            writeShort(out, 1);
            writeInt(out, 8000);
            writeInt(out, 8000);
            writeShort(out, 1);
            writeShort(out, 8);
            out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
            writeInt(out, samples);
            for (int i = 0; i < samples; i++) {
                out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
            }
            return out.toByteArray();
        }

        private static void writeInt(ByteArrayOutputStream out, int value) {
            writeShort(out, value & 0xffff);
            writeShort(out, value >>> 16);
        }

        private static void writeShort(ByteArrayOutputStream out, int value) {
            out.write(value & 0xff);
            out.write((value >>> 8) & 0xff);
        }

        /** Gives the answer of an API path, or null for a path that is not one. */
        private JsonObject route(String path, Request request) {
            String[] segments = path.substring("/api/".length()).split("/");
            String name = String.join("/", segments);
            switch (name) {
                case "account/login":
                    return login(request);
                case "account/logout":
                    return logout(request);
                case "account/update_display_name":
                    return updateDisplayName(request);
                case "account/media/upload":
                    return upload(request);
                case "account/live/set_country":
                    return setCountry(request);
                case "live/channel_programmes":
                    return channelProgrammes(request);
                case "account/action/comment":
                    return postComment(request);
                case "account/action/comment/like":
                    return like(request);
                case "account/action/widget":
                    return widget(request);
                case "account/action/bookmarked":
                    return bookmarked(request);
                case "live/discussions":
                    return discussions(request);
                case "channel/list":
                    return channelList();
                case "telechat/admin/set_live_programme":
                    return setLiveProgramme(request);
                default:
                    break;
            }
            String prefix = segments.length > 1 ? name.substring(0, name.lastIndexOf('/')) : "";
            long id = number(segments[segments.length - 1]);
            switch (prefix) {
                case "account/live/set_channel":
                    return setChannel(request, id);
                case "comments/channel":
                    return channelComments(request, id);
                case "comments/live_discussion":
                    return discussionComments(request, id);
                case "live/previous_programmes":
                    return previousProgrammes(request, id);
                case "channel/channel_programme":
                    return adminProgrammes(id);
                default:
                    break;
            }
            if (segments.length == 4 && name.startsWith("channel_programme/videos/")) {
                return videos(number(segments[2]), id);
            }
            return null;
        }

        private static long number(String value) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /* -------------------------------------------------------- account */

        private JsonObject login(Request request) {
            String username = request.param("username");
            String password = request.param("password");
            if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                return ko("login", "Username and password are required");
            }
            User user = store.userByName(username);
            if (user == null || user.password == null || !user.password.equals(password)) {
                return ko("login", "Wrong username or password");
            }
            String token = store.newToken();
            store.tokens.put(token, user.id);
            JsonObject answer = ok();
            answer.addProperty("api_token", token);
            JsonObject json = new JsonObject();
            json.addProperty("id", user.id);
            json.addProperty("username", user.username);
            json.addProperty("displayname", text(user.displayname));
            json.addProperty("email", text(user.email));
            json.addProperty("photo_url", text(user.photo_url));
            json.addProperty("is_admin", user.is_admin);
            answer.add("user", json);
            return answer;
        }

        private JsonObject logout(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            store.tokens.remove(request.param("api_token"));
            if (!store.tokens.containsValue(user.id)) {
                user.watching = 0;
            }
            return ok();
        }

        private JsonObject updateDisplayName(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            String name = request.param("name") == null ? "" : request.param("name").trim();
            if (name.isEmpty()) {
                return ko("name", "The name can't be empty");
            }
            user.displayname = name;
            JsonObject answer = ok();
            answer.addProperty("display_name", name);
            return answer;
        }

        private JsonObject upload(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            if (request.file == null) {
                return ko("file", "No file was sent");
            }
            String intent = request.param("intent");
            Comment selfie = null;
            if ("widget-upload".equals(intent)) {
                selfie = store.comment(request.longParam("comment_id"));
                if (selfie == null || !selfie.type.equals("widget-4")) {
                    return ko("comment_id", "No selfie widget with that id");
                }
            }
            String path = store.storeFile(request.file);
            if ("profile-picture-upload".equals(intent)) {
                user.photo_url = "http://videohost.example" + path;
            } else if (selfie != null) {
                selfie.responses.add(FILE_HOST + path);
            }
            JsonObject answer = ok();
            JsonObject attachment = new JsonObject();
            attachment.addProperty("path", path);
            answer.add("attachment", attachment);
            return answer;
        }

        private JsonObject setCountry(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            String code = request.param("country_code");
            if (code == null || code.isEmpty()) {
                return ko("country_code", "A country code is required");
            }
            user.country = code.toUpperCase();
            return ok();
        }

        private JsonObject setChannel(Request request, long channelId) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            if (store.channel(channelId) == null) {
                return ko("channel", "No channel with that id");
            }
            user.watching = channelId;
            JsonObject answer = ok();
            answer.addProperty("_check", store.watching(channelId));
            return answer;
        }

        /* -------------------------------------------------------- channels and programmes */

        private JsonObject channelProgrammes(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            String code = request.param("country_code");
            if (code == null || code.isEmpty() || code.equals("null")) {
                code = user.country;
            }
            List<Channel> channels = new ArrayList<>();
            for (Channel channel : store.data.channels) {
                if (channel.country.equalsIgnoreCase(String.valueOf(code))) {
                    channels.add(channel);
                }
            }
            channels.sort(Comparator.comparingLong((Channel channel) -> channel.sort_key).reversed());
            JsonArray entries = new JsonArray();
            for (Channel channel : channels) {
                JsonObject entry = new JsonObject();
                entry.add("channel", channelJson(channel));
                entry.addProperty("watching_now", store.watching(channel.id));
                entry.addProperty("sort_key", channel.sort_key);
                Programme live = store.liveProgramme(channel.id);
                if (live == null) {
                    entry.addProperty("channel_programme", false);
                } else {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", live.id);
                    json.addProperty("channel_id", live.channel_id);
                    json.addProperty("title", live.title);
                    json.addProperty("thumb", live.thumb);
                    json.addProperty("watching_now", store.watching(channel.id));
                    json.addProperty("start_date", live.start_date);
                    entry.add("channel_programme", json);
                }
                entries.add(entry);
            }
            return entries(entries);
        }

        private JsonObject previousProgrammes(Request request, long channelId) {
            if (store.channel(channelId) == null) {
                return ko("channel", "No channel with that id");
            }
            String now = now();
            List<Programme> ended = new ArrayList<>();
            for (Programme programme : store.data.programmes) {
                // One that is not live and has begun has ended, whether or not its end is known
                if (programme.channel_id == channelId && !programme.live && programme.start_date.compareTo(now) <= 0
                        && (programme.end_date == null || programme.end_date.compareTo(now) <= 0)) {
                    ended.add(programme);
                }
            }
            ended.sort(Comparator.comparing((Programme programme) -> programme.start_date).reversed());
            // Pages 0 and 1 (or no page) are the first
            int first = (int) (Math.max(request.longParam("page"), 1) - 1) * PROGRAMMES_PAGE_SIZE;
            JsonArray entries = new JsonArray();
            for (int i = first; i < ended.size() && i < first + PROGRAMMES_PAGE_SIZE; i++) {
                entries.add(programmeJson(ended.get(i)));
            }
            return entries(entries);
        }

        private JsonObject videos(long programmeId, long page) {
            if (store.programme(programmeId) == null) {
                return ko("channel_programme", "No programme with that id");
            }
            List<Video> videos = new ArrayList<>();
            for (Video video : store.data.videos) {
                if (video.programme_id == programmeId) {
                    videos.add(video);
                }
            }
            int first = (int) (Math.max(page, 1) - 1) * VIDEOS_PAGE_SIZE;
            JsonArray entries = new JsonArray();
            for (int i = first; i < videos.size() && i < first + VIDEOS_PAGE_SIZE; i++) {
                Video video = videos.get(i);
                JsonObject json = new JsonObject();
                json.addProperty("id", video.id);
                json.addProperty("title", video.title);
                JsonObject programme = new JsonObject();
                programme.addProperty("id", video.programme_id);
                json.add("channel_programme", programme);
                json.addProperty("video", text(video.video));
                json.addProperty("youtube", text(video.youtube));
                entries.add(json);
            }
            return entries(entries);
        }

        private JsonObject channelList() {
            JsonArray entries = new JsonArray();
            for (Channel channel : store.data.channels) {
                JsonObject json = new JsonObject();
                json.addProperty("id", channel.id);
                json.addProperty("title", channel.title);
                json.addProperty("description", channel.description);
                json.addProperty("type", channel.type);
                json.addProperty("slug", channel.slug);
                json.addProperty("image", channel.thumb);
                entries.add(json);
            }
            return entries(entries);
        }

        private JsonObject adminProgrammes(long channelId) {
            if (store.channel(channelId) == null) {
                return ko("channel", "No channel with that id");
            }
            JsonArray entries = new JsonArray();
            for (Programme programme : store.data.programmes) {
                if (programme.channel_id == channelId) {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", programme.id);
                    json.addProperty("title", programme.title);
                    json.addProperty("type", programme.type);
                    json.addProperty("live", programme.live ? "1" : "0");
                    json.addProperty("thumb", programme.thumb);
                    json.addProperty("channel_id", programme.channel_id);
                    json.addProperty("startDate", programme.start_date);
                    json.addProperty("endDate", programme.end_date);
                    json.addProperty("statWatched", programme.stat_watched);
                    entries.add(json);
                }
            }
            return entries(entries);
        }

        private JsonObject setLiveProgramme(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            if (!user.is_admin) {
                return ko("admin", "Only an admin can set the live programme");
            }
            Programme chosen = store.programme(request.longParam("channel_programme_id"));
            if (chosen == null) {
                return ko("channel_programme_id", "No programme with that id");
            }
            String now = now();
            for (Programme programme : store.data.programmes) {
                if (programme.channel_id == chosen.channel_id && programme != chosen && programme.live) {
                    programme.live = false;
                    if (programme.end_date == null) {
                        programme.end_date = now;
                    }
                }
            }
            if (!chosen.live) {
                chosen.live = true;
                chosen.start_date = now;
                chosen.end_date = null;
            }
            JsonObject answer = ok();
            answer.addProperty("live", chosen.live);
            return answer;
        }

        /* -------------------------------------------------------- comments */

        private JsonObject channelComments(Request request, long channelId) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            if (store.channel(channelId) == null) {
                return ko("channel", "No channel with that id");
            }
            String after = request.param("after");
            if (after != null && !after.isEmpty()) {
                try {
                    after = LocalDateTime.parse(after.trim(), DATE_FORMAT).format(DATE_FORMAT);
                } catch (DateTimeParseException e) {
                    return ko("after", "A date is \"yyyy-MM-dd HH:mm:ss\"");
                }
            } else {
                after = null;
            }
            JsonArray entries = new JsonArray();
            for (Comment comment : store.comments("channel", channelId)) {
                if (entries.size() == COMMENTS_PAGE_SIZE) {
                    break;
                }
                if (after == null || comment.create_date.compareTo(after) < 0) {
                    entries.add(commentJson(comment, user));
                }
            }
            return entries(entries);
        }

        private JsonObject discussionComments(Request request, long discussionId) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            if (store.discussion(discussionId) == null) {
                return ko("live_discussion", "No discussion with that id");
            }
            JsonArray entries = new JsonArray();
            for (Comment comment : store.comments("live_discussion", discussionId)) {
                entries.add(commentJson(comment, user));
            }
            return entries(entries);
        }

        private JsonObject postComment(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            String type = request.param("type") == null ? "text" : request.param("type");
            String entityType = request.param("entity_type");
            long entityId = request.longParam("entity_id");
            if ("channel".equals(entityType)) {
                if (store.channel(entityId) == null) {
                    return ko("entity_id", "No channel with that id");
                }
            } else if ("live_discussion".equals(entityType)) {
                if (store.discussion(entityId) == null) {
                    return ko("entity_id", "No discussion with that id");
                }
            } else {
                return ko("entity_type", "The entity type is channel or live_discussion");
            }
            String text;
            if (type.equals("audio")) {
                if (request.file == null || request.file.bytes.length == 0) {
                    return ko("file", "No audio file was sent");
                }
                text = FILE_HOST + store.storeFile(request.file);
            } else if (type.equals("text")) {
                text = request.param("comment") == null ? "" : request.param("comment");
                if (text.trim().isEmpty()) {
                    return ko("comment", "The comment can't be empty");
                }
            } else {
                return ko("type", "The type is text or audio");
            }
            Comment comment = new Comment();
            comment.id = ++store.lastCommentId;
            comment.user_id = user.id;
            comment.type = type;
            comment.comment = text;
            comment.entity_type = entityType;
            comment.entity_id = entityId;
            comment.create_date = now();
            store.data.comments.add(comment);
            JsonArray entries = new JsonArray();
            entries.add(commentJson(comment, user));
            return entries(entries);
        }

        private JsonObject like(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            Comment comment = store.comment(request.longParam("comment_id"));
            if (comment == null) {
                return ko("comment_id", "No comment with that id");
            }
            if ("1".equals(request.param("like_status"))) {
                if (!comment.likes.contains(user.id)) {
                    comment.likes.add(user.id);
                }
            } else {
                comment.likes.remove(user.id);
            }
            JsonObject answer = ok();
            answer.addProperty("stat_likes", comment.likes.size());
            return answer;
        }

        private JsonObject widget(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            Comment comment = store.comment(request.longParam("widget_id"));
            if (comment == null || !comment.type.startsWith("widget-")) {
                return ko("widget_id", "No widget with that id");
            }
            String action = String.valueOf(request.param("widget_action"));
            if (action.equals("vote")) {
                if (!comment.type.equals("widget-1")) {
                    return ko("widget_action", "Only a poll takes a vote");
                }
                int answer = (int) request.longParam("widget_answer");
                if (answer != 1 && answer != 2) {
                    return ko("widget_answer", "The answer is 1 or 2");
                }
                comment.votes.put(user.id, answer);
                JsonObject result = ok();
                JsonObject response = new JsonObject();
                response.addProperty("response", answer);
                result.add("answer", response);
                result.add("stats", stats(comment));
                return result;
            } else if (action.equals("bookmark")) {
                user.bookmarks.remove(comment.id);
                if (!"1".equals(request.param("remove"))) {
                    user.bookmarks.add(comment.id);
                }
                return ok();
            }
            return ko("widget_action", "The action is vote or bookmark");
        }

        private JsonObject bookmarked(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            List<Comment> comments = new ArrayList<>();
            for (long id : user.bookmarks) {
                Comment comment = store.comment(id);
                if (comment != null) {
                    comments.add(comment);
                }
            }
            comments.sort(Comparator.comparing((Comment comment) -> comment.create_date).reversed());
            JsonArray entries = new JsonArray();
            for (Comment comment : comments) {
                entries.add(commentJson(comment, user));
            }
            return entries(entries);
        }

        private JsonObject discussions(Request request) {
            User user = store.userByToken(request.param("api_token"));
            if (user == null) {
                return tokenError(request);
            }
            JsonArray entries = new JsonArray();
            for (Discussion discussion : store.data.discussions) {
                JsonObject json = new JsonObject();
                json.addProperty("id", discussion.id);
                json.addProperty("title", discussion.title);
                if (discussion.attachment_url == null) {
                    json.add("attachment", JsonNull.INSTANCE);
                } else {
                    JsonObject attachment = new JsonObject();
                    attachment.addProperty("url", discussion.attachment_url);
                    json.add("attachment", attachment);
                }
                json.addProperty("num_messages", store.comments("live_discussion", discussion.id).size());
                json.add("channel", channelJson(store.channel(discussion.channel_id)));
                Programme programme = store.programme(discussion.programme_id);
                json.add("channel_programme", programme == null ? JsonNull.INSTANCE : programmeJson(programme));
                json.addProperty("create_date", discussion.create_date);
                entries.add(json);
            }
            return entries(entries);
        }

        /* -------------------------------------------------------- JSON shapes */

        private JsonObject channelJson(Channel channel) {
            JsonObject json = new JsonObject();
            json.addProperty("id", channel.id);
            json.addProperty("title", channel.title);
            json.addProperty("description", channel.description);
            json.addProperty("type", channel.type);
            json.addProperty("slug", channel.slug);
            json.addProperty("thumb", channel.thumb);
            json.addProperty("sort_key", channel.sort_key);
            return json;
        }

        private JsonObject programmeJson(Programme programme) {
            JsonObject json = new JsonObject();
            json.addProperty("id", programme.id);
            json.addProperty("title", programme.title);
            json.addProperty("thumb", programme.thumb);
            json.addProperty("channel_id", programme.channel_id);
            json.addProperty("like_count", programme.like_count);
            json.addProperty("type", programme.type);
            json.addProperty("watching_now", programme.live ? store.watching(programme.channel_id) : 0);
            json.addProperty("start_date", programme.start_date);
            json.addProperty("end_date", programme.end_date);
            json.addProperty("stat_watched", programme.stat_watched);
            return json;
        }

        private JsonObject commentJson(Comment comment, User viewer) {
            JsonObject json = new JsonObject();
            json.addProperty("id", comment.id);
            json.addProperty("user_id", comment.user_id);
            json.addProperty("type", comment.type);
            json.addProperty("comment", comment.comment);
            if (comment.type.equals("text")) {
                json.addProperty("comment_html", escapeHtml(comment.comment));
            }
            json.addProperty("entity_id", comment.entity_id);
            json.addProperty("stat_likes", comment.likes.size());
            json.addProperty("liked", comment.likes.contains(viewer.id) ? "yes" : "no");
            json.addProperty("create_date", comment.create_date);
            User author = store.user(comment.user_id);
            if (author != null) {
                JsonObject authorJson = new JsonObject();
                authorJson.addProperty("id", author.id);
                authorJson.addProperty("username", author.username);
                authorJson.addProperty("displayname", text(author.displayname));
                authorJson.addProperty("photo_url", text(author.photo_url));
                json.add("author", authorJson);
            }
            if (comment.type.startsWith("widget-")) {
                JsonObject widgetData = comment.widget_data == null ? new JsonObject() : comment.widget_data.deepCopy();
                if (comment.type.equals("widget-1")) {
                    widgetData.add("stats", stats(comment));
                    widgetData.addProperty("my_response", comment.votes.getOrDefault(viewer.id, 0));
                }
                json.add("widget_data", widgetData);
                JsonArray responses = new JsonArray();
                for (String image : comment.responses) {
                    JsonObject response = new JsonObject();
                    response.addProperty("image", image);
                    responses.add(response);
                }
                json.add("responses", responses);
                json.addProperty("bookmarked", viewer.bookmarks.contains(comment.id) ? 1 : 0);
            }
            return json;
        }

        private static JsonObject stats(Comment comment) {
            int first = 0;
            int second = 0;
            for (int answer : comment.votes.values()) {
                if (answer == 1) {
                    first++;
                } else if (answer == 2) {
                    second++;
                }
            }
            JsonObject stats = new JsonObject();
            stats.addProperty("1", first);
            stats.addProperty("2", second);
            return stats;
        }

        private static String escapeHtml(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        private static String text(String value) {
            return value == null ? "" : value;
        }

        private static JsonObject ok() {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ok");
            return answer;
        }

        private static JsonObject entries(JsonArray entries) {
            JsonObject answer = ok();
            answer.add("entries", entries);
            return answer;
        }

        private static JsonObject ko(String field, String message) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ko");
            JsonObject error = new JsonObject();
            error.addProperty(field, message);
            answer.add("error", error);
            return answer;
        }

        private static JsonObject tokenError(Request request) {
            String token = request.param("api_token");
            return ko("api_token", token == null || token.isEmpty() ? "An api_token is required" : "Unknown api_token");
        }

        private static JsonObject notFound() {
            return ko("path", "Not found");
        }
    }
}
