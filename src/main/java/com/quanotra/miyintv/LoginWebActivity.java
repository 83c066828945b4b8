/*
 * Shows the music login page in a full-screen WebView and waits for the music-token cookie to
 * appear, then verifies it and closes with RESULT_OK. A main-thread Handler drives two loops. One
 * rereads the cookie every 1.2 s and stops once a token is captured. The other reinjects the
 * helper script every 1.5 s so its widgets survive page re-renders. The captured and lastRejected
 * fields gate checkCookie, so one token is verified at a time and a refused token is expired
 * rather than resubmitted; onDestroy stops both loops and destroys the WebView.
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 内嵌 WebView 登录：注入脚本实现显示/隐藏密码框、二维码放大、切换到扫码登录。
 * 登录成功后 App 自动抓 music-token Cookie。
 */
public class LoginWebActivity extends Activity {

    private static final String COOKIE = "music-token";
    /**
     * Built once and run after every page load and every injector tick, so each part first checks
     * for its own earlier work: state lives on window.__mtv, the style tag is added only when its
     * id is absent, and the button is rebuilt only if it has left the DOM. A field toggled to text
     * is tagged data-mtv-pw so pwdList still finds it. The QR pick is the largest img, canvas or
     * svg 70–620 px per side with width/height 0.85–1.18, resized to min(46% of height, 42% of
     * width), e.g. 497 px in a 1920×1080 viewport. Scan-tab clicking gives up after 3 clicks or 12
     * checks.
     */
    private static final String JS_INJECT = String.join("\n",
            "(function(){",
            "  try{",
            "    var W=window;",
            "    if(!W.__mtv){W.__mtv={btn:null,tip:null,show:false,touched:0,qrFound:false,scanTries:0,scanChecks:0,qrEl:null};}",
            "    var S=W.__mtv;",
            "",
            "    /* ---------- 样式 ---------- */",
            "    if(!document.getElementById('__mtv_style')){",
            "      var st=document.createElement('style');",
            "      st.id='__mtv_style';",
            "      st.textContent=[",
            "        '#__mtv_pwd{position:fixed;right:40px;bottom:40px;z-index:2147483647;background:rgba(10,16,26,.86);'",
            "        ,'color:#fff;border:2px solid rgba(255,255,255,.5);border-radius:20px;padding:18px 34px;'",
            "        ,'font-size:28px;line-height:1.1;font-family:sans-serif;font-weight:700;letter-spacing:2px;'",
            "        ,'box-shadow:0 8px 28px rgba(0,0,0,.55);cursor:pointer;outline:none;}',",
            "        '#__mtv_pwd:focus,#__mtv_pwd:hover{background:rgba(64,158,255,.92);border-color:#fff;'",
            "        ,'transform:scale(1.04);}',",
            "        '#__mtv_pwtip{position:fixed;left:0;right:0;top:0;z-index:2147483646;'",
            "        ,'background:rgba(10,16,26,.92);color:#fff;font-size:26px;line-height:1.3;'",
            "        ,'font-family:sans-serif;padding:16px 40px;text-align:center;letter-spacing:1px;}'",
            "      ].join('');",
            "      (document.head||document.documentElement).appendChild(st);",
            "    }",
            "",
            "    function vis(e){var r=e.getBoundingClientRect();return r.width>2&&r.height>2;}",
            "",
            "    /* ---------- 密码框收集 ---------- */",
            "    function pwdList(){",
            "      var out=[],i,els=document.querySelectorAll('input[type=password],input[data-mtv-pw]');",
            "      for(i=0;i<els.length;i++){if(vis(els[i]))out.push(els[i]);}",
            "      return out;",
            "    }",
            "",
            "    function nativeSet(el,v){",
            "      try{",
            "        var d=Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype,'value');",
            "        if(d&&d.set){d.set.call(el,v);}else{el.value=v;}",
            "      }catch(e){try{el.value=v;}catch(e2){}}",
            "    }",
            "",
            "    function label(){",
            "      if(S.btn){S.btn.textContent=S.show?'隐藏密码':'显示密码';}",
            "    }",
            "",
            "    function removeBtn(){",
            "      if(S.btn&&S.btn.parentNode){S.btn.parentNode.removeChild(S.btn);}",
            "      S.btn=null;",
            "    }",
            "",
            "    function ensureBtn(){",
            "      var list=pwdList();",
            "      if(!list.length){removeBtn();return;}",
            "      if(S.btn&&document.body&&document.body.contains(S.btn)){label();return;}",
            "      var b=document.createElement('button');",
            "      b.id='__mtv_pwd';",
            "      b.type='button';",
            "      b.tabIndex=0;",
            "      b.setAttribute('tabindex','0');",
            "      b.textContent=S.show?'隐藏密码':'显示密码';",
            "      b.onclick=function(ev){ev.preventDefault();ev.stopPropagation();toggle();return false;};",
            "      (document.body||document.documentElement).appendChild(b);",
            "      S.btn=b;",
            "    }",
            "",
            "    function toggle(){",
            "      S.show=!S.show;",
            "      var list=pwdList(),i,el,v;",
            "      for(i=0;i<list.length;i++){",
            "        el=list[i];",
            "        v=el.value;",
            "        el.setAttribute('data-mtv-pw','1');",
            "        try{el.type=S.show?'text':'password';}catch(e){}",
            "        if(el.value!==v){nativeSet(el,v);}",
            "        try{el.dispatchEvent(new Event('input',{bubbles:true}));}catch(e){}",
            "      }",
            "      S.touched=list.length;",
            "      label();",
            "      return S.show;",
            "    }",
            "    W.__mtvToggle=toggle;",
            "",
            "    /* ---------- 二维码放大 ---------- */",
            "    function area(e){var r=e.getBoundingClientRect();return r.width*r.height;}",
            "    function enlargeQr(){",
            "      if(S.qrFound&&S.qrEl&&document.body&&document.body.contains(S.qrEl))return true;",
            "      var els=document.querySelectorAll('img,canvas,svg'),i,e,r,best=null,bestA=0;",
            "      for(i=0;i<els.length;i++){",
            "        e=els[i];",
            "        r=e.getBoundingClientRect();",
            "        if(r.width<70||r.height<70)continue;",
            "        if(r.width>620||r.height>620)continue;",
            "        var ra=r.width/r.height;",
            "        if(ra<0.85||ra>1.18)continue;",
            "        var a=r.width*r.height;",
            "        if(a>bestA){bestA=a;best=e;}",
            "      }",
            "      if(!best)return false;",
            "      var target=Math.round(Math.min(window.innerHeight*0.46,window.innerWidth*0.42));",
            "      var b=best;",
            "      S.qrEl=b;",
            "      b.style.setProperty('width',target+'px','important');",
            "      b.style.setProperty('height',target+'px','important');",
            "      b.style.setProperty('max-width','none','important');",
            "      b.style.setProperty('max-height','none','important');",
            "      b.style.setProperty('display','block','important');",
            "      b.style.setProperty('margin','10px auto','important');",
            "      var p=b.parentElement,n=0;",
            "      while(p&&n<3){",
            "        try{p.style.setProperty('text-align','center','important');",
            "          p.style.setProperty('max-width','none','important');}catch(e2){}",
            "        p=p.parentElement;n++;",
            "      }",
            "      return true;",
            "    }",
            "",
            "    /* ---------- 切到扫码登录 ---------- */",
            "    function tryScan(){",
            "      if(S.qrFound)return;",
            "      if(S.scanTries>=3)return;",
            "      S.scanChecks=(S.scanChecks||0)+1;",
            "      if(S.scanChecks>12)return;",
            "      var keys=['扫码登录','扫码登陆','二维码登录','二维码登陆','手机扫码'];",
            "      var all=document.querySelectorAll('a,button,div,span,li,p,label'),i,j,t,e;",
            "      for(i=0;i<all.length;i++){",
            "        e=all[i];",
            "        if(!vis(e))continue;",
            "        if(e.querySelectorAll&&e.querySelectorAll('*').length>12)continue;",
            "        t=(e.textContent||'').replace(/\\s/g,'');",
            "        if(!t||t.length>12)continue;",
            "        for(j=0;j<keys.length;j++){",
            "          if(t===keys[j]||t.indexOf(keys[j])===0){",
            "            try{e.click();}catch(ex){}",
            "            S.scanTries++;",
            "            return;",
            "          }",
            "        }",
            "      }",
            "    }",
            "",
            "    function tip(on){",
            "      if(on){",
            "        if(!S.tip||!document.body.contains(S.tip)){",
            "          var d=document.createElement('div');",
            "          d.id='__mtv_pwtip';",
            "          d.textContent='用手机飞牛 App 扫码登录，登录后电视会自动进入';",
            "          (document.body||document.documentElement).appendChild(d);",
            "          S.tip=d;",
            "        }",
            "      }else if(S.tip&&S.tip.parentNode){",
            "        S.tip.parentNode.removeChild(S.tip);",
            "        S.tip=null;",
            "      }",
            "    }",
            "",
            "    /* ---------- 主流程 ---------- */",
            "    ensureBtn();",
            "",
            "    // 已有密码框时先别急着跳扫码（页面刚加载可能还没渲染）",
            "    var hasQr=document.querySelector('img[src*=qr],img[src*=QR],img[class*=qr],canvas[class*=qr],[class*=qrcode],[class*=qr-code]');",
            "    if(!hasQr){tryScan();}",
            "    if(enlargeQr()){S.qrFound=true;}",
            "    tip(!!S.qrFound);",
            "  }catch(e){}",
            "})();"
    );

