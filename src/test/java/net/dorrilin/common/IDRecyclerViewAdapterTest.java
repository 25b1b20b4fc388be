/*
 * Covers an adapter whose rows carry integer IDs: adding rows at the end or after a given ID,
 * looking rows up by ID, and removing them one at a time or in bulk. A registered observer records
 * every insert and remove notification by its start position, so the test can check that each
 * change is reported at the index where it happened.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.util.IDRecyclerViewAdapter;
import net.dorrilin.common.util.RecyclerViewIDRow;

import org.junit.Test;

public class IDRecyclerViewAdapterTest {

    /**
     * The smallest concrete subclass: its view holder methods are never reached because no
     * RecyclerView is attached, and data() reads the rows list in order so the test can see the
     * row payloads.
     */
    static class IdAdapter extends IDRecyclerViewAdapter<RecyclerViewIDRow<String>, RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        List<Object> data() {
            List<Object> data = new ArrayList<>();
            for (RecyclerViewIDRow<String> row : rows) {
                data.add(row.data);
            }
            return data;
        }
    }

    private static RecyclerViewIDRow<String> row(int id, String data) {
        return new RecyclerViewIDRow<>(id, "text", data);
    }

    @Test
    public void addLookUpAndRemoveByIdWithNotifications() {
        IdAdapter adapter = new IdAdapter();
        final List<String> events = new ArrayList<>();
        // Records only the start of each range, with + for inserts and - for removals; counts are
        // ignored.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                events.add("+" + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                events.add("-" + start);
            }
        });

        adapter.add(row(10, "a"));
        adapter.add(row(20, "c"));
        adapter.addAfterRowWithID(10, row(15, "b"));
        // Trace of the events: a goes in at 0, c at 1, b after ID 10 lands at 1, and d, with no
        // row of ID 99 to follow, is appended at 3.
        adapter.addAfterRowWithID(99, row(30, "d"));  // unknown id: appended
        assertEquals(Arrays.asList("a", "b", "c", "d"), adapter.data());
        assertEquals(Arrays.asList("+0", "+1", "+1", "+3"), events);
        assertEquals("b", adapter.getRowWithID(15).data);
        assertEquals(2, adapter.indexOfRowWithID(20));

        assertTrue(adapter.removeRowWithID(15));
        assertFalse(adapter.hasRowWithID(15));
        // An unknown ID returns false and sends no notification, as the final event list shows.
        assertFalse(adapter.removeRowWithID(99));
        // From a, c, d, the bulk removal reports each row separately at its index at that moment:
        // a at 0, after which d has moved to 1.
        assertTrue(adapter.removeAll(Arrays.asList(adapter.getRowWithID(10), adapter.getRowWithID(30))));
        assertEquals(Arrays.asList("c"), adapter.data());
        // The first -1 is the earlier removal of b.
        assertEquals(Arrays.asList("+0", "+1", "+1", "+3", "-1", "-0", "-1"), events);
    }
}
