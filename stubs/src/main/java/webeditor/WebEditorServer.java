package webeditor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the model web server ("WebEditor-Server"), which is not available: users, groups and
 * models kept in memory, spoken to over HTTP as the PublishToWeb panel does. Binds to 127.0.0.1.
 * Arguments: [port, default 40062] [base path, default /seeme_web].
 */
public class WebEditorServer extends NanoHTTPD {

    private final String base;
    private final Map<String, User> users = new HashMap<>();
    private final Map<Long, String> groupNames = new HashMap<>();
    private final Map<String, Model> models = new LinkedHashMap<>();

    private static class User {
        String pw;
        Set<Long> groups = new HashSet<>();
    }

    private static class Model {
        String hash = UUID.randomUUID().toString().replace("-", "");
        String title;
        User owner;
        long group;
        byte[] file;
        String lastEdited;
    }

    public WebEditorServer(int port, String base) {
        super("127.0.0.1", port);
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        WebEditorServer server = new WebEditorServer(args.length > 0 ? Integer.parseInt(args[0]) : 40062,
                args.length > 1 ? args[1] : "/seeme_web");
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("WebEditor-Server stand-in at " + server.url());
    }

    /** @return the base address, as the panel's server field takes it */
    public String url() {
        return "http://127.0.0.1:" + getListeningPort() + base;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        boolean post = session.getMethod() == Method.POST;
        try {
            if (post) {
                session.parseBody(files);
            }
            String uri = session.getUri();
            if (!uri.startsWith(base)) {
                Response moved = newFixedLengthResponse(Response.Status.REDIRECT, MIME_HTML, "");
                moved.addHeader("Location", url());
                return moved;
            }
            @SuppressWarnings("deprecation")
            Map<String, String> p = new HashMap<>(session.getParms());
            for (Map.Entry<String, String> part : files.entrySet()) {
                if (!part.getKey().equals("file")) { // a multipart field with a content type arrives as a file
                    p.put(part.getKey(), Files.readString(Path.of(part.getValue())));
                }
            }
            User user = users.get(p.get("user"));
            if (user != null && !user.pw.equals(p.get("pw"))) {
                user = null;
            }
            switch (uri.substring(base.length())) {
                case "/user":
                    return headers("LOGIN_STATUS", user != null ? "OK" : "FAILED");
                case "/mainUser":
                    return user != null ? listFor(user, "getModelsForUser".equals(p.get("userAction")))
                            : headers("SUCCESS", "FALSE");
                case "/mainModel":
                    return download(user, models.get(p.get("modelHash")));
                case "/uploadModelFromSeeMe":
                    if (!post) {
                        return headers("SUCCESS", user != null ? "TRUE" : "FALSE",
                                "EXISTS", user != null && own(user, p.get("modelTitle")) != null ? "TRUE" : "FALSE");
                    }
                    return upload(p, user, files.get("file"));
                case "/register":
                    return newFixedLengthResponse(post ? register(p) : page("Register",
                            "<form method='post'>User <input name='user'> Password <input type='password' name='pw'>"
                            + " Group (optional) <input name='group'> <button>Register</button></form>"));
                case "/":
                case "":
                    Model model = models.get(p.get("modelHash"));
                    if (model != null) {
                        return newFixedLengthResponse(page(model.title,
                                "<pre>" + escape(new String(model.file, StandardCharsets.UTF_8)) + "</pre>"));
                    }
                    break;
                default:
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, page("Not found", ""));
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
    }

    private Response listFor(User user, boolean modelsWanted) {
        JSONArray list = new JSONArray();
        if (modelsWanted) {
            for (Model model : models.values()) {
                if (mayAccess(user, model)) {
                    JSONObject entry = new JSONObject();
                    entry.put("modelTitle", model.title);
                    entry.put("modelLastEdited", model.lastEdited);
                    entry.put("modelHash", model.hash);
                    list.add(entry);
                }
            }
        } else {
            for (Long id : user.groups) {
                JSONObject entry = new JSONObject();
                entry.put("groupName", groupNames.get(id));
                entry.put("groupId", id);
                list.add(entry);
            }
        }
        Response response = newFixedLengthResponse(Response.Status.OK, "application/json", list.toJSONString());
        response.addHeader("SUCCESS", "TRUE");
        return response;
    }

    private Response download(User user, Model model) {
        if (user == null || model == null || !mayAccess(user, model)) {
            return headers("SUCCESS", "FALSE");
        }
        Response response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                new ByteArrayInputStream(model.file), model.file.length);
        response.addHeader("SUCCESS", "TRUE");
        response.addHeader("ModelTitle", model.title);
        return response;
    }

    private Response upload(Map<String, String> p, User user, String file) throws IOException {
        if (user == null) {
            return headers("UploadStatus", "WrongPassword");
        }
        long group = Long.parseLong(p.getOrDefault("group", "-1"));
        Model model;
        if (p.get("hash") != null) {
            model = models.get(p.get("hash"));
            if (model == null || !mayAccess(user, model)) {
                return headers("UploadStatus", "Forbidden");
            }
        } else {
            if (group != -1 && !user.groups.contains(group)) {
                return headers("UploadStatus", "Forbidden");
            }
            String title = p.get("title");
            model = own(user, title);
            if (model == null) {
                model = new Model();
                model.title = title;
                model.owner = user;
                models.put(model.hash, model);
            }
            model.group = group;
        }
        model.file = file.isEmpty() ? new byte[0] : Files.readAllBytes(Path.of(file)); // an empty part comes as ""
        model.lastEdited = String.format("%tF %<tT", new Date());
        String link = url() + "/?modelHash=" + model.hash;
        return headers("UploadStatus", "Success", "ModelAccessLink", link, "ModelHash", model.hash);
    }

    private String register(Map<String, String> p) {
        String name = p.getOrDefault("user", "").trim();
        String pw = p.getOrDefault("pw", "");
        String groupName = p.getOrDefault("group", "").trim();
        if (name.isEmpty() || pw.isEmpty()) {
            return page("Not registered", "User and password are needed.");
        }
        if (users.containsKey(name)) {
            return page("Not registered", "The user " + escape(name) + " exists already.");
        }
        User user = new User();
        user.pw = pw;
        if (!groupName.isEmpty()) {
            long id = groupNames.entrySet().stream().filter(g -> g.getValue().equals(groupName))
                    .map(Map.Entry::getKey).findFirst().orElse((long) groupNames.size() + 1);
            groupNames.put(id, groupName);
            user.groups.add(id);
        }
        users.put(name, user);
        return page("Registered", escape(name) + " can log in now.");
    }

    private Model own(User user, String title) {
        return models.values().stream().filter(m -> m.owner == user && m.title.equals(title))
                .findFirst().orElse(null);
    }

    private static boolean mayAccess(User user, Model model) {
        return model.owner == user || user.groups.contains(model.group);
    }

    private static Response headers(String... namesAndValues) {
        Response response = newFixedLengthResponse("");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            response.addHeader(namesAndValues[i], namesAndValues[i + 1]);
        }
        return response;
    }

    private static String page(String title, String body) {
        return "<html><head><meta charset='utf-8'><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
