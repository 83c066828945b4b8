/*
 * Signs the user in to a server typed on this screen, either with account and password or by
 * handing off to OAuthLoginActivity. doLogin validates the fields, stores the server through
 * syncServer, then chains two OfficialApi.run2 calls: passwordLogin, whose result is saved, and a
 * profile fetch that confirms the token. Only after both succeed does it clear cached music,
 * report RESULT_OK and finish; a failed check logs out again. busy and the disabled button allow
 * one attempt at a time, and each failure callback calls reset to restore them.
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends Activity {

    private EditText etServer, etUser, etPass;
    private TextView btnLogin, btnWeb, btnShowPass, tvStatus;
    /**
     * busy blocks a second login while one is running. fails counts wrong-credential failures
     * for this screen instance and is never reset.
     */
    private boolean passVisible = false, busy = false;
    private int fails = 0;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_login);
        etServer = findViewById(R.id.etServer);
        etUser = findViewById(R.id.etUser);
        etPass = findViewById(R.id.etPass);
        btnLogin = findViewById(R.id.btnLogin);
        btnWeb = findViewById(R.id.btnWeb);
        btnShowPass = findViewById(R.id.btnShowPass);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        tvStatus = findViewById(R.id.tvStatus);

        // The field shows the last raw text the user entered, falling back to the stored
        // normalized base when none was saved.
        String saved = OfficialApi.prefs(this).getString("setup_input", "");
        etServer.setText(TextUtils.isEmpty(saved) ? OfficialApi.base(this) : saved);
        etServer.setSelection(etServer.getText().length());
        etUser.setText(OfficialApi.userName(this));

        btnLogin.setOnClickListener(v -> doLogin());
        // Swapping the transformation method resets the cursor, so the previous selection end is
        // restored, clamped to the current text length.
        btnShowPass.setOnClickListener(v -> {
            passVisible = !passVisible;
            int cursor = etPass.getSelectionEnd();
            etPass.setTransformationMethod(passVisible ?
                    HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            btnShowPass.setText(passVisible ? R.string.btn_hide_pass : R.string.btn_show_pass);
            if (cursor >= 0) etPass.setSelection(Math.min(cursor, etPass.getText().length()));
        });
        // syncServer runs first so the web login uses the address currently typed; request code
        // 2001 is matched in onActivityResult.
        btnWeb.setOnClickListener(v -> {
            syncServer();
            startActivityForResult(new Intent(this, OAuthLoginActivity.class), 2001);
        });
        // Returning true consumes GO, DONE or Enter so the key does nothing beyond submitting.
        etPass.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doLogin();
                return true;
            }
            return false;
        });

        (TextUtils.isEmpty(etUser.getText()) ? etUser : etPass).requestFocus();
    }

    /**
     * Blank input leaves the stored server untouched. Otherwise the normalized base and the raw
     * text are stored separately and setup is marked done. A changed base logs out and clears the
     * music source, so no session or cached content from the previous base remains.
     */
    private void syncServer() {
        String raw = etServer.getText().toString().trim();
        if (raw.isEmpty()) return;
        String b = OfficialApi.normalize(raw);
        String old = OfficialApi.base(this);
        OfficialApi.setBase(this, b);
        OfficialApi.prefs(this).edit().putString("setup_input", raw.isEmpty() ? b : raw)
                .putBoolean("setup_done", true).apply();
        if (!b.equals(old)) {
            OfficialApi.logout(this);
            OfficialMusicSource.get().clear();
        }
    }

    private void doLogin() {
        if (busy) return;
        String raw = etServer.getText().toString().trim();
        String u = etUser.getText().toString().trim();
        String p = etPass.getText().toString();
        // Fields are checked in the order account, password, server; the first missing one gets
        // the message and the focus.
        if (u.isEmpty()) {
            setStatus(getString(R.string.err_need_account), true);
            etUser.requestFocus();
            return;
        }
        if (p.isEmpty()) {
            setStatus(getString(R.string.err_need_password), true);
            etPass.requestFocus();
            return;
        }
        if (raw.isEmpty()) {
            setStatus(getString(R.string.err_need_server), true);
            etServer.requestFocus();
            return;
        }
        syncServer();
        // The base is read back after syncServer so the normalized form is used for the request
        // and for saveLogin.
        String b = OfficialApi.base(this);
        String dev = OfficialApi.deviceId(this);
        busy = true;
        btnLogin.setEnabled(false);
        btnLogin.setText(R.string.btn_login_busy);
        setStatus(getString(R.string.login_connecting, b), false);
        OfficialApi.run2(new OfficialApi.Res<OfficialApi.LoginResult>() {
            @Override
            public void ok(OfficialApi.LoginResult lr) {
                // If the screen is being closed while a request runs, its result is dropped and
                // nothing is saved or shown.
                if (isFinishing()) return;
                OfficialApi.saveLogin(LoginActivity.this, b, lr);
                setStatus(getString(R.string.login_verifying), false);
                OfficialApi.run2(new OfficialApi.Res<String>() {
                    @Override
                    public void ok(String shownName) {
                        if (isFinishing()) return;
                        // A non-empty server name replaces the stored user name; the toast falls
                        // back to the typed account when it is empty.
                        if (!TextUtils.isEmpty(shownName)) OfficialApi.setUserName(LoginActivity.this, shownName);
                        OfficialApi.markTokenChecked(LoginActivity.this);
                        OfficialApi.clearAuthInvalid(LoginActivity.this);
                        OfficialMusicSource.get().clear();
                        Toast.makeText(LoginActivity.this, getString(R.string.login_success,
                                TextUtils.isEmpty(shownName) ? u : shownName), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }

                    @Override
                    public void err(int c, String m) {
                        if (isFinishing()) return;
                        // The token stored by saveLogin failed verification, so logout removes it
                        // before the user can retry.
                        OfficialApi.logout(LoginActivity.this);
                        reset(getString(R.string.login_verify_failed, m));
                    }
                }, () -> OfficialApi.me(LoginActivity.this).optString("name", ""));
            }

            @Override
            public void err(int code, String msg) {
                if (isFinishing()) return;
                // Only E_AUTH counts: the first wrong password makes fails 1 and shows the first2
                // hint, the second makes it 2 and shows the locked hint from then on. Other codes
                // keep the server message with no hint.
                if (code == OfficialApi.E_AUTH) fails++;
                // E_AUTH: wrong credentials, E_NET: network failure
                if (code == OfficialApi.E_AUTH) msg = getString(R.string.err_auth_wrong);
                else if (code == OfficialApi.E_NET) msg = getString(R.string.err_net);
                String hint = code == OfficialApi.E_AUTH
                        ? getString(fails >= 2 ? R.string.auth_hint_locked : R.string.auth_hint_first2)
                        : code == OfficialApi.E_NET ? getString(R.string.net_hint) : "";
                // Message and hint are joined with no separator, so any spacing must come from the
                // string resources.
                reset(msg + hint);
            }
        }, () -> OfficialApi.passwordLogin(b, u, p, dev));
    }

    private void reset(String m) {
        busy = false;
        btnLogin.setEnabled(true);
        btnLogin.setText(R.string.btn_login);
        setStatus(m, true);
    }

    private void setStatus(String m, boolean err) {
        tvStatus.setText(m);
        // Errors are drawn in light red, progress messages in blue.
        tvStatus.setTextColor(err ? 0xFFFF8A8A : 0xFF7AA2FF);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A successful web login is passed to the caller as RESULT_OK, the same as a password
        // login.
        if (req == 2001 && res == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
