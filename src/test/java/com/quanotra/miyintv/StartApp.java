/*
 * Runs the app once for a person to watch in the console and asserts nothing. The first screen is
 * printed. If that screen is a setup form that is still open, the address is typed and Enter
 * pressed, and the screen it starts is printed too. print walks the view tree depth first and
 * prints each visible text, falling back to the hint in parentheses.
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the stub music server, then the
 * launcher activity with its Application under Robolectric (the device's stand-in), types the
 * server address into the setup form when it shows (-Dserver=ADDRESS, else the stub's) and prints
 * what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test public void start() throws Exception {
        StubRun stub = StubRun.start();
        try {
            Activity screen = StubRun.launch();
            print(screen);
            // A launcher that has already moved on to another screen is finishing, so the form is
            // only filled while it is still showing.
            if (screen.findViewById(R.id.etServer) != null && !screen.isFinishing()) {
                String server = System.getProperty("server", stub.address());
                System.out.println("> typed " + server + " and pressed " + StubRun.text(screen, R.id.btnEnter));
                StubRun.type(screen, R.id.etServer, server);
                StubRun.click(screen, R.id.btnEnter);
                System.out.println("> toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Only the first activity started is printed; screens that it opens in turn are not
            // followed.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) print(StubRun.start(next));
        } finally {
            stub.stop();
        }
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A hidden view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Empty text falls back to the hint and a view with neither prints nothing; newlines
            // become slashes so that each text stays on one line.
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            if (!s.isEmpty()) System.out.println("  " + s.replace("\n", " / "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
