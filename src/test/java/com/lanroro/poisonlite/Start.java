package com.lanroro.poisonlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lanroro.poisonlite.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the launcher's part under Robolectric, the app's host: starts Splash with the MAIN/LAUNCHER
 * intent, waits until it opens the next screen, starts that screen and prints the names it lists.
 * Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ListView list = Robolectric.buildActivity(screen, next).setup().get().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
    }
}
