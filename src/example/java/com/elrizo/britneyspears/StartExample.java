/*
 * Drives the launcher activity through a first start, a recreate and two presses of the first
 * row's control, printing the rows after each step. An AndroidHost made before the activity serves
 * the activity's bind and runs the services it starts. Every wait goes through runUntil with a 10
 * s limit, and its result is not checked, so a step that times out still prints what the screen
 * shows at that moment.
 */
package com.elrizo.britneyspears;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app's launcher screen under Robolectric, as the README's start command, and prints
 * what it shows. With the track host in stubs/ serving, it also downloads the first track from
 * its row's control and deletes it again (without the host, the download fails). Run it with mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The host is made first, so the activity's bindService in onCreate gets the registered
        // binder.
        AndroidHost host = new AndroidHost();
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.runUntil(() -> rows(controller.get()).getChildCount() > 0, 10000);
        print("first start (expanded from the resource arrays and saved)", controller.get());

        // Recreate brings up a new activity, which finds the playlist file that the first start
        // saved.
        controller.recreate();
        // The lambdas call controller.get() each time, so after recreate they read the new
        // activity.
        host.runUntil(() -> rows(controller.get()).getChildCount() > 0, 10000);
        print("recreated (loaded back from the saved file)", controller.get());

        click(controller.get(), host);
        // The second press acts on the state the first press left: Delete after a download, or
        // Download again after a failure.
        click(controller.get(), host);
        // The activity goes before the host, so it unbinds and unregisters while the service still
        // runs.
        controller.destroy();
        host.stop();
    }

    // presses the first row's control, then shows the screen once the row's state has settled
    private static void click(AudioplayerActivity activity, AndroidHost host) throws Exception {
        View row = rows(activity).getChildAt(0);
        // These are read before the press, since the row's state and label change afterwards.
        String before = text(row, R.id.track_state);
        String what = "pressed [" + text(row, R.id.track_action) + "] on the first row";
        row.findViewById(R.id.track_action).performClick();
        host.runUntil(() -> {
            String now = ((TextView) rows(activity).getChildAt(0).findViewById(R.id.track_state)).getText().toString();
            // Settled means changed from before and no longer the downloading text, so Downloaded,
            // Failed or Not downloaded.
            return !now.equals(before) && !now.equals(activity.getString(R.string.status_downloading));
        }, 10000);
        print(what, activity);
    }

    static RecyclerView rows(AudioplayerActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.track_list);
    }

    private static void print(String heading, AudioplayerActivity activity) {
        System.out.println("== " + heading);
        RecyclerView list = rows(activity);
        // Only the rows the list has laid out are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.track_title) + " | " + text(row, R.id.track_description) + " | "
                    + text(row, R.id.track_state) + " | [" + text(row, R.id.track_action) + "]");
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
