/*
 * Helpers shared with PoisonLiteTest that stand in for the launcher and for the system starting
 * activities. launch builds Splash with a launcher intent and passes it to next. next polls
 * through waitFor until the activity has queued a start, then builds that activity with start.
 * names reads the rows of any list, and the start test prints those of the screen reached after
 * the splash.
 */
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

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the launcher's part under Robolectric, the app's host: starts Splash with the MAIN/LAUNCHER
 * intent, waits until it opens the next screen, starts that screen and prints the names it lists.
 * Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        for (String name : names(launch().findViewById(R.id.list))) {
            System.out.println(name);
        }
    }

    /** Starts Splash as the launcher does and returns the screen that it opens. */
    public static Activity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Returns the screen the splash opens, not the splash itself.
        return next(Robolectric.buildActivity(Splash.class, launcher).setup().get());
    }

    /** Waits, idling the main looper, until the activity asks for another screen, then starts it. */
    public static Activity next(Activity from) throws Exception {
        // peek leaves the request queued, so getNextStartedActivity below can still take it.
        if (!waitFor(() -> shadowOf(from).peekNextStartedActivity() != null)) {
            throw new IllegalStateException(from.getLocalClassName() + " opened no screen");
        }
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Idles the main looper until done holds, for ten seconds at most, and tells whether it does. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idling and a 10 ms sleep, about ten seconds; done is checked
        // before each round, so it returns at once if it already holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop, so a condition that became true in the last round still
        // counts.
        return done.getAsBoolean();
    }

    /** Starts the screen that an activity asked for, as Android does with its intent. */
    public static Activity start(Intent intent) throws Exception {
        // Builds the class the intent names and passes the intent along so its extras arrive; an
        // intent without a component makes this throw, and a class that is not an Activity fails
        // asSubclass.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The rows that a list shows, each a TextView. */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so rows off screen
            // are read too; getCount follows the current filter.
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }
}
