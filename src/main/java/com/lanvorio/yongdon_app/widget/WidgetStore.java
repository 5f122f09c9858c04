/*
 * Keeps the widget's link state in one private SharedPreferences file. link() and unlink() change
 * that state, snapshot() and saveSnapshot() cache the last server reply as a JSON string, and
 * linked() simply reports whether a token is stored.
 */
package com.lanvorio.yongdon_app.widget;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 위젯의 로컬 저장소.
 *
 * <ul>
 *   <li>{@code token} / {@code kidName} — 연결 정보. 연결 시 받은 위젯 토큰과
 *       아이 이름.</li>
 *   <li>{@code snapshot} — 마지막으로 저장한 응답(JSON 문자열). 연결을
 *       해제하면 token과 함께 지운다.</li>
 * </ul>
 */
public final class WidgetStore {

    private static final String PREFS = "ojal_widget";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_KID = "kidName";
    private static final String KEY_SNAPSHOT = "snapshot";

    private final SharedPreferences prefs;

    public WidgetStore(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String token() { return prefs.getString(KEY_TOKEN, null); }
    public boolean linked() { return token() != null; }
    public String kidName() { return prefs.getString(KEY_KID, ""); }

    /**
     * Linking drops the cached snapshot, so data from an earlier link is never drawn.
     */
    public void link(String token, String kidName) {
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_KID, kidName)
                .remove(KEY_SNAPSHOT)
                .apply();
    }

    /**
     * kidName is kept on unlink, so kidName() can still return the last name while linked() is
     * false.
     */
    public void unlink() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_SNAPSHOT).apply();
    }

    public JSONObject snapshot() {
        String raw = prefs.getString(KEY_SNAPSHOT, null);
        // Returns null both when nothing is cached and when the stored text is not valid JSON.
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    public void saveSnapshot(JSONObject data) {
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_SNAPSHOT, data.toString());
        String kidName = data.optString("kidName", "");
        // An empty or missing kidName in the reply leaves the stored name unchanged.
        if (!kidName.isEmpty()) editor.putString(KEY_KID, kidName);
        editor.apply();
    }
}
