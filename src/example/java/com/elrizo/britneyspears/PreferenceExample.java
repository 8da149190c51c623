/*
 * Lays out a PreferenceFragmentCompat holding one CustomCheckboxPreference with a long title and
 * reports how its title view wraps. start builds the Host activity, whose onCreate sets its theme
 * and commits a Screen fragment at once. title then idles the main looper and lays the list out at
 * a fixed size so that the row exists. lines estimates the wrapped line count, because
 * Robolectric's own text layout keeps everything on one line.
 */
package com.elrizo.britneyspears;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Shows a CustomCheckboxPreference with a long title in a PreferenceFragmentCompat and prints
 * whether its title view is single-line and how many lines it takes. Run it with
 * mvn -B -q test -Dtest=PreferenceExample
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceExample {
    /**
     * Its length, at one pixel per character, is what lines compares with the row's text width.
     */
    static final String LONG_TITLE = "Download every track of the playlist into the audio cache"
            + " while the device is on a network that does not count the data it uses";

    public static class Host extends AppCompatActivity {
        Screen screen;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be in place before super.onCreate, ahead of any view or fragment
            // inflation that reads it.
            setTheme(R.style.ExamplePreferenceTheme);
            super.onCreate(savedInstanceState);
            screen = new Screen();
            // commitNow attaches Screen before onCreate returns, so host.screen and its list exist
            // as soon as start returns.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
        }
    }

    public static class Screen extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The screen is built in code rather than from XML, and the preference gets the
            // screen's context.
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(root.getContext());
            preference.setTitle(LONG_TITLE);
            root.addPreference(preference);
            setPreferenceScreen(root);
        }
    }

    static Host start() {
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    // binds and lays out the preference list, then returns the title view of the given row;
    // Robolectric's text measuring without native graphics takes a character as one pixel wide,
    // so the list is laid out 160 px wide to let the long title meet the edge as on a phone
    static TextView title(Host host, int position) {
        // Idling lets the fragment's posted work, such as binding its preferences to the list, run
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = host.screen.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 160, 480);
        // findViewHolderForAdapterPosition only finds rows laid out within the 480 px height, so
        // position must be one of those rows.
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.title);
    }

    // Robolectric without native graphics lays every text out on one line, so the lines are
    // counted here as Android's line breaker does: whole words, as many as fit the view's width
    static int lines(TextView view) {
        // A single-line view counts as one line whatever its width.
        if (view.isSingleLine()) {
            return 1;
        }
        // This is the width left for text after the compound paddings.
        float width = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
        int lines = 1;
        String line = "";
        for (String word : view.getText().toString().split(" ")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && view.getPaint().measureText(longer) > width) {
                lines++;
                longer = word;
            }
            line = longer;
        }
        // The count is capped by the view's maxLines.
        return Math.min(lines, view.getMaxLines());
    }

    @Test
    public void show() {
        TextView title = title(start(), 0);
        System.out.println("title single-line: " + title.isSingleLine() + ", lines: " + lines(title));
    }
}
