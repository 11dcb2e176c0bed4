package com.estimote.coresdk.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for two servers that can't be reached here: the device cloud (every path of
 * InternalEstimoteApi) and the beacon look-up service (beaconinfo:getforobserved), both served
 * by one HTTP server on 127.0.0.1. It keeps its state in memory as one JSON object, seeded from
 * cloud-seed.json: collections keyed by the id that the request path carries. Reads answer what
 * is stored, writes store what they are sent, an unknown id answers 404 with {"message": ...}.
 * Every request is recorded. Point the SDK at it with -Dcoresdk.cloud.url=URL and
 * -Dcoresdk.proximitybeacon.url=URL.
 */
public final class CloudStub {

  /** One request as the stand-in received it. Header names are matched in any case. */
  public static final class Recorded {
    public final String method, path, query, body;
    public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    Recorded(String method, String path, String query, Map<String, List<String>> headers, String body) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.headers.putAll(headers);
      this.body = body;
    }

    /** First value of the header, or null. */
    public String header(String name) {
      List<String> values = headers.get(name);
      return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override public String toString() {
      return method + " " + path + (query == null ? "" : "?" + query);
    }
  }

  private static final class Fail extends RuntimeException {
    final int status;

    Fail(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private static final class Call {
    final String[] ids;
    final Map<String, String> query;
    final String raw;
    final Map<String, String> answerHeaders = new HashMap<>();

    Call(String[] ids, Map<String, String> query, String raw) {
      this.ids = ids;
      this.query = query;
      this.raw = raw;
    }

    String id() {
      return ids[0];
    }

    JsonElement body() {
      return JsonParser.parseString(raw);
    }

    JsonObject obj() {
      return body().getAsJsonObject();
    }
  }

  private interface Handler {
    JsonElement handle(Call c) throws Exception;
  }

  private record Route(String method, Pattern path, boolean open, Handler handler) {}

  private final List<Route> routes = new ArrayList<>();
  private final List<Recorded> requests = new ArrayList<>();
  private final Map<String, String> sessions = new HashMap<>();
  private final JsonObject state;
  private final HttpServer server;

  /** Starts on the port (0 picks a free one) with the state from cloud-seed.json. */
  public static CloudStub start(int port) throws IOException {
    try (InputStream in = CloudStub.class.getResourceAsStream("/cloud-seed.json")) {
      return start(port, new String(in.readAllBytes(), UTF_8));
    }
  }

  public static CloudStub start(int port, String seedJson) throws IOException {
    return new CloudStub(port, JsonParser.parseString(seedJson).getAsJsonObject());
  }

  /** Port from the first argument or -Dcoresdk.stubs.port, 0 for a free one; prints the URL. */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("coresdk.stubs.port", 0);
    System.out.println(start(port).url());
  }

  private CloudStub(int port, JsonObject seed) throws IOException {
    state = seed;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::serve);
    addRoutes();
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The requests received so far, oldest first. */
  public synchronized List<Recorded> requests() {
    return new ArrayList<>(requests);
  }

  public synchronized void clearRequests() {
    requests.clear();
  }

  /** The live state; read or change it between requests. */
  public synchronized JsonObject state() {
    return state;
  }

  private void serve(HttpExchange ex) throws IOException {
    String raw = new String(ex.getRequestBody().readAllBytes(), UTF_8);
    URI uri = ex.getRequestURI();
    String method = ex.getRequestMethod();
    int status = 200;
    byte[] answer = null;
    Map<String, String> answerHeaders = new HashMap<>();
    synchronized (this) {
      requests.add(new Recorded(method, uri.getPath(), uri.getQuery(), ex.getRequestHeaders(), raw));
      JsonElement result;
      try {
        result = dispatch(ex, method, uri, raw, answerHeaders);
      } catch (Fail f) {
        status = f.status;
        result = message(f.getMessage());
      } catch (Exception e) {
        status = 400;
        result = message("Bad request: " + e);
      }
      if (result != null) answer = result.toString().getBytes(UTF_8);
    }
    answerHeaders.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
    if (answer == null) {
      ex.sendResponseHeaders(204, -1);
    } else {
      ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
      ex.sendResponseHeaders(status, answer.length);
      ex.getResponseBody().write(answer);
    }
    ex.close();
  }

