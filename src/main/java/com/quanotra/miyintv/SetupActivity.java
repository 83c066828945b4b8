/*
 * Decides at launch whether to skip server setup or show it. If the activity was not opened with
 * the "edit" extra, setup was already done and a server base is stored, it sends the user either
 * to LoginActivity or straight to HomeActivity. Otherwise it shows a form where the server address
 * is typed. submit() normalizes and stores the address through OfficialApi, then asks for login.
 * The login result comes back under REQ_LOGIN: success or an existing session goes home, and
 * anything else shows the form again with a hint. State is shared only through OfficialApi and its
 * preferences keys "setup_input" and "setup_done".
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetupActivity extends Activity {
    private static final int REQ_LOGIN = 1001;
    private EditText etServer;
    private TextView tvLoginState;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean edit = getIntent().getBooleanExtra("edit", false);
        // All three conditions must hold to skip the form: no "edit" extra, "setup_done" stored as
        // true, and a non-empty base address.
        if (!edit && OfficialApi.prefs(this).getBoolean("setup_done", false) && !OfficialApi.base(this).isEmpty()) {
            // restoreTokenFromCookies is only tried when loggedIn is false, because || stops at
            // the first true operand.
            if (!OfficialApi.loggedIn(this) && !OfficialApi.restoreTokenFromCookies(this)) {
                startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
            } else if (OfficialApi.authInvalid(this)) {
                // Reached when a session exists but authInvalid reports it unusable, so the user
                // is sent to log in again.
                startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
            } else {
                goHome();
            }
            // Returning here leaves the activity without a layout while LoginActivity runs;
            // onActivityResult then goes home or calls showSetup.
            return;
        }
        showSetup(null);
    }

    private void showSetup(String hint) {
        // showSetup can run again from onActivityResult, so it inflates the layout and rebinds
        // every view and listener each time.
        setContentView(R.layout.activity_setup);
        etServer = findViewById(R.id.etServer);
        showVersion();
        tvLoginState = findViewById(R.id.tvLoginState);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        TextView btnEnter = findViewById(R.id.btnEnter);
        TextView btnLogin = findViewById(R.id.btnLogin);

        String saved = OfficialApi.prefs(this).getString("setup_input", "");
        String current = OfficialApi.base(this);
        // The raw text the user last typed is preferred over the normalized base, so the field
        // shows exactly what was entered before.
        etServer.setText(TextUtils.isEmpty(saved) ? current : saved);
        etServer.setSelection(etServer.getText().length());
        btnEnter.setOnClickListener(v -> submit());
        btnLogin.setOnClickListener(v -> startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN));
        // The GO or DONE action, or a hardware Enter key, submits; returning true consumes the
        // event.
        etServer.setOnEditorActionListener((v, a, e) -> {
            if (a == EditorInfo.IME_ACTION_GO || a == EditorInfo.IME_ACTION_DONE
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                submit();
                return true;
            }
            return false;
        });
        // With a hint, such as after a cancelled login, focus goes to the login button instead of
        // the address field.
        if (hint != null && !hint.isEmpty()) {
            tvLoginState.setText(hint);
            btnLogin.requestFocus();
        } else {
            etServer.requestFocus();
        }
        updateState();
    }

    @Override protected void onResume() {
        super.onResume();
        updateState();
    }

    private void showVersion() {
        try {
            TextView version = findViewById(R.id.tvVersionId);
            if (version == null) return;
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText("\u7248\u672c v" + pi.versionName + "\uff08" + pi.versionCode + "\uff09  "
                    + "Version v" + pi.versionName + " (" + pi.versionCode + ")");
        } catch (Throwable ignored) {}
    }

    private void updateState() {
        // tvLoginState stays null until showSetup runs, and onResume can fire while the form was
        // skipped.
        if (tvLoginState == null) return;
        if (OfficialApi.loggedIn(this)) {
            String name = OfficialApi.userName(this);
            // An empty user name falls back to the app name, and the current base address is
            // passed as the second format argument.
            tvLoginState.setText(getString(R.string.status_logged_in,
                    name.isEmpty() ? getString(R.string.app_name) : name, OfficialApi.base(this)));
        } else if (OfficialApi.base(this).isEmpty()) {
            Bi.setRes(tvLoginState, R.string.status_first_run);
        } else {
            Bi.setRes(tvLoginState, R.string.status_not_logged_in);
        }
    }

    private void submit() {
        String input = etServer.getText().toString().trim();
        if (input.isEmpty()) {
            Bi.setRes(tvLoginState, R.string.err_need_server);
            etServer.requestFocus();
            return;
        }
        // Only the normalized form is compared and stored, so two inputs that normalize to the
        // same base keep the current session.
        String next = OfficialApi.normalize(input);
        String old = OfficialApi.base(this);
        OfficialApi.setBase(this, next);
        // The raw input is kept for the text field, and setup_done lets the next launch skip the
        // form.
        OfficialApi.prefs(this).edit().putString("setup_input", input).putBoolean("setup_done", true).apply();
        // Changing the server drops the login and clears OfficialMusicSource, so no session or
        // data from the old server stays.
        if (!next.equals(old)) {
            OfficialApi.logout(this);
            OfficialMusicSource.get().clear();
        }
        updateState();
        Toast.makeText(this, getString(R.string.server_saved, next), Toast.LENGTH_SHORT).show();
        if (!OfficialApi.loggedIn(this)) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
        } else {
            goHome();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_LOGIN) {
            // A failed or cancelled login still goes home if a session exists; otherwise the form
            // returns with the need-login hint.
            if (resultCode == RESULT_OK) goHome();
            else if (!OfficialApi.loggedIn(this)) showSetup(getString(R.string.setup_need_login));
            else goHome();
        }
    }

    private void goHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Back closes every activity in this task, while the on-screen back button only finishes this
     * screen.
     */
    @Override public void onBackPressed() { finishAffinity(); }
}
