// Stand-in for the content and account server (a sign-in service), for the app to run against here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's content and account server, on this machine at the address of the
 * R.string.server_url setting. It serves the nodes and accounts of a data file (by default
 * stubs/data/content.json) and the media files beside it, keeps the accounts signed up and each
 * user's favourites and playlists in memory, and answers in the JSON that the app sends and
 * parses.
 */
public class ImpellaServer {

    public static final int PORT = 8089;
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    final File dataDir;
    final List<JSONObject> nodes = new ArrayList<>();
    final Map<String, JSONObject> accounts = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, List<JSONObject>> userNodes = new HashMap<>();
    int nextUserNodeId = 1;
    HttpServer server;

    public ImpellaServer(File dataFile) throws IOException, JSONException {
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray n = data.getJSONArray("nodes");
        for (int i = 0; i < n.length(); i++) {
            nodes.add(n.getJSONObject(i));
        }
        JSONArray a = data.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) {
            accounts.put(a.getJSONObject(i).getString("username"), a.getJSONObject(i));
        }
    }

    public ImpellaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the server on the data file given as the first argument, or the default one. */
    public static void main(String[] args) throws Exception {
        new ImpellaServer(new File(args.length > 0 ? args[0] : "stubs/data/content.json")).start();
        System.out.println("Server stand-in listening on port " + PORT);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"application/json".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            params.putAll(parse(body));
        }
        String user = tokens.get(exchange.getRequestHeaders().getFirst("Token"));
        try {
            if (path.startsWith("/media/")) {
                File file = new File(dataDir, path.substring(1)).getCanonicalFile();
                if (!file.getPath().startsWith(dataDir.getCanonicalPath()) || !file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
                return;
            }
            Object reply;
            switch (path) {
                case "/connect":
                    send(exchange, 200, "text/html", "<html><body><h1>Impella Connect</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                case "/api/data":
                    reply = data(params, user);
                    break;
                case "/api/user_nodes":
                    reply = user == null ? failure("Invalid token.") : pull(params, user);
                    break;
                case "/api/upload":
                    reply = user == null ? failure("Invalid token.") : push(new JSONObject(body), user);
                    break;
                case "/api/sign_up":
                    reply = signUp(params);
                    break;
                case "/api/sign_in":
                    reply = signIn(params);
                    break;
                case "/api/change_password":
                    reply = changePassword(params, user);
                    break;
                case "/api/forgot_password":
                    JSONObject account = accounts.get(params.get("username"));
                    reply = account == null ? status("Failure", "No account found for " + params.get("username") + ".")
                            : status("Success", "Instructions to reset your password have been sent to " + params.get("username") + ".");
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Update check (ignore_data 1) and download (ignore_data 0): nodes created, modified or
     * deleted (status 0) after the client's timestamp.
     */
    JSONObject data(Map<String, String> params, String user) throws JSONException {
        String since = params.get("timestamp");
        if (since == null || !"1".equals(params.get("app_id"))) {
            return failure("timestamp and app_id are required.");
        }
        JSONObject data = changes(nodes, since, "Node");
        boolean available = data.getJSONArray("Modified").length() + data.getJSONArray("Created").length()
                + data.getJSONArray("Deleted").length() > 0;
        if ("1".equals(params.get("ignore_data"))) {
            data = changes(new ArrayList<>(), since, "Node");
        }
        data.put("Available", available).put("authorized", user != null && accounts.get(user).getBoolean("authorized"));
        return status("Success", null).put("Data", data);
    }

    /** The user's favourites (mode 1), playlists (2) and playlist items (3) changed since timestamp. */
    JSONObject pull(Map<String, String> params, String user) throws JSONException {
        String since = params.containsKey("timestamp") ? params.get("timestamp") : "";
        JSONObject data = changes(nodesOf(user), since, "UserNodes");
        return status("Success", null).put("Data", data);
    }

    /**
     * The items changed after since, as the Time, Modified, Created and Deleted (status 0) of a
     * reply's Data, each item wrapped under key.
     */
    static JSONObject changes(List<JSONObject> items, String since, String key) throws JSONException {
        JSONArray modified = new JSONArray(), created = new JSONArray(), deleted = new JSONArray();
        for (JSONObject item : items) {
            if (item.getString("modified").compareTo(since) <= 0) {
                continue;
            }
            JSONObject wrapped = new JSONObject().put(key, item);
            if (item.getInt("status") == 0) {
                deleted.put(wrapped);
            } else if (item.getString("created").compareTo(since) > 0) {
                created.put(wrapped);
            } else {
                modified.put(wrapped);
            }
        }
        return new JSONObject().put("Time", now()).put("Modified", modified).put("Created", created).put("Deleted", deleted);
    }

    /** Applies the client's deletions, new favourites and playlists, and returns the ids it gave them. */
    JSONObject push(JSONObject body, String user) throws JSONException {
        JSONArray deletedIds = new JSONArray();
        JSONArray deletions = body.optJSONArray("delete_user_nodes");
        for (int i = 0; deletions != null && i < deletions.length(); i++) {
            JSONObject node = find(user, deletions.getJSONObject(i).optString("id"));
            if (node != null) {
                for (JSONObject item : nodesOf(user)) {
                    if (node.getString("id").equals(item.getString("parent_menu_id"))) {
                        touch(item.put("status", 0));
                    }
                }
                touch(node.put("status", 0));
                deletedIds.put(new JSONObject().put("id", node.getString("id")));
            }
        }
        JSONArray favorites = new JSONArray();
        JSONArray newFavorites = body.optJSONArray("new_favorites");
        for (int i = 0; newFavorites != null && i < newFavorites.length(); i++) {
            String ref = newFavorites.getJSONObject(i).getString("ref_node_id");
            favorites.put(new JSONObject().put("ref_node_id", ref)
                    .put("id", add(user, 3, null, "0", ref, 1).getString("id")));
        }
        JSONArray playlists = new JSONArray();
        JSONArray newPlaylists = body.optJSONArray("new_playlist");
        for (int i = 0; newPlaylists != null && i < newPlaylists.length(); i++) {
            JSONObject sent = newPlaylists.getJSONObject(i);
            JSONObject playlist = sent.has("id") ? find(user, sent.getString("id")) : null;
            if (playlist == null) {
                playlist = add(user, 0, sent.getString("name"), "0", "0", 2);
            }
            JSONArray items = new JSONArray();
            JSONArray sentItems = sent.getJSONArray("items");
            for (int j = 0; j < sentItems.length(); j++) {
                String ref = sentItems.getJSONObject(j).getString("ref_node_id");
                items.put(new JSONObject().put("ref_node_id", ref)
                        .put("id", add(user, 3, "link", playlist.getString("id"), ref, 3).getString("id")));
            }
            playlists.put(new JSONObject().put("name", playlist.getString("name"))
                    .put("id", playlist.getString("id")).put("items", items));
        }
        return new JSONObject().put("delete_user_nodes", new JSONObject().put("nodes", deletedIds))
                .put("new_favorites", favorites).put("new_playlist", playlists);
    }

    JSONObject signUp(Map<String, String> params) throws JSONException {
        JSONArray errors = new JSONArray();
        for (String field : new String[]{"f_name", "l_name", "title", "institution_name", "city", "country", "username", "password"}) {
            if (params.get(field) == null || params.get(field).isEmpty()) {
                errors.put(new JSONObject().put("message", "The field " + field + " is required."));
            }
        }
        if (accounts.containsKey(params.get("username"))) {
            errors.put(new JSONObject().put("message", "The user name " + params.get("username") + " is already taken."));
        }
        if (errors.length() > 0) {
            return status("Failure", null).put("Error", errors);
        }
        accounts.put(params.get("username"), new JSONObject().put("username", params.get("username"))
                .put("password", params.get("password")).put("authorized", false));
        return status("Success", "Account created.");
    }

    JSONObject signIn(Map<String, String> params) throws JSONException {
        JSONObject account = accounts.get(params.get("username"));
        if (account == null || !account.getString("password").equals(params.get("password"))) {
            return status("Failure", "Invalid user name or password.");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.getString("username"));
        return status("Success", "Signed in.").put("Token", token).put("authorized", account.getBoolean("authorized"));
    }

    JSONObject changePassword(Map<String, String> params, String user) throws JSONException {
        if (user == null) {
            return status("Failure", "Invalid token.");
        }
        JSONObject account = accounts.get(user);
        String newPassword = params.get("newpassword");
        if (!account.getString("password").equals(params.get("oldpassword"))) {
            return status("Failure", "The old password is incorrect.");
        } else if (newPassword == null || newPassword.length() < 5 || !newPassword.equals(params.get("renewpassword"))) {
            return status("Failure", "The new password is too short or does not match.");
        }
        account.put("password", newPassword);
        return status("Success", "Your password has been changed.");
    }

    List<JSONObject> nodesOf(String user) {
        return userNodes.computeIfAbsent(user, u -> new ArrayList<>());
    }

    JSONObject find(String user, String id) throws JSONException {
        for (JSONObject node : nodesOf(user)) {
            if (node.getString("id").equals(id) && node.getInt("status") == 1) {
                return node;
            }
        }
        return null;
    }

    /** Adds a user node; a favourite or item names the content node whose category it takes. */
    JSONObject add(String user, int type, String name, String parent, String ref, int mode) throws JSONException {
        int category = 1;
        for (JSONObject node : nodes) {
            if (String.valueOf(node.getInt("id")).equals(ref)) {
                category = node.getInt("category");
            }
        }
        String time = now();
        JSONObject node = new JSONObject().put("id", String.valueOf(nextUserNodeId++)).put("type", type)
                .put("name", name == null ? JSONObject.NULL : name).put("parent_menu_id", parent)
                .put("ref_node_id", ref).put("mode", mode).put("status", 1).put("category", category)
                .put("created", time).put("modified", time);
        nodesOf(user).add(node);
        return node;
    }

    static void touch(JSONObject node) throws JSONException {
        node.put("modified", now());
    }

    static String now() {
        synchronized (TIME) {
            return TIME.format(new Date());
        }
    }

    static JSONObject status(String status, String message) throws JSONException {
        JSONObject reply = new JSONObject().put("Status", status);
        return message == null ? reply : reply.put("message", message);
    }

    static JSONObject failure(String message) throws JSONException {
        return status("Failure", null).put("Detail", new JSONObject().put("Error Message", message));
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