  private JsonElement dispatch(HttpExchange ex, String method, URI uri, String raw,
      Map<String, String> answerHeaders) throws Exception {
    for (Route route : routes) {
      Matcher m = route.path.matcher(uri.getPath());
      if (!route.method.equals(method) || !m.matches()) continue;
      if (!route.open && !authorized(ex)) throw new Fail(401, "Log in or send the app id and token");
      String[] ids = new String[m.groupCount()];
      for (int i = 0; i < ids.length; i++) ids[i] = m.group(i + 1);
      Call call = new Call(ids, params(uri.getRawQuery()), raw);
      JsonElement result = route.handler.handle(call);
      answerHeaders.putAll(call.answerHeaders);
      return result;
    }
    throw new Fail(404, "No such path: " + method + " " + uri.getPath());
  }

  /** A session cookie from login, or Basic auth with an app id and token from "apps". */
  private boolean authorized(HttpExchange ex) {
    String cookie = ex.getRequestHeaders().getFirst("Cookie");
    if (cookie != null) {
      for (String part : cookie.split(";")) {
        String p = part.trim();
        if (p.startsWith("session=") && sessions.containsKey(p.substring(8))) return true;
      }
    }
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.startsWith("Basic ")) return false;
    String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8).split(":", 2);
    JsonElement token = coll("apps").get(pair[0]);
    return pair.length == 2 && token != null && token.getAsString().equals(pair[1]);
  }

  private void route(String method, String path, Handler handler) {
    routes.add(new Route(method, Pattern.compile(path.replace("{id}", "([^/]+)")), false, handler));
  }

  private void open(String method, String path, Handler handler) {
    routes.add(new Route(method, Pattern.compile(path), true, handler));
  }

  private void addRoutes() {
    open("POST", "/v1/login", this::login);
    open("POST", "/v1/reset_password", c -> {
      String email = c.obj().get("email").getAsString();
      boolean known = false;
      for (Map.Entry<String, JsonElement> u : coll("users").entrySet()) {
        known |= email.equals(u.getValue().getAsJsonObject().get("email").getAsString());
      }
      if (!known) throw new Fail(404, "No user with email " + email);
      log("password_resets").add(email);
      return null;
    });
    // This call is routed as open, so the stub checks no credential at all, whereas the public
    // beaconinfo:getforobserved method requires an API key with each request.
    open("POST", "/v1beta1/beaconinfo:getforobserved", this::lookUp);

    route("GET", "/v1/beacons", c -> values("beacons"));
    route("GET", "/v1/beacons/public_info", c -> {
      JsonArray answer = new JsonArray();
      for (String id : split(c.query.get("ids"))) {
        JsonElement beacon = coll("beacons").get(id);
        if (beacon == null) continue;
        JsonObject info = new JsonObject();
        info.addProperty("mac", id);
        for (String field : split(c.query.get("fields"))) {
          if (beacon.getAsJsonObject().has(field)) info.add(field, beacon.getAsJsonObject().get(field));
        }
        answer.add(info);
      }
      return answer;
    });
    route("GET", "/v1/beacons/{id}/estimated_lifetime", c -> {
      find("beacons", c.id());
      return find("estimated_lifetime", c.id());
    });
    // A secure "UUID:major:minor" resolves to the beacon it stands for.
    route("GET", "/v1/beacons/{id}", c -> {
      JsonElement mac = coll("secure_uuids").get(c.id());
      return find("beacons", mac != null ? mac.getAsString() : c.id());
    });
    route("PUT", "/v1/beacons/{id}", c -> {
      find("beacons", c.id());
      coll("beacons").add(c.id(), c.body());
      return coll("beacons").get(c.id());
    });
    route("POST", "/v1/beacons/{id}/authorize", c -> {
      find("beacons", c.id());
      return find("authorizations", c.id());
    });
    route("POST", "/v1/beacons/{id}/confirm_new_key", c -> {
      find("beacons", c.id());
      log("confirmed_keys").add(c.id());
      return null;
    });
    route("POST", "/v1/beacons/{id}/security", c -> {
      find("beacons", c.id());
      return merge(entry("security", c.id()), c.obj());
    });
    route("POST", "/v1/beacons/{id}/claim", c -> {
      if (!coll("beacons").has(c.id()) && !coll("devices").has(c.id())) find("devices", c.id());
      String email = c.obj().get("email").getAsString();
      JsonElement owner = coll("owners").get(c.id());
      if (owner != null && !owner.getAsString().equals(email)) throw new Fail(409, c.id() + " belongs to another account");
      coll("owners").addProperty(c.id(), email);
      return null;
    });
    route("GET", "/v1/stickers", c -> values("stickers"));
    route("GET", "/v1/stickers/{id}", c -> find("stickers", c.id()));
    route("PATCH", "/v1/stickers/{id}", c -> merge(find("stickers", c.id()).getAsJsonObject(), c.obj()));
    route("GET", "/v1/firmwares", c -> find("firmwares", String.valueOf(c.query.get("mac"))));
    route("GET", "/v1/devices/{id}/newest_firmware", c -> find("newest_firmware", c.id()));
    route("POST", "/v1/devices/{id}/auth/exchange_challenges", c -> {
      find("devices", c.id());
      return find("challenges", c.id());
    });
    route("POST", "/v1/devices/{id}/auth/verify_challenge_response", c -> {
      JsonElement expected = find("challenge_responses", c.id());
      if (!expected.equals(c.obj().get("cloud_challenge_response"))) throw new Fail(403, "Wrong challenge response");
      return null;
    });
    route("POST", "/v1/devices/{id}/reports", c -> {
      find("devices", c.id());
      list("reports", c.id()).addAll(asArray(c.body()));
      return null;
    });
    route("POST", "/v1/telemetry", c -> {
      log("telemetry").addAll(asArray(c.body()));
      return null;
    });
    route("POST", "/v1/analytics/track", c -> {
      log("analytics").addAll(asArray(c.body()));
      return null;
    });

    route("GET", "/v2/devices/updates", c -> updates());
    route("GET", "/v2/devices", c -> {
      if (!c.query.containsKey("ids")) return values("devices");
      JsonArray answer = new JsonArray();
      for (String id : split(c.query.get("ids"))) {
        if (coll("devices").has(id)) answer.add(coll("devices").get(id));
      }
      return answer;
    });
    route("GET", "/v2/devices/{id}", c -> find("devices", c.id()));
    route("POST", "/v2/devices/{id}", c -> merge(find("devices", c.id()).getAsJsonObject(), c.obj()));
    route("POST", "/v2/devices", c -> {
      for (JsonElement device : asArray(c.body())) {
        String id = device.getAsJsonObject().get("identifier").getAsString();
        merge(find("devices", id).getAsJsonObject(), device.getAsJsonObject());
      }
      return null;
    });
    route("GET", "/v2/mesh", c -> values("mesh"));
    route("GET", "/v2/mesh/{id}", c -> find("mesh", c.id()));
    route("POST", "/v2/mesh", c -> {
      JsonObject mesh = c.obj();
      if (mesh.has("devices")) for (JsonElement d : mesh.getAsJsonArray("devices")) find("devices", d.getAsString());
      int id = 1;
      for (String key : coll("mesh").keySet()) id = Math.max(id, Integer.parseInt(key) + 1);
      mesh.addProperty("mesh_identifier", id);
      coll("mesh").add(String.valueOf(id), mesh);
      return mesh;
    });
    // The mesh key is encrypted with the device's own key (AES), as the device will decrypt it.
    route("POST", "/v2/mesh/encryption/{id}", c -> {
      String key = c.obj().get("mesh_key").getAsString();
      Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
      byte[] deviceKey = HexFormat.of().parseHex(find("mesh_device_keys", c.id()).getAsString());
      aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deviceKey, "AES"));
      JsonObject answer = new JsonObject();
      answer.addProperty("mesh_key", key);
      answer.addProperty("encrypted_mesh_key", HexFormat.of().formatHex(aes.doFinal(key.getBytes(UTF_8))));
      return answer;
    });
    route("POST", "/v2/mesh/{id}/devices", c -> meshDevices(c, true));
    route("DELETE", "/v2/mesh/{id}/devices", c -> meshDevices(c, false));
    route("DELETE", "/v2/mesh/{id}", c -> {
      find("mesh", c.id());
      return coll("mesh").remove(c.id());
    });

    route("GET", "/v3/devices", c -> {
      int size = state.has("page_size") ? state.get("page_size").getAsInt() : 20;
      int page = Integer.parseInt(c.query.get("page"));
      if (page < 1) throw new Fail(400, "Pages start at 1");
      JsonArray all = values("devices"), data = new JsonArray();
      for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) data.add(all.get(i));
      JsonObject meta = new JsonObject();
      meta.addProperty("total_count", all.size());
      meta.addProperty("page", page);
      JsonObject answer = new JsonObject();
      answer.add("meta", meta);
      answer.add("data", data);
      return answer;
    });
    route("GET", "/v3/devices/{id}/owner", c -> {
      find("devices", c.id());
      JsonObject data = new JsonObject();
      data.add("email", find("owners", c.id()));
      JsonObject answer = new JsonObject();
      answer.add("data", data);
      return answer;
    });
    // iot_app is embedded only when asked for.
    route("GET", "/v3/devices/{id}", c -> {
      JsonObject device = find("devices", c.id()).getAsJsonObject().deepCopy();
      if (!split(c.query.get("embed")).contains("iot_app")) device.remove("iot_app");
      return device;
    });
    route("POST", "/v3/mesh/{id}/commands", c -> {
      find("mesh", c.id());
      list("mesh_commands", c.id()).addAll(c.obj().getAsJsonArray("commands"));
      return null;
    });
    route("POST", "/v3/mesh/{id}/settings", c -> {
      find("mesh", c.id());
      merge(entry("mesh_settings", c.id()), c.obj());
      return null;
    });
  }

  private JsonElement login(Call c) {
    Map<String, String> form = params(c.raw);
    JsonElement user = coll("users").get(String.valueOf(form.get("username")));
    if (user == null || !user.getAsJsonObject().get("password").getAsString().equals(form.get("password"))) {
      throw new Fail(401, "Wrong username or password");
    }
    String session = UUID.randomUUID().toString();
    sessions.put(session, form.get("username"));
    c.answerHeaders.put("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
    JsonObject answer = user.getAsJsonObject().deepCopy();
    answer.remove("password");
    return answer;
  }

  /** The beacons stored under "eids" (by EID hex) for the observed EIDs; nothing for unknown ones. */
  private JsonElement lookUp(Call c) {
    JsonArray beacons = new JsonArray();
    for (JsonElement observation : c.obj().getAsJsonArray("observations")) {
      JsonObject advertised = observation.getAsJsonObject().getAsJsonObject("advertisedId");
      // Only EDDYSTONE_EID observations are looked up here; every other advertised id type is
      // skipped, whereas the public service also resolves types such as Eddystone UID and iBeacon.
      // The request's namespacedTypes field is never read, so attachments are not filtered by
      // namespace as the public service does.
      if (!"EDDYSTONE_EID".equals(advertised.get("type").getAsString())) continue;
      String eid = HexFormat.of().formatHex(Base64.getDecoder().decode(advertised.get("id").getAsString()));
      if (coll("eids").has(eid)) beacons.add(coll("eids").get(eid));
    }
    JsonObject answer = new JsonObject();
    if (!beacons.isEmpty()) answer.add("beacons", beacons);
    return answer;
  }

  /** Devices with pending settings, or whose firmware differs from the newest one. */
  private JsonElement updates() {
    JsonArray answer = new JsonArray();
    for (Map.Entry<String, JsonElement> e : coll("devices").entrySet()) {
      JsonObject device = e.getValue().getAsJsonObject();
      boolean settings = device.has("pending_settings") && !device.get("pending_settings").isJsonNull();
      JsonElement newest = coll("newest_firmware").get(e.getKey());
      JsonElement current = device.has("status_report") ? device.getAsJsonObject("status_report").get("firmware_version") : null;
      boolean firmware = newest != null && !newest.getAsJsonObject().get("version").equals(current);
      if (!settings && !firmware) continue;
      JsonObject update = new JsonObject();
      update.addProperty("identifier", e.getKey());
      update.addProperty("pending_settings", settings);
      update.addProperty("pending_firmware", firmware);
      answer.add(update);
    }
    return answer;
  }

  private JsonElement meshDevices(Call c, boolean add) {
    JsonObject mesh = find("mesh", c.id()).getAsJsonObject();
    if (!mesh.has("devices")) mesh.add("devices", new JsonArray());
    JsonArray members = mesh.getAsJsonArray("devices"), successes = new JsonArray(), errors = new JsonArray();
    for (JsonElement d : c.obj().getAsJsonArray("devices")) {
      if (add && !coll("devices").has(d.getAsString())) {
        errors.add("Unknown device " + d.getAsString());
      } else if (add == members.contains(d)) {
        errors.add("Device " + d.getAsString() + (add ? " is already" : " is not") + " in the mesh");
      } else {
        if (add) members.add(d); else members.remove(d);
        successes.add(d);
      }
    }
    JsonObject answer = new JsonObject();
    answer.add("successes", successes);
    answer.add("errors", errors);
    return answer;
  }

  private JsonObject coll(String name) {
    if (!state.has(name)) state.add(name, new JsonObject());
    return state.getAsJsonObject(name);
  }

  private JsonElement find(String coll, String id) {
    JsonElement found = coll(coll).get(id);
    if (found == null) throw new Fail(404, "Nothing in " + coll + " with id " + id);
    return found;
  }

  private JsonObject entry(String coll, String id) {
    if (!coll(coll).has(id)) coll(coll).add(id, new JsonObject());
    return coll(coll).getAsJsonObject(id);
  }

  private JsonArray list(String coll, String id) {
    if (!coll(coll).has(id)) coll(coll).add(id, new JsonArray());
    return coll(coll).getAsJsonArray(id);
  }

  private JsonArray log(String name) {
    if (!state.has(name)) state.add(name, new JsonArray());
    return state.getAsJsonArray(name);
  }

  private JsonArray values(String coll) {
    JsonArray all = new JsonArray();
    for (Map.Entry<String, JsonElement> e : coll(coll).entrySet()) all.add(e.getValue());
    return all;
  }

  private static JsonObject merge(JsonObject into, JsonObject from) {
    for (Map.Entry<String, JsonElement> e : from.entrySet()) into.add(e.getKey(), e.getValue());
    return into;
  }

  private static JsonArray asArray(JsonElement e) {
    if (e.isJsonArray()) return e.getAsJsonArray();
    JsonArray one = new JsonArray();
    one.add(e);
    return one;
  }

  private static List<String> split(String commaSeparated) {
    List<String> parts = new ArrayList<>();
    if (commaSeparated == null) return parts;
    for (String p : commaSeparated.split(",")) if (!p.isEmpty()) parts.add(p);
    return parts;
  }

  private static Map<String, String> params(String encoded) {
    Map<String, String> params = new HashMap<>();
    if (encoded == null || encoded.isEmpty()) return params;
    for (String pair : encoded.split("&")) {
      String[] kv = Arrays.copyOf(pair.split("=", 2), 2);
      params.put(URLDecoder.decode(kv[0], UTF_8), kv[1] == null ? "" : URLDecoder.decode(kv[1], UTF_8));
    }
    return params;
  }

  private static JsonObject message(String message) {
    JsonObject body = new JsonObject();
    body.addProperty("message", message);
    return body;
  }
}
