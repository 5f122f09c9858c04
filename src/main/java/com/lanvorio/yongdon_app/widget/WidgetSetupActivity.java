/*
 * Links the home-screen widget to an account using a six-digit code, which is typed into mCode or
 * prefilled from the launching link, and mirrored into six digit boxes. onCreate wires the views.
 * connect() then runs WidgetApi.pair on a worker thread and stores the returned token through
 * WidgetStore. Back on the UI thread, it asks WidgetSync to refresh placed widgets. When launched
 * with an app widget id, the screen is that widget's configure step: it starts with
 * RESULT_CANCELED, and only finishConfigured() draws the widget and returns RESULT_OK. Otherwise
 * showDone() swaps the form for a done panel with pin buttons.
 */
package com.lanvorio.yongdon_app.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvorio.yongdon_app.R;

import org.json.JSONObject;

/**
 * 인증코드 6자리로 위젯을 연결하는 화면.
 *
 * 코드는 사용자가 입력칸에 직접 치거나, 이 화면을 연 링크의 {@code code}
 * 파라미터로 들어온다. 링크로 들어온 코드는 입력칸만 채우며, 연결은 항상
 * 사용자가 [연결하기]를 눌러야 진행된다.
 *
 * 위젯을 새로 배치할 때(ACTION_APPWIDGET_CONFIGURE)도 이 화면이 열리며,
 * 연결 완료 시 그 위젯을 먼저 그리고 결과를 돌려준다.
 */
public class WidgetSetupActivity extends Activity {

    /**
     * showDigits copies character i of mCode into box i; the six entries match the literal 6
     * checked in codeFrom, showDigits and connect.
     */
    private static final int[] DIGIT_IDS = {
            R.id.d0, R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5
    };

