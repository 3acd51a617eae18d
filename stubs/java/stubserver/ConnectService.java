// Stand-in for the SDK's Connect cloud (<norrilin.connect.url>, called by the Http*Connect tasks), with its
// document instances kept in memory per Basic-auth user:
//   POST /Document/Instance                 -> 201 and the new instance id as a JSON string
//   POST /Document/{id}/Image?side=&light=  -> 201; the image is decoded (400 if it can't be)
//   POST /Document/{id}/Data?type=0         -> 201; the barcode text is kept
//   GET  /Document/{id}                     -> 200 and JSON of what was uploaded (images' sizes, barcode
//                                              text, and its AAMVA fields when it is one)
//   DELETE /Document/{id}                   -> 204
//   GET  /subscriptions                     -> 200 and the subscriptions the user's instances named
// A request without Basic credentials is answered 401; another user's or an unknown instance 404.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class ConnectService extends StubServers.Handler {

    private static final class Instance {
        final String user;
        final Map<String, Object> document = new LinkedHashMap<>();
        final List<Map<String, Object>> images = new ArrayList<>();
        final List<Map<String, Object>> data = new ArrayList<>();

        Instance(String user) {
            this.user = user;
        }
    }

    private final Map<String, Instance> instances = new ConcurrentHashMap<>();

    @Override
    void serve(HttpExchange exchange) throws Exception {
        String user = StubServers.basicUser(exchange);
        if (user == null) {
            StubServers.send(exchange, 401, "text/plain; charset=utf-8", "Basic credentials required");
            return;
        }
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> query = StubServers.query(exchange.getRequestURI().getRawQuery());
        Gson gson = new Gson();
        if (path.length == 1 && path[0].equals("subscriptions") && method.equals("GET")) {
            Set<Object> subscriptions = new LinkedHashSet<>();
            for (Instance i : instances.values()) {
                if (i.user.equals(user) && i.document.get("SubscriptionId") != null) {
                    subscriptions.add(i.document.get("SubscriptionId"));
                }
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object id : subscriptions) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("Id", id);
                list.add(s);
            }
            StubServers.sendJson(exchange, 200, gson.toJson(list));
            return;
        }
        if (path.length < 2 || !path[0].equals("Document")) {
            StubServers.send(exchange, 404, null, "");
            return;
        }
        if (path.length == 2 && path[1].equals("Instance") && method.equals("POST")) {
            JsonObject request = JsonParser.parseString(new String(StubServers.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            Instance instance = new Instance(user);
            String id = UUID.randomUUID().toString();
            instance.document.put("InstanceId", id);
            instance.document.put("SubscriptionId", request.has("SubscriptionId") ? request.get("SubscriptionId").getAsString() : null);
            instance.document.put("ImageCroppingExpectedSize", request.has("ImageCroppingExpectedSize") ? request.get("ImageCroppingExpectedSize").getAsInt() : null);
            instances.put(id, instance);
            StubServers.sendJson(exchange, 201, gson.toJson(id));
            return;
        }
        Instance instance = instances.get(path[1]);
        if (instance == null || !instance.user.equals(user)) {
            StubServers.send(exchange, 404, "text/plain; charset=utf-8", "No such instance");
            return;
        }
        if (path.length == 2 && method.equals("GET")) {
            Map<String, Object> document = new LinkedHashMap<>(instance.document);
            synchronized (instance) {
                document.put("Images", new ArrayList<>(instance.images));
                document.put("Data", new ArrayList<>(instance.data));
            }
            StubServers.sendJson(exchange, 200, gson.toJson(document));
        } else if (path.length == 2 && method.equals("DELETE")) {
            instances.remove(path[1]);
            StubServers.send(exchange, 204, null, "");
        } else if (path.length == 3 && path[2].equals("Image") && method.equals("POST")) {
            BufferedImage image;
            try {
                image = ProcessingService.image(new ProcessingService.Part("file", null, StubServers.body(exchange)), "uploaded");
            } catch (ProcessingService.BadRequest e) {
                StubServers.send(exchange, 400, "text/plain; charset=utf-8", e.getMessage());
                return;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("Side", Integer.parseInt(query.getOrDefault("side", "0")));
            entry.put("Light", Integer.parseInt(query.getOrDefault("light", "0")));
            entry.put("Width", image.getWidth());
            entry.put("Height", image.getHeight());
            synchronized (instance) {
                instance.images.add(entry);
            }
            StubServers.send(exchange, 201, null, "");
        } else if (path.length == 3 && path[2].equals("Data") && method.equals("POST")) {
            String text = new String(StubServers.body(exchange), StandardCharsets.UTF_8);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("Type", Integer.parseInt(query.getOrDefault("type", "0")));
            entry.put("Text", text);
            entry.put("Fields", Aamva.licenceFields(text));
            synchronized (instance) {
                instance.data.add(entry);
            }
            StubServers.send(exchange, 201, null, "");
        } else {
            StubServers.send(exchange, 404, null, "");
        }
    }
}
