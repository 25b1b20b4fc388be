/*
 * Checks a header-and-item adapter whose filter keeps each matching item under its section header,
 * drops headers left with no match, and restores all rows when the filter is reset. TextRowAdapter
 * records each update it sees in updates, and both tests compare that list to an expected
 * sequence. The first test drives the real asynchronous filter; the second hands results in
 * directly to see which ones are applied.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.dorrilin.common.TextRowAdapter.header;
import static net.dorrilin.common.TextRowAdapter.item;

@RunWith(RobolectricTestRunner.class)
public class FilterableRecyclerViewAdapterTest {

    /**
     * Nine rows in three sections, at positions 0 Staff, 1, 2 and so on; the second test relies on
     * this order when it takes row 2.
     */
    private TextRowAdapter staffAdapter() {
        TextRowAdapter adapter = new TextRowAdapter(new ArrayList<>(Arrays.asList(
                header("Staff"), item("Alice Adams"), item("Bob Brown"), item("Ada Lane"),
                header("Parents"), item("Carol Adler"), item("Dan Dorn"),
                header("Board"), item("Zed Zorn"))));
        assertNotNull(adapter.getFilter());  // set at once on the main thread
        return adapter;
    }

    @Test
    public void filterKeepsMatchesUnderTheirHeadersAndNullResets() throws InterruptedException {
        TextRowAdapter adapter = staffAdapter();

        // No row contains "aD" exactly, so the expected rows show that the match ignores case; the
        // Board section's only item does not match, so its header is dropped too.
        adapter.filter("aD");
        // The default filter runs on the Filter thread and publishes on the main looper.
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds; idling the main looper runs the queued publish step, which
        // Robolectric would otherwise leave waiting, and the loop ends once the adapter reports
        // that filtering is over.
        while (adapter.isCurrentlyFiltering() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("Staff", "Alice Adams", "Ada Lane", "Parents", "Carol Adler"), adapter.shownTexts());
        // One "filtering" update at the start, then the new count of 5 rows.
        assertEquals(Arrays.asList("filtering", "5"), adapter.updates);

        // There is no wait after a null query, so the reset back to all 9 rows happens at once and
        // adds a single update.
        adapter.filter(null);
        assertEquals(9, adapter.getItemCount());
        assertEquals(Arrays.asList("filtering", "5", "9"), adapter.updates);
    }

    @Test
    public void lateResultsAreDroppedPartialOnesApplied() {
        TextRowAdapter adapter = staffAdapter();
        // Clears any filter state and the updates recorded so far, so only what the following
        // calls cause is counted.
        adapter.resetFilter();
        adapter.updates.clear();

        // With no filter running, results passed without the third argument are ignored and all 9
        // rows stay.
        adapter.setFilterResults("bob", Collections.singletonList(adapter.getRow(2)));
        assertEquals(9, adapter.getItemCount());

        // Passing true applies the results anyway: the list becomes that one row alone, with no
        // header added, and just one update is recorded, the new count of 1.
        adapter.setFilterResults("bob", Collections.singletonList(adapter.getRow(2)), true);
        assertEquals(Collections.singletonList("Bob Brown"), adapter.shownTexts());
        assertEquals(Collections.singletonList("1"), adapter.updates);
    }
}