    private EditText mCode;
    private TextView mConnect;
    private TextView mError;
    /**
     * True while a pairing request runs; it blocks a second connect() and keeps the button
     * disabled, and it is set and cleared only on the UI thread.
     */
    private boolean mBusy;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id, which is exactly
     * what isConfiguring() tests.
     */
    private int mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle e = getIntent().getExtras();
        if (e != null) {
            mWidgetId = e.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // 연결이 끝나기 전까지는 취소를 기본 결과로 둔다.
        if (isConfiguring()) setResult(RESULT_CANCELED, resultIntent());

        // 이미 연결되어 있으면 인증코드 없이 곧장 위젯만 만든다.
        if (isConfiguring() && new WidgetStore(this).linked()) {
            // Returns before setContentView because finishConfigured touches no views, so the form
            // is never inflated when an already linked user adds another widget.
            finishConfigured();
            return;
        }

        setContentView(R.layout.activity_widget_setup);
        ((TextView) findViewById(R.id.title)).setTypeface(WidgetRenderer.font(this));
        // 화면의 모든 텍스트 로캘을 한국어로 고정한다.
        korean(findViewById(android.R.id.content));

        mCode = findViewById(R.id.code);
        mConnect = findViewById(R.id.connect);
        mError = findViewById(R.id.error);

        // Every edit, including the setText from a link below, redraws the boxes and the button
        // state.
        mCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                showDigits();
                // 다시 입력하기 시작하면 지난번 실패 메시지는 거둔다.
                mError.setVisibility(View.GONE);
            }
        });

        mConnect.setOnClickListener(v -> connect());
        findViewById(R.id.close).setOnClickListener(v -> finish());
        findViewById(R.id.pinSmall).setOnClickListener(
                v -> pin(TodayWidgetSmall.class));
        findViewById(R.id.pinMedium).setOnClickListener(
                v -> pin(TodayWidgetMedium.class));

        // 버튼처럼 쓰이는 TextView마다 접근성 역할을 "버튼"으로 알린다.
        for (int id : new int[] {
                R.id.connect, R.id.close, R.id.pinSmall, R.id.pinMedium
        }) {
            asButton(findViewById(id));
        }

        // codeFrom returns null unless the link carries exactly six digits, so a malformed link
        // leaves the field empty and takes the keyboard path below.
        String code = codeFrom(getIntent().getData());
        if (code != null) mCode.setText(code);
        // Called explicitly because setText is skipped when no code came in, and the empty boxes
        // and disabled button must still be drawn once.
        showDigits();

        if (code == null) {
            // 포커스만으로는 키보드가 올라오지 않으므로
            // 잠깐 뒤에 키보드를 명시적으로 띄운다.
            mCode.requestFocus();
            mCode.postDelayed(() -> {
                InputMethodManager imm =
                        getSystemService(InputMethodManager.class);
                if (imm != null) {
                    imm.showSoftInput(mCode, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 250);
        }
    }

    /**
     * Walks the view tree depth-first and sets the Korean text locale on every TextView, EditText
     * included; views added after onCreate are not visited.
     */
    private static void korean(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setTextLocale(java.util.Locale.KOREA);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) korean(g.getChildAt(i));
        }
    }

    /**
     * Reports the view's class as Button to accessibility services, so a plain TextView is
     * announced as a button while the rest of the default node info is kept.
     */
    private static void asButton(View v) {
        v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host,
                    android.view.accessibility.AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(android.widget.Button.class.getName());
            }
        });
    }

    private boolean isConfiguring() {
        return mWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID;
    }

    private Intent resultIntent() {
        return new Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
    }

    /** 링크의 {@code code} 파라미터에서 6자리 코드를 꺼낸다. */
    private static String codeFrom(Uri uri) {
        // Non-digits are stripped before the length check, so "123-456" yields "123456", while
        // "12345" or a missing parameter yields null.
        if (uri == null) return null;
        String code = uri.getQueryParameter("code");
        if (code == null) return null;
        code = code.replaceAll("\\D", "");
        return code.length() == 6 ? code : null;
    }

    private void showDigits() {
        String text = mCode.getText().toString();
        for (int i = 0; i < DIGIT_IDS.length; i++) {
            TextView d = findViewById(DIGIT_IDS[i]);
            d.setText(i < text.length() ? String.valueOf(text.charAt(i)) : "");
            // The box at the index equal to the current length is also lit, marking where the next
            // digit goes: with "12", boxes 0 and 1 show digits, boxes 0 to 2 are on and 3 to 5
            // off; at six digits all are on.
            d.setBackgroundResource(i <= text.length()
                    ? R.drawable.setup_box_on
                    : R.drawable.setup_box_off);
        }
        // The button is enabled and fully opaque only with exactly six characters and no request
        // in flight; otherwise it is dimmed to half alpha.
        boolean ready = text.length() == 6 && !mBusy;
        mConnect.setEnabled(ready);
        mConnect.setAlpha(ready ? 1f : 0.5f);
    }

    private void connect() {
        String code = mCode.getText().toString();
        // Ignores a repeated tap while busy; the showDigits call below then disables the button
        // for the duration of the request.
        if (code.length() != 6 || mBusy) return;

        mBusy = true;
        mConnect.setText(R.string.setup_connecting);
        showDigits();

        // Keeps the network call off the UI thread; the current stored token, possibly null, is
        // sent along with the code.
        new Thread(() -> {
            String kidName = "";
            String error = null;
            try {
                WidgetStore store = new WidgetStore(this);
                JSONObject r = WidgetApi.pair(code, store.token());
                kidName = r.optString("kidName", "");
                store.link(r.getString("token"), kidName);
            } catch (WidgetApi.ApiException e) {
                error = e.getMessage();
            } catch (Exception e) {
                error = getString(R.string.setup_network_error);
            }
            // Copied into final locals because the lambda cannot capture the reassigned kidName
            // and error.
            String name = kidName;
            String err = error;
            runOnUiThread(() -> {
                mBusy = false;
                mConnect.setText(R.string.setup_connect);
                // mBusy is already cleared here, so showDigits re-enables the button and the user
                // can retry with the same code.
                if (err != null) {
                    mError.setText(err);
                    mError.setVisibility(View.VISIBLE);
                    showDigits();
                    return;
                }
                WidgetSync.requestUpdate(this);   // 연결 즉시 첫 데이터를 받는다.
                if (isConfiguring()) {
                    finishConfigured();
                } else {
                    showDone(name);
                }
            });
        }, "ojal-widget-pair").start();
    }

    /** ACTION_APPWIDGET_CONFIGURE 경로: 배치 중이던 위젯을 그리고 RESULT_OK. */
    private void finishConfigured() {
        AppWidgetManager wm = AppWidgetManager.getInstance(this);
        AppWidgetProviderInfo info = wm.getAppWidgetInfo(mWidgetId);
        // Missing provider info falls back to the small layout; only the medium provider's class
        // name selects the medium layout.
        boolean medium = info != null && info.provider != null
                && TodayWidgetMedium.class.getName()
                .equals(info.provider.getClassName());
        // The widget is drawn before RESULT_OK so the host has something to show at once; the sync
        // request then fills in fresh data.
        wm.updateAppWidget(mWidgetId,
                WidgetRenderer.build(this, wm, mWidgetId, medium));
        WidgetSync.requestUpdate(this);           // 첫 데이터를 받아 채운다.
        setResult(RESULT_OK, resultIntent());
        finish();
    }

    /** 연결 완료 화면을 보여 주고, 위젯 배치 방법을 안내한다. */
    private void showDone(String kidName) {
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(mCode.getWindowToken(), 0);

        ((TextView) findViewById(R.id.title)).setText(R.string.setup_done_title);
        // When the possessive comes back empty, a fixed string is substituted in the description.
        String possessive = WidgetRenderer.possessive(kidName);
        ((TextView) findViewById(R.id.desc)).setText(getString(
                R.string.setup_done_desc,
                possessive.isEmpty() ? "\ub0b4" : possessive));
        findViewById(R.id.form).setVisibility(View.GONE);
        findViewById(R.id.done).setVisibility(View.VISIBLE);

        // 이미 배치된 위젯이 있으면 그 사실을 안내한다.
        AppWidgetManager wm = AppWidgetManager.getInstance(this);
        // Any placed instance of either provider selects the already-placed message, which takes
        // precedence over both pin hints.
        boolean alreadyPlaced =
                wm.getAppWidgetIds(new ComponentName(this, TodayWidgetSmall.class)).length > 0
                        || wm.getAppWidgetIds(new ComponentName(this, TodayWidgetMedium.class)).length > 0;
        // Pinning needs API 26 and host support; the pin buttons are shown only then, even when a
        // widget is already placed.
        boolean pinSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && wm.isRequestPinAppWidgetSupported();
        // 고정 요청을 지원하지 않으면 고정 버튼을 숨기고 다른 안내 문구를 쓴다.
        View pinSmall = findViewById(R.id.pinSmall);
        View pinMedium = findViewById(R.id.pinMedium);
        ((TextView) findViewById(R.id.pinHelp)).setText(alreadyPlaced
                ? R.string.setup_already_placed
                : pinSupported
                ? R.string.setup_pin_or_manual
                : R.string.setup_pin_help);
        pinSmall.setVisibility(pinSupported ? View.VISIBLE : View.GONE);
        pinMedium.setVisibility(pinSupported ? View.VISIBLE : View.GONE);
    }

    private void pin(Class<?> provider) {
        // Does nothing below API 26, where showDone hides the buttons anyway; no extras or
        // callback are passed, so placement is left to the host's own prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        AppWidgetManager wm = AppWidgetManager.getInstance(this);
        wm.requestPinAppWidget(new ComponentName(this, provider), null, null);
    }
}
