package com.quanotra.miyintv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void firstRunShowsTheSetupFormInBothLanguages() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quanotra.miyintv");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        assertTrue(a instanceof SetupActivity);
        TextView state = a.findViewById(R.id.tvLoginState);
        assertEquals("首次使用：请先填写服务地址　First run: enter the server address", state.getText().toString());
        assertTrue(a.findViewById(R.id.etServer).isShown());
    }
}
