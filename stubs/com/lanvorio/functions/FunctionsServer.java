/*
 * Stand-in for the server's Functions that the widgets call, which can't be had here. It speaks
 * the https-onCall envelope that WidgetApi expects: POST /<name> with {"data": {...}}, answered
 * with {"result": ...} or {"error": {"message": ...}}. The kids come from a small JSON data file:
 * [{"name", "code" (6 digits), "money", "asked", "lite", "items": [{"t", "done"}]}].
 *
 *   widgetPair  {code, replace?} -> {token, kidName}; a new token each time, replace is dropped
 *   widgetToday {token}          -> {date (today, Asia/Seoul), kidName, total, done, asked, money,
 *                                   items}, {state: "lite"} or {state: "unlinked"}
 *
 * Start: FunctionsServer <dataFile> <port>  (listens on 127.0.0.1).
 */
package com.lanvorio.functions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs every path and method through one handler, so a GET, or a body of any content type, is read
 * as a call, unlike the https-onCall protocol, which takes only POST with a JSON content type.
 */
public final class FunctionsServer {

  private final JSONArray kids;
  /** Issued token to the kid that it links. */
  private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final HttpServer http;

  private FunctionsServer(JSONArray kids, int port) throws IOException {
    this.kids = kids;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public static FunctionsServer start(Path dataFile, int port) throws IOException {
    try {
      return new FunctionsServer(new JSONArray(Files.readString(dataFile)), port);
    } catch (JSONException e) {
      throw new IOException("bad data file " + dataFile, e);
    }
  }

  public void stop() {
    http.stop(0);
  }

  public static void main(String[] args) throws IOException {
    start(Paths.get(args[0]), Integer.parseInt(args[1]));
    System.out.println("Functions stand-in on http://127.0.0.1:" + args[1]);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 400;
    String reply = "{\"error\":{\"message\":\"bad request\"}}";
    try {
      JSONObject answer = reply(exchange.getRequestURI().getPath(), body);
      if (answer.has("result")) status = 200;
      reply = answer.toString();
    } catch (JSONException e) {
      // an unreadable request keeps the generic error
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    // Every error goes out as HTTP 400 with only a message, unlike the https-onCall protocol,
    // which also gives a status name such as NOT_FOUND and a matching HTTP code.
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  private JSONObject reply(String path, String body) throws JSONException {
    JSONObject data = new JSONObject(body).optJSONObject("data");
    if (data == null) data = new JSONObject();
    switch (path) {
      case "/widgetPair":
        JSONObject kid = kidBy(data.optString("code"));
        if (kid == null) return error("인증코드가 맞지 않아. 다시 확인해 줘.");
        return new JSONObject().put("result", pair(kid, data.optString("replace", null)));
      case "/widgetToday":
        return new JSONObject().put("result", today(data.optString("token")));
      default:
        return error("no such function: " + path);
    }
  }

  private static JSONObject error(String message) throws JSONException {
    return new JSONObject().put("error", new JSONObject().put("message", message));
  }

  private JSONObject pair(JSONObject kid, String replace) throws JSONException {
    if (replace != null) tokens.remove(replace);
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    String token = HexFormat.of().formatHex(bytes);
    tokens.put(token, kid);
    return new JSONObject().put("token", token).put("kidName", kid.optString("name"));
  }

  private JSONObject today(String token) throws JSONException {
    JSONObject kid = tokens.get(token);
    if (kid == null) return new JSONObject().put("state", "unlinked");
    if (kid.optBoolean("lite")) return new JSONObject().put("state", "lite");
    JSONArray items = kid.optJSONArray("items");
    if (items == null) items = new JSONArray();
    int done = 0;
    for (int i = 0; i < items.length(); i++) {
      if (items.getJSONObject(i).optBoolean("done")) done++;
    }
    return new JSONObject()
        .put("date", LocalDate.now(ZoneId.of("Asia/Seoul")).toString())
        .put("kidName", kid.optString("name"))
        .put("total", items.length())
        .put("done", done)
        .put("asked", kid.optBoolean("asked"))
        .put("money", kid.optInt("money"))
        .put("items", items);
  }

  private JSONObject kidBy(String code) {
    for (int i = 0; i < kids.length(); i++) {
      JSONObject kid = kids.optJSONObject(i);
      if (kid != null && code.equals(kid.optString("code"))) return kid;
    }
    return null;
  }
}
