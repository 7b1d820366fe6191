// Stand-in for the app's web service (ralvefenServiceURL, customer_webpage and the images they name):
// answers from data.json and keeps users, tokens, balances, used codes and read flags in memory for one run.
package stubs.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private record Reply(int code, JsonElement body) {}

    private final HttpServer mServer;
    private final int mPort;
    private final Path mDir;
    private final JsonObject mData;
    private final Map<Integer, JsonObject> mCategories = new HashMap<>();
    private final Map<Integer, JsonObject> mProducts = new HashMap<>();
    private final Map<String, JsonObject> mTokens = new HashMap<>();
    private final Set<String> mUsedCodes = new HashSet<>();
    private final Map<String, Set<Integer>> mRead = new HashMap<>();
    private final List<JsonObject> mContacts = new ArrayList<>();
    private final List<JsonObject> mDeviceTokens = new ArrayList<>();
    private final List<String> mRecoveries = new ArrayList<>();
    private int mNextId = 1000;

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Serviço em http://127.0.0.1:" + server.mPort + "/api/ (Ctrl+C para parar)");
    }

    /** Starts a server on the port with fresh state read from the data file (system property stub.data). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, Paths.get(System.getProperty("stub.data", "stubs/service/data.json")));
    }

    private StubServer(int port, Path data) throws IOException {
        mPort = port;
        mDir = data.toAbsolutePath().getParent();
        mData = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        for (JsonElement c : mData.getAsJsonArray("categories")) index(c.getAsJsonObject(), new ArrayList<>());
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Contact messages posted to contact/, device tokens put to device_tokens/, e-mails sent to users/recoverpassword/. */
    public synchronized List<JsonObject> getContacts() { return new ArrayList<>(mContacts); }
    public synchronized List<JsonObject> getDeviceTokens() { return new ArrayList<>(mDeviceTokens); }
    public synchronized List<String> getRecoveries() { return new ArrayList<>(mRecoveries); }

    /** The points a user (by e-mail) holds on a card. */
    public synchronized int getBalance(String email, int cardId) {
        return balance(find("users", "email", email), cardId);
    }

    // Gives every product its category path as breadcrumb and indexes categories and products by id.
    private void index(JsonObject cat, List<String> path) {
        mCategories.put(cat.get("id").getAsInt(), cat);
        List<String> here = new ArrayList<>(path);
        here.add(cat.get("name").getAsString());
        for (JsonElement p : cat.getAsJsonArray("products")) {
            p.getAsJsonObject().add("breadcrumb", new Gson().toJsonTree(here));
            mProducts.put(p.getAsJsonObject().get("id").getAsInt(), p.getAsJsonObject());
        }
        for (JsonElement s : cat.getAsJsonArray("subcategories")) index(s.getAsJsonObject(), here);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.matches("/images/[\\w.-]+\\.png") && Files.exists(mDir.resolve(path.substring(1)))) {
                send(ex, 200, "image/png", Files.readAllBytes(mDir.resolve(path.substring(1))));
            } else if (path.equals("/page/")) {
                send(ex, 200, "text/html; charset=utf-8", page().getBytes(StandardCharsets.UTF_8));
            } else {
                Reply r;
                try {
                    r = path.startsWith("/api/") ? api(ex, path.substring(5).replaceAll("/+$", "")) : error(404, "Não encontrado.");
                } catch (RuntimeException e) {
                    r = error(400, "Requisição inválida: " + e);
                }
                send(ex, r.code(), "application/json; charset=utf-8", r.body().toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private Reply api(HttpExchange ex, String path) throws IOException {
        String[] p = path.split("/");
        String method = ex.getRequestMethod();
        String brand = ex.getRequestHeaders().getFirst("X-BRAND-UUID");
        // The read flag and password recovery requests are the only ones the app sends without the brand header.
        boolean headerless = p[0].equals("user_notifications") || path.equals("users/recoverpassword");
        if (brand == null ? !headerless : !brand.equals(mData.getAsJsonObject("brand").get("uuid").getAsString())) {
            return error(403, "Marca desconhecida.");
        }
        Map<String, String> query = form("application/x-www-form-urlencoded", ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject user = auth != null && auth.startsWith("Bearer ") ? mTokens.get(auth.substring(7)) : null;
        String route = method + " " + (p[0].equals("promocodes") ? "promocodes/*" : path.replaceAll("\\d+", "#"));
        int id = p.length > 1 && p[1].matches("\\d+") ? Integer.parseInt(p[1]) : 0;
        if (route.matches("(GET users/me|GET usercards|GET eventlog|POST promocodes/\\*|POST prizes/#/redeem)") && user == null) {
            return error(401, "Faça login para continuar.");
        }
        switch (route) {
            case "GET app_config/me": return ok(pub(mData.get("app_config")));
            case "GET brand/#": return id == mData.getAsJsonObject("brand").get("id").getAsInt() ? ok(pub(mData.get("brand"))) : error(404, "Marca não encontrada.");
            case "GET stores": return list(pub(mData.get("stores")).getAsJsonArray());
            case "GET stores/#": return found(find("stores", "id", id));
            case "GET categories": {
                JsonArray out = new JsonArray();
                for (JsonElement c : mData.getAsJsonArray("categories")) {
                    if (!query.containsKey("store") || c.getAsJsonObject().getAsJsonArray("_stores").contains(new JsonPrimitive(Integer.parseInt(query.get("store"))))) out.add(pub(c));
                }
                return list(out);
            }
            case "GET categories/#": return found(mCategories.get(id));
            case "GET products/#": return found(mProducts.get(id));
            case "GET cards":
            case "GET usercards": {
                JsonArray out = new JsonArray();
                for (JsonElement c : mData.getAsJsonArray("cards")) {
                    if (!query.containsKey("store") || c.getAsJsonObject().getAsJsonArray("_valid_stores").contains(new JsonPrimitive(Integer.parseInt(query.get("store"))))) out.add(card(c.getAsJsonObject(), user));
                }
                return list(out);
            }
            case "GET cards/#": return find("cards", "id", id) == null ? error(404, "Cartão não encontrado.") : ok(card(find("cards", "id", id), user));
            case "GET cards/#/prizes": {
                JsonArray out = new JsonArray();
                for (JsonElement e : mData.getAsJsonArray("prizes")) {
                    JsonObject prize = e.getAsJsonObject();
                    if (prize.get("_card").getAsInt() != id) continue;
                    JsonObject o = pub(prize).getAsJsonObject();
                    o.addProperty("available", user != null && balance(user, id) >= prize.get("points").getAsInt());
                    out.add(o);
                }
                return list(out);
            }
            case "POST promocodes/*": {
                String code = URLDecoder.decode(p[1], StandardCharsets.UTF_8);
                JsonObject promo = find("promo_codes", "code", code);
                if (promo == null) return error(422, "Código inválido.");
                if (!mUsedCodes.add(code)) return error(422, "Este código já foi utilizado.");
                JsonObject card = find("cards", "id", promo.get("card").getAsInt());
                int points = promo.get("points").getAsInt();
                addPoints(user, card, points);
                return event(user, "Pontos adicionados", "Você ganhou " + points + " pontos no " + card.get("title").getAsString() + ".");
            }
            case "POST prizes/#/redeem": {
                JsonObject prize = find("prizes", "id", id);
                if (prize == null) return error(404, "Prêmio não encontrado.");
                JsonObject card = find("cards", "id", prize.get("_card").getAsInt());
                int points = prize.get("points").getAsInt();
                if (balance(user, card.get("id").getAsInt()) < points) return error(422, "Saldo insuficiente para este prêmio.");
                addPoints(user, card, -points);
                return event(user, "Prêmio resgatado", "Você trocou " + points + " pontos por " + prize.get("title").getAsString() + ".");
            }
            case "GET users/me": return ok(pub(user));
            case "GET users/check_email": return find("users", "email", query.get("email")) != null ? ok(json("email", query.get("email"))) : error(410, "E-mail não cadastrado.");
            case "POST users_create": {
                JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                String email = text(in, "email");
                if (email == null || !email.contains("@")) return error(422, "Informe um e-mail válido.");
                if (find("users", "email", email) != null) return error(422, "Este e-mail já está cadastrado.");
                JsonObject u = new JsonObject();
                u.addProperty("id", mNextId++);
                for (String k : new String[] {"email", "first_name", "last_name", "nationwide_number", "birthday", "gender"}) {
                    if (in.has(k) && !in.get(k).isJsonNull()) u.addProperty(k, in.get(k).getAsString());
                }
                String password = text(in, "password") != null ? text(in, "password") : UUID.randomUUID().toString().substring(0, 8);
                u.addProperty("_password", password);
                u.add("_balances", new JsonObject());
                u.add("_events", new JsonArray());
                mData.getAsJsonArray("users").add(u);
                JsonObject out = pub(u).getAsJsonObject();
                out.addProperty("password", password);
                return new Reply(201, out);
            }
            case "POST users/recoverpassword": {
                String email = text(JsonParser.parseString(body).getAsJsonObject(), "email");
                if (find("users", "email", email) == null) return error(404, "E-mail não cadastrado.");
                mRecoveries.add(email);
                return ok(json("message", "Enviamos as instruções para " + email + "."));
            }
            case "POST oauth/token": return token(form(ex.getRequestHeaders().getFirst("Content-Type"), body));
            case "GET eventlog": return list(pub(user.get("_events")).getAsJsonArray());
            case "GET brand_messages": {
                JsonArray out = new JsonArray();
                for (JsonElement m : mData.getAsJsonArray("brand_messages")) {
                    JsonObject o = pub(m).getAsJsonObject();
                    o.addProperty("read", read(user).contains(o.get("id").getAsInt()));
                    out.add(o);
                }
                return list(out);
            }
            case "PATCH user_notifications/#": {
                if (find("brand_messages", "id", id) == null) return error(404, "Mensagem não encontrada.");
                boolean flag = JsonParser.parseString(body).getAsJsonObject().get("read").getAsInt() == 1;
                if (flag) read(user).add(id); else read(user).remove(id);
                JsonObject out = new JsonObject();
                out.addProperty("id", id);
                out.addProperty("read", flag);
                return ok(out);
            }
            case "PUT device_tokens": {
                JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                if (text(in, "token") == null) return error(422, "Token do aparelho ausente.");
                mDeviceTokens.add(in);
                return ok(in);
            }
            case "POST contact": {
                JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                if (text(in, "message") == null || text(in, "email") == null) return error(422, "Informe e-mail e mensagem.");
                in.addProperty("id", mNextId++);
                mContacts.add(in);
                return new Reply(201, in);
            }
            default: return error(404, "Recurso não encontrado: " + method + " " + path);
        }
    }

    // oauth/token/: each grant needs its own client id; answers 200 with the token only on success.
    private Reply token(Map<String, String> f) {
        String grant = f.getOrDefault("grant_type", "");
        JsonObject clients = mData.getAsJsonObject("brand").getAsJsonObject("_client_ids");
        if (!clients.has(grant) || !clients.get(grant).getAsString().equals(f.get("client_id"))) return error(401, "Cliente inválido.");
        JsonObject u = switch (grant) {
            case "password" -> find("users", "email", f.get("username"));
            case "facebook" -> find("users", "_facebook_token", f.get("access_token"));
            default -> find("users", "_stampr_key", f.get("access_token"));
        };
        if (u == null || grant.equals("password") && !u.get("_password").getAsString().equals(f.get("password"))) {
            return error(400, "E-mail ou senha incorretos.");
        }
        JsonObject t = new JsonObject();
        t.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
        t.addProperty("token_type", "Bearer");
        t.addProperty("expires_in", 36000);
        t.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        t.addProperty("creation_date", now());
        mTokens.put(t.get("access_token").getAsString(), u);
        return ok(t);
    }

    private JsonObject card(JsonObject c, JsonObject user) {
        int id = c.get("id").getAsInt();
        JsonObject o = pub(c).getAsJsonObject();
        o.addProperty("resource_uri", "cards/" + id + "/");
        o.addProperty("prizes_uri", "cards/" + id + "/prizes");
        JsonArray stores = new JsonArray();
        for (JsonElement s : c.getAsJsonArray("_valid_stores")) stores.add(pub(find("stores", "id", s.getAsInt())));
        o.add("valid_stores", stores);
        if (user != null) o.addProperty("balance", balance(user, id));
        return o;
    }

    private int balance(JsonObject user, int cardId) {
        JsonElement b = user.getAsJsonObject("_balances").get(String.valueOf(cardId));
        return b == null ? 0 : b.getAsInt();
    }

    private void addPoints(JsonObject user, JsonObject card, int points) {
        int id = card.get("id").getAsInt();
        user.getAsJsonObject("_balances").addProperty(String.valueOf(id), balance(user, id) + points);
    }

    // Logs a scan or redemption in the user's event log and answers it as a status feedback.
    private Reply event(JsonObject user, String title, String message) {
        JsonObject e = json("title", title);
        e.addProperty("id", mNextId++);
        e.addProperty("message", message);
        e.addProperty("date", now());
        user.getAsJsonArray("_events").add(e);
        JsonObject out = json("message", message);
        out.addProperty("status", 200);
        return ok(out);
    }

    private Set<Integer> read(JsonObject user) {
        return mRead.computeIfAbsent(user == null ? "" : user.get("email").getAsString(), k -> new HashSet<>());
    }

    private JsonObject find(String list, String key, Object value) {
        for (JsonElement e : mData.getAsJsonArray(list)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && value != null && v.getAsString().equals(value.toString())) return e.getAsJsonObject();
        }
        return null;
    }

    // A copy fit to send: keys starting with "_" stay private, image file names become URLs on this server.
    private JsonElement pub(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().stream().filter(en -> !en.getKey().startsWith("_")).forEach(en -> o.add(en.getKey(), pub(en.getValue())));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(pub(x)));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsString().matches("[\\w-]+\\.png")) return new JsonPrimitive("http://127.0.0.1:" + mPort + "/images/" + e.getAsString());
        return e.deepCopy();
    }

    private String page() {
        JsonObject c = mData.getAsJsonObject("app_config");
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><title>")
                .append(c.get("title").getAsString()).append("</title></head><body><h1>").append(c.get("title").getAsString())
                .append("</h1>").append(c.get("description").getAsString()).append("<h2>Nossas lojas</h2><ul>");
        for (JsonElement e : mData.getAsJsonArray("stores")) {
            JsonObject st = e.getAsJsonObject();
            s.append("<li>").append(st.get("title").getAsString()).append(" – ").append(st.get("address_line_1").getAsString())
                    .append(", ").append(st.get("neighborhood").getAsString()).append("</li>");
        }
        return s.append("</ul></body></html>").toString();
    }

    // Fields of a multipart/form-data body (as MultiPartRequest writes it) or of a urlencoded body or query.
    private static Map<String, String> form(String type, String body) {
        Map<String, String> f = new HashMap<>();
        if (body == null || body.isEmpty()) return f;
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find()) f.put(name.group(1), part.substring(split + 4).replaceAll("\r\n$", ""));
            }
        } else {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return f;
    }

    private static String text(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() || v.getAsString().isEmpty() ? null : v.getAsString();
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return f.format(new Date());
    }

    private static JsonObject json(String key, String value) {
        JsonObject o = new JsonObject();
        if (value != null) o.addProperty(key, value);
        return o;
    }

    private static Reply ok(JsonElement body) { return new Reply(200, body); }
    private static Reply list(JsonArray objects) { JsonObject o = new JsonObject(); o.add("objects", objects); return ok(o); }
    private Reply found(JsonObject o) { return o == null ? error(404, "Não encontrado.") : ok(pub(o)); }

    // Failures carry {"error": {"message": ...}}: the app reads a 422's "error" object as a StatusFeedback.
    private static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.add("error", json("message", message));
        return new Reply(code, o);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
