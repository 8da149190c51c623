/*
 * Checks how ColumnGridLayoutManager picks its span count: on an extra-large screen it chooses the
 * count whose column width is closest to the screen's width divided by the requested count, and on
 * a normal screen it keeps the requested count. Each measurement lays a RecyclerView out at an
 * exact width in a new activity and fires global layout before reading the count.
 */
package com.elrizo.britneyspears;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private RecyclerView view;

    // lays a RecyclerView out at the given width and returns its span count
    private int spanCountAtWidth(int widthPX, int requested) {
        // A new activity and manager on each call keep one measurement from carrying a count into
        // the next.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, requested);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(widthPX, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(widthPX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, widthPX, 100);
        // Global layout listeners are fired by hand after the manual layout, so the count is read
        // only once any such listener has run.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void largeScreenPicksTheCountClosestToTheScreenWidthShare() {
        // screen 1200 px, request 3: a 1600 px view gets 4 columns of 400 px
        assertEquals(4, spanCountAtWidth(1600, 3));
        // attached again, the count is still worked out from the requested 3
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        assertEquals(4, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
        // a 1200 px view keeps 3 columns of 400 px
        assertEquals(3, spanCountAtWidth(1200, 3));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-mdpi")
    public void normalScreenKeepsTheRequestedCount() {
        assertEquals(3, spanCountAtWidth(1600, 3));
    }
}