    /**
     * Null after onDestroy; the injector and togglePwdByKey check for null before using it.
     */
    private WebView web;
    private TextView tvTip;
    /**
     * Bound to the main looper, so every posted runnable touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set before the asynchronous login check starts so poll ticks and page loads stop calling
     * into it; only the err callback resets it.
     */
    private boolean captured = false;
    /**
     * Set on the first onPageFinished and never cleared, so the injector stays idle until some
     * page has finished loading once.
     */
    private boolean pageReady = false;
    /**
     * Token the server last refused; checkCookie expires a cookie with this value instead of
     * submitting it again.
     */
    private String lastRejected = null;

    /**
     * Reschedules itself every 1200 ms until a token is captured; the err callback reposts it
     * after a rejection.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            checkCookie();
            if (!captured) handler.postDelayed(this, 1200);
        }
    };

    /**
     * Reschedules itself every 1500 ms without condition and is stopped only in onDestroy, so the
     * script keeps reapplying its button, QR sizing and tip as the page's DOM changes.
     */
    private final Runnable injector = new Runnable() {
        @Override public void run() {
            if (web != null && pageReady) {
                try { web.evaluateJavascript(JS_INJECT, null); } catch (Throwable ignore) { }
            }
            handler.postDelayed(this, 1500);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        String loginUrl = OfficialApi.base(this) + "/music/";

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF080B10);

        web = new WebView(this);
        tvTip = new TextView(this);
        tvTip.setTextColor(0xFF93A3BA);
        tvTip.setTextSize(13f);
        tvTip.setPadding(40, 24, 40, 0);
        tvTip.setText("正在打开 " + loginUrl + " …  登录成功后会自动返回");

        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Pushes the WebView 70 px down so the tip TextView, added afterwards and drawn on top,
        // stays visible above the page.
        wp.topMargin = 70;
        root.addView(web, wp);
        root.addView(tvTip, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        // JavaScript must be on for evaluateJavascript and the injected helper to run.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);

        CookieManager cm = CookieManager.getInstance();
        // Cookies must be accepted or the token never reaches CookieManager for checkCookie to
        // read.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Runs the script and checks the cookie right after each load rather than waiting
                // for the next timer tick.
                pageReady = true;
                try { v.evaluateJavascript(JS_INJECT, null); } catch (Throwable ignore) { }
                checkCookie();
            }
            // Returning false keeps every navigation inside this WebView, so its cookies land in
            // the shared CookieManager.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { return false; }
        });

        web.loadUrl(loginUrl);
        // Both loops start 1.5 s after loading begins, while checkCookie also runs once at once so
        // a token already in the cookie store is picked up without delay.
        handler.postDelayed(poll, 1500);
        handler.postDelayed(injector, 1500);
        handler.post(this::checkCookie);
    }

    /**
     * Overwrites the token with an empty Max-Age=0 cookie at both path / and path /music, because
     * a cookie stored under either path would otherwise survive; flush writes the change to
     * persistent storage, and any failure is ignored.
     */
    private void clearCookieToken() {
        try {
            String base = OfficialApi.base(this);
            CookieManager.getInstance().setCookie(base, COOKIE + "=; Max-Age=0; Path=/");
            CookieManager.getInstance().setCookie(base, COOKIE + "=; Max-Age=0; Path=/music");
            CookieManager.getInstance().flush();
        } catch (Throwable ignore) { }
    }

    /** 实体遥控器按钮绑定：通过 JS 直接切换密码框可见性。 */
    private void togglePwdByKey() {
        if (web == null) return;
        try {
            // Calls window.__mtvToggle, which the injected script exports, only if it exists; the
            // returned label is discarded because no result callback is passed.
            String js = "(function(){try{return window.__mtvToggle&&window.__mtvToggle()?'显':'隐';}catch(e){return '0';}})();";
            web.evaluateJavascript(js, null);
        } catch (Throwable ignore) { }
    }

    /**
     * The cookie header for the API base, e.g. "lang=zh; music-token=abc", splits into "lang=zh"
     * and "music-token=abc", giving token "abc". A missing or empty token just leaves the login
     * hint shown. A token equal to lastRejected is expired again. Otherwise the token is stored,
     * polling stops and checkLogin decides: ok saves the user name and finishes, err forgets the
     * token and restarts polling.
     */
    private void checkCookie() {
        if (captured) return;
        String all = CookieManager.getInstance().getCookie(OfficialApi.base(this));
        // getCookie returns null when no cookie exists for the URL.
        if (all == null) return;
        String token = null;
        for (String kv : all.split(";")) {
            kv = kv.trim();
            // The prefix includes '=' so a cookie whose name only starts with music-token is not
            // matched; the first match wins.
            if (kv.startsWith(COOKIE + "=")) {
                token = kv.substring((COOKIE + "=").length());
                break;
            }
        }
        if (token == null || token.isEmpty()) {
            tvTip.setText("请在上方页面登录飞牛账号（扫码或用账号密码；菜单键可显示/隐藏密码）");
            return;
        }
        // Keeps a refused token from going through checkLogin again while it is still in the
        // cookie store.
        if (token.equals(lastRejected)) {
            clearCookieToken();
            return;
        }
        // Flagged before the asynchronous check so later poll ticks and page loads return early
        // instead of verifying the same token twice.
        captured = true;
        handler.removeCallbacks(poll);
        OfficialApi.setToken(this, token);
        tvTip.setText("登录成功，正在校验…");

        // Effectively final copy the callback needs to record which token was refused.
        final String newToken = token;
        OfficialApi.checkLogin(this, new OfficialApi.Cb<String>() {
            @Override public void ok(String name) {
                OfficialApi.setUserName(LoginWebActivity.this, name);
                OfficialApi.markTokenChecked(LoginWebActivity.this);
                OfficialApi.clearAuthInvalid(LoginWebActivity.this);
                try { CookieManager.getInstance().flush(); } catch (Throwable ignore) { }
                OfficialMusicSource.get().clear();
                Toast.makeText(LoginWebActivity.this, "登录成功：" + name, Toast.LENGTH_SHORT).show();
                // The Intent carries no extras; the caller learns only success from RESULT_OK.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
            @Override public void err(String msg) {
                // Reopens capture and restarts the poll, which the success path had removed, unless
                // onDestroy has already cleared the handler.
                captured = false;
                lastRejected = newToken;
                OfficialApi.logout(LoginWebActivity.this);
                clearCookieToken();
                tvTip.setText("登录凭据已失效，请重新登录。");
                if (!isDestroyed()) handler.postDelayed(poll, 1200);
            }
        });
    }

    /**
     * 实体遥控器：
     *  - MENU、KEYCODE_BUTTON_Y 或长按 CENTER：切换显示/隐藏密码
     *  - BACK：优先让 WebView 回退
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 长按 CENTER / 菜单键：切换显示/隐藏密码；单击 CENTER 不拦截
        if (keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_BUTTON_Y
                || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.isLongPress())) {
            togglePwdByKey();
            return true;
        }
        // BACK steps back through the page history first and falls through to the default
        // handling, which closes the activity, only when there is no history.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onDestroy() {
        // Removes both loops and any pending posts before destroying the WebView, so no runnable
        // reaches it afterwards; nulling web makes the later null checks skip it.
        handler.removeCallbacksAndMessages(null);
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
