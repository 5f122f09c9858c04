/*
 * Wraps a request object in an https-onCall style envelope, POSTs it to the Functions base URL
 * plus a function name, and unwraps the reply. The two public helpers build the data object and
 * share one call path. A server error message becomes ApiException, and transport, HTTP or JSON
 * failures become IOException.
 */
package com.lanvorio.yongdon_app.widget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanvorio.yongdon_app.BuildConfig;

/** 네이티브 위젯이 부르는 서버 Functions 용 HTTP 클라이언트.
 *
 *  https-onCall 와이어 계약:
 *   요청  { "data": { ... } } (JSON)  /  응답  { "result": ... } 또는 { "error": { "message" } }
 */
public final class WidgetApi {
  private WidgetApi() {}

  /** 함수 호출 실패 — 서버가 돌려준 message 를 담는다. */
  public static final class ApiException extends Exception {
    public ApiException(String message) { super(message); }
  }

  /** 연결 코드로 페어링. replace 가 있으면 함께 보낸다. */
  public static JSONObject pair(String code, String replace) throws IOException, ApiException {
    JSONObject data = new JSONObject();
    try {
      data.put("code", code);
      // The replace key is sent only when non-null, so a null value leaves it out of the request.
      if (replace != null) data.put("replace", replace);
    } catch (JSONException e) {
      // Wrapping JSONException keeps callers down to two exception types.
      throw new IOException(e);
    }
    return call("widgetPair", data);
  }

  /** 오늘치 로드. */
  public static JSONObject today(String token) throws IOException, ApiException {
    JSONObject data = new JSONObject();
    try {
      data.put("token", token);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    return call("widgetToday", data);
  }

  /** https-onCall 엔벨로프를 POST 하고 result 를 돌려준다.
   *  네트워크/HTTP 오류는 IOException, 서버가 돌려준 error message 는 ApiException. */
  private static JSONObject call(String path, JSONObject data) throws IOException, ApiException {
    // For example, "widgetToday" gives the base followed by "/widgetToday".
    String target = BuildConfig.FUNCTIONS_BASE + "/" + path;
    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
    conn.setConnectTimeout(10_000);
    conn.setReadTimeout(15_000);
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    try {
      byte[] payload = new JSONObject().put("data", data)
          .toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream os = conn.getOutputStream()) { os.write(payload); }

      int status = conn.getResponseCode();
      // A status of 400 or more reads the error stream, which can be null, so the body is then
      // parsed as "{}".
      InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      JSONObject body = new JSONObject(stream == null ? "{}" : read(stream));
      // The error key is checked before the status, so a server message wins even on a failing
      // HTTP code. An empty message gets the fixed fallback text.
      if (body.has("error")) {
        JSONObject err = body.getJSONObject("error");
        String message = err.optString("message", "");
        throw new ApiException(message.isEmpty() ? "잠시 뒤 다시 해 줘." : message);
      }
      // For example, status 500 with no error key, or status 200 without result, ends as
      // IOException "HTTP 500" or "HTTP 200".
      if (status >= 400 || !body.has("result")) {
        throw new IOException("HTTP " + status);
      }
      return body.getJSONObject("result");
    } catch (JSONException e) {
      throw new IOException(e);
    } finally {
      // Runs on every path, including the thrown exceptions.
      conn.disconnect();
    }
  }

  private static String read(InputStream in) throws IOException {
    try (InputStream closing = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // Reads until read returns -1, then decodes the collected bytes as UTF-8.
      for (int n; (n = closing.read(buf)) > 0; ) out.write(buf, 0, n);
      return out.toString("UTF-8");
    }
  }

}
