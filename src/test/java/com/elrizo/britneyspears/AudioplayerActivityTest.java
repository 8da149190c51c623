/*
 * Starts the player activity fresh under Robolectric and checks that its track list shows, in
 * order, every title from the playlist_titles resource array.
 */
package com.elrizo.britneyspears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    @Test
    public void firstStartListsThePlaylistFromTheResourceArrays() throws Exception {
        AndroidHost host = new AndroidHost();
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // The rows appear only once the playlist is in place, so the test waits, with a limit of
        // 10000, for three children; reading them earlier would compare an empty list.
        assertTrue(host.runUntil(() -> list.getChildCount() == 3, 10000));

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are read by position, so the comparison also checks order.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.playlist_titles)), titles);
        controller.destroy();
        host.stop();
    }
}
