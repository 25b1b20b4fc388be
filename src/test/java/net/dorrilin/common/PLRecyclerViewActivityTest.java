/*
 * Tests PLRecyclerViewActivity's ViewFlipper states, setting the empty text from another thread,
 * row taps and row dividers, using ListScreen, which records tapped positions, and TextRowAdapter
 * rows. As the assertions read them, flipper child 0 is the list, 1 the loading view and 2 the
 * empty text. While loading, the flipper stays on loading whatever the adapter holds; once loading
 * ends, or when the adapter changes outside loading, it shows the list or the empty text depending
 * on whether any rows remain.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static net.dorrilin.common.TextRowAdapter.header;
import static net.dorrilin.common.TextRowAdapter.item;

@RunWith(RobolectricTestRunner.class)
public class PLRecyclerViewActivityTest {

    /** The smallest list screen: it records the positions tapped. */
    public static class ListScreen extends PLRecyclerViewActivity {
        /**
         * Positions passed to onItemSelected, in tap order.
         */
        final List<Integer> selected = new ArrayList<>();

        @Override
        public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
            selected.add(position);
        }
    }

    private ListScreen screen;
    private ViewFlipper flipper;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        flipper = screen.findViewById(R.id.flipper);
    }

    private TextRowAdapter staffAdapter() {
        // A mutable list, because a test clears it; header at 0, items at 1 and 2.
        return new TextRowAdapter(new ArrayList<>(Arrays.asList(header("Staff"), item("Alice"), item("Bob"))));
    }

    @Test
    public void loadingShowsLoadingThenListOrEmpty() {
        screen.showLoading(true);
        assertEquals(1, flipper.getDisplayedChild());
        screen.setAdapter(new TextRowAdapter(new ArrayList<>()));
        // An empty adapter set during loading does not leave the loading view.
        assertEquals(1, flipper.getDisplayedChild());  // the list leaves loading alone
        screen.showLoading(false);
        // Loading ends with no rows, so the empty text (child 2) shows.
        assertEquals(2, flipper.getDisplayedChild());

        TextRowAdapter adapter = staffAdapter();
        screen.setAdapter(adapter);
        screen.showLoading(true);
        screen.showLoading(false);
        // With three rows, ending loading shows the list (child 0).
        assertEquals(0, flipper.getDisplayedChild());

        // With the second argument true the loading bar shows while the flipper stays on the list.
        screen.showLoading(true, true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading_bar).getVisibility());
        assertEquals(0, flipper.getDisplayedChild());

        adapter.clear();
        adapter.notifyDataSetChanged();  // emptied outside loading: the empty text shows
        assertEquals(2, flipper.getDisplayedChild());
    }

    @Test
    public void emptyTextCanBeSetFromAnotherThread() throws InterruptedException {
        // Called off the main thread; the text is only expected after the main looper runs, so the
        // change reaches the view through that looper.
        Thread thread = new Thread(() -> screen.setEmptyText("No accounts"));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No accounts", ((TextView) screen.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void tapSelectsRowAndDividersSkipHeaders() {
        screen.setAdapter(staffAdapter());
        RecyclerView list = screen.listView;
        // The view type is the row type's ordinal, so each holder is made for its row's kind.
        assertEquals(TextRowAdapter.Kind.HEADER, ((TextRowAdapter.Holder) list.getChildViewHolder(list.getChildAt(0))).kind);
        assertEquals(TextRowAdapter.Kind.ITEM, ((TextRowAdapter.Holder) list.getChildViewHolder(list.getChildAt(2))).kind);

        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), screen.selected);

        // Measured and laid out at 480x800 so rows get real positions; each row is 40 px tall,
        // from TextRowAdapter.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Dividers are told apart from other drawing only by their LightGrey paint; all other
        // rectangles are ignored.
        final int grey = screen.getColor(R.color.LightGrey);
        final List<Float> dividerBottoms = new ArrayList<>();
        list.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getColor() == grey) {
                    dividerBottoms.add(bottom);
                }
            }
        });
        // Rows span 0-40 (header), 40-80 (Alice) and 80-120 (Bob); dividers end at 80 and 120
        // under the two items, and none at 40 under the header.
        assertEquals(Arrays.asList(80f, 120f), dividerBottoms);
    }
}
