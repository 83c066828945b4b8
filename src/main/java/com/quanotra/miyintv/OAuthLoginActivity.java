/*
 * Runs the NAS web sign-in inside a WebView and turns its redirect into a stored login. onCreate
 * asks OfficialApi for the OAuth client id, builds a sign-in URL whose redirect points back to
 * base plus "/music/oauth/result", and loads it. The WebView client routes each navigation through
 * handleUrl, which pulls the code query parameter from that redirect and passes it to exchange.
 * exchange trades the code for a login result, saves it, empties the shared music cache and
 * finishes with RESULT_OK, while the tip text reports each stage and failure.
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class OAuthLoginActivity extends Activity {

    private WebView web;
    private TextView tvTip;
    private String base;
    /**
     * Set while a code exchange runs; handleUrl can fire twice for one redirect (from
     * shouldOverrideUrlLoading and onPageStarted), and this flag turns the second call into a
     * no-op. It is cleared only on failure, since success finishes the activity.
     */
    private boolean busy = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        base = OfficialApi.base(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF080B10);
        web = new WebView(this);
        tvTip = new TextView(this);
        tvTip.setTextColor(0xFF93A3BA);
        tvTip.setTextSize(13);
        tvTip.setPadding(40, 24, 40, 0);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = 70;
        root.addView(web, lp);
        root.addView(tvTip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        if (base.isEmpty()) {
            tvTip.setText("还没有设置服务器地址，请先返回设置页填写。");
            return;
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Both callbacks check the URL so the redirect is caught whether it arrives as an override
        // or only as a page start; returning true from shouldOverrideUrlLoading keeps the WebView
        // from loading the redirect page itself.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap f) {
                handleUrl(url);
            }
        });

        tvTip.setText("正在获取飞牛授权参数…");
        OfficialApi.run2(new OfficialApi.Res<String>() {
            @Override public void ok(String clientId) {
                if (isFinishing()) return;
                if (clientId == null || clientId.isEmpty()) {
                    tvTip.setText("这台 NAS 没有提供「使用 NAS 登录」参数（可能是旧版本飞牛音乐）。\n"
                            + "请返回用账号密码登录，或检查服务地址是否正确。");
                    return;
                }
                // With base B, the redirect is B/music/oauth/result and the page loaded is
                // B/signin?client_id=<encoded id>&redirect_uri=<encoded
                // redirect>&app_name=brand.music; Uri.encode escapes the redirect's slashes and
                // colon so it travels as one query value.
                String redirect = base + "/music/oauth/result";
                String url = base + "/signin?client_id=" + Uri.encode(clientId)
                        + "&redirect_uri=" + Uri.encode(redirect)
                        + "&app_name=brand.music";
                tvTip.setText("请用 NAS 账号登录（遥控器可输入；也可扫码）。登录成功后会自动返回。");
                web.loadUrl(url);
            }
            @Override public void err(int kind, String msg) {
                if (isFinishing()) return;
                tvTip.setText("拿不到授权参数：" + msg + "\n请检查服务地址 / 网络。");
            }
        }, () -> OfficialApi.oauthClientId(base));
    }

    /**
     * Returns true for the OAuth redirect whether or not it carried a code, so that page is never
     * shown; any other URL returns false and loads normally. A parse failure counts as a missing
     * code.
     */
    private boolean handleUrl(String url) {
        if (url == null) return false;
        if (!url.contains("/music/oauth/result")) return false;
        String code = null;
        try { code = Uri.parse(url).getQueryParameter("code"); } catch (Throwable ignore) { }
        if (code == null || code.isEmpty()) {
            tvTip.setText("授权没有返回 code，请重试或改用账号密码登录。");
            return true;
        }
        exchange(code);
        return true;
    }

    private void exchange(String code) {
        if (busy) return;
        busy = true;
        tvTip.setText("正在完成登录…");
        // On success the login is saved and marked checked, the auth-invalid flag is cleared, and
        // the shared music cache is emptied so later loads fetch under the new account.
        OfficialApi.run2(new OfficialApi.Res<OfficialApi.LoginResult>() {
            @Override public void ok(OfficialApi.LoginResult r) {
                if (isFinishing()) return;
                OfficialApi.saveLogin(OAuthLoginActivity.this, base, r);
                OfficialApi.markTokenChecked(OAuthLoginActivity.this);
                OfficialApi.clearAuthInvalid(OAuthLoginActivity.this);
                OfficialMusicSource.get().clear();
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
            @Override public void err(int kind, String msg) {
                busy = false;
                if (isFinishing()) return;
                tvTip.setText("授权登录失败：" + msg + "\n可返回改用账号密码登录。");
            }
        }, () -> OfficialApi.authLogin(base, code, OfficialApi.deviceId(this)));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键退出授权页
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
