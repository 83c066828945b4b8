/*
 * Supplies the shared harness for every test here: a Python server process whose port is read from
 * its first output line, plus helpers that start activities from recorded intents, hand results
 * back, press keys and wait. Under Robolectric the main looper only advances when told to.
 * idleUntil therefore turns it in 10 ms steps and sleeps in real time between steps so that the
 * app's background threads can finish. loginToHome chains these steps into the setup, login and
 * home load that most tests begin from.
 */
package com.quanotra.miyintv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the stub music server on a free port, and the host's part of a run: starting the
 * activities the app asks for, handing results back, and idling the main looper while the app's
 * background pools work.
 */
public final class StubRun {
    public static final String USER = "demo", PASSWORD = "demo123";

    private final Process process;
    public final int port;

    private StubRun(Process process, int port) { this.process = process; this.port = port; }

    /** Starts stubs/music_server.py on a free port; extra args go after the port. */
    public static StubRun start(String... extra) throws Exception {
        // Port 0 asks the server for any free port; the array holds the interpreter, the script,
        // the port and then the extras, so two extras give five entries.
        String[] cmd = new String[2 + extra.length + 1];
        cmd[0] = "python3"; cmd[1] = new File("stubs/music_server.py").getAbsolutePath(); cmd[2] = "0";
        System.arraycopy(extra, 0, cmd, 3, extra.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Blocks until the server prints its first line and takes the port from after its last
        // colon, so a line ending in :41235 gives 41235; stderr is merged, so an error printed
        // first is read here instead.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) throw new IllegalStateException("stub server did not start");
        // The music source is one shared instance, so its cache is emptied here to keep one test's
        // data out of the next.
        OfficialMusicSource.get().clear();
        return new StubRun(p, Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim()));
    }

    public void stop() { process.destroy(); }

    public String address() { return "127.0.0.1:" + port; }

    public String base() { return "http://" + address(); }

    /** The browser's part: posts a form to the stub's web page, following no redirect. */
    public HttpURLConnection postForm(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        // Redirects are not followed, so the caller reads the Set-Cookie header of the login reply
        // itself.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) { os.write(form.getBytes(StandardCharsets.UTF_8)); }
        // Reading the status code sends the request and waits for the reply before the connection
        // is returned.
        c.getResponseCode();
        return c;
    }

    /**
     * Runs what the app posted to the main thread, the clock going on 10 ms a turn so that frames
     * and short delays come, until cond holds (10 s of real time at most).
     */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper runs before the check, so a condition that is already true still gets one
            // 10 ms turn, which confirm in SessionTest relies on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for the app");
            // The real-time sleep lets background threads move on between looper turns; the
            // deadline is measured in wall-clock time, not looper time.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the app's background pools come back: idles for ms of real time. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The launcher activity, resolved from the manifest's launcher intent and started. */
    public static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launch);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        // Works only for explicit intents; an intent without a component throws here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views are ready on return.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that from asked for last and checks its class. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // Each call removes the intent it returns, so the same start cannot be read twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return expected.cast(start(intent));
    }

    /** Hands a finished child's result back to the parent that started it for a result. */
    public static void deliver(Activity parent, Activity child) {
        // The child's launching intent lets Robolectric find the request code the parent used, so
        // the parent's onActivityResult gets the matching code.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** A row's or grid's item, scrolled into view as the remote would. */
    public static View item(RecyclerView rv, int position) {
        // Waits for the adapter to hold the row, then for a holder to be bound after scrolling,
        // since a row outside the laid-out range has none.
        idleUntil(() -> rv.getAdapter().getItemCount() > position);
        rv.scrollToPosition(position);
        idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The device's part of playing a track: its stream fetched with the login cookie. */
    public static void streamOnDevice(Context c, String guid) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(OfficialApi.streamUrl(c, guid)).openConnection();
        conn.setRequestProperty("Cookie", OfficialApi.cookieHeader(c));
        assertEquals(200, conn.getResponseCode());
    }

    /** A remote's key press; the host reports the focused view, as a device's window does. */
    public static void key(Activity a, int code) {
        // The focused view is set as current focus before dispatch, so key handling that asks the
        // activity for its focus finds the view that called requestFocus.
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Replaces the whole text instead of appending, and throws if the id is missing or is not a
     * TextView.
     */
    public static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    public static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    public static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    public static boolean shown(View v) { return v.getVisibility() == View.VISIBLE; }

    /** From the launcher: types the stub's address, then signs in with its account; returns home. */
    public HomeActivity loginToHome() throws Exception {
        Activity setup = launch();
        type(setup, R.id.etServer, address());
        click(setup, R.id.btnEnter);
        LoginActivity login = next(setup, LoginActivity.class);
        type(login, R.id.etUser, USER);
        type(login, R.id.etPass, PASSWORD);
        click(login, R.id.btnLogin);
        // The login completes in the background, so the wait is on the activity finishing; its
        // result then goes to setup, which started it for a result and which opens home next.
        idleUntil(login::isFinishing);
        deliver(setup, login);
        HomeActivity home = next(setup, HomeActivity.class);
        // Home is only returned once its data has loaded, so callers can read it at once.
        idleUntil(() -> OfficialMusicSource.get().homeLoaded());
        return home;
    }
}
