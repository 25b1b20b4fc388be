/*
 * Lays out a two-column, two-row grid in a fixed 300 by 200 area and checks where each child
 * lands. Visible children take cells in order, left to right and then top to bottom, and a GONE
 * child takes no cell. Children smaller than a cell are placed with equal gaps in both directions.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GridLayoutTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /** A 2 x 2 grid as a layout declares it, 300 x 200, with children of the given size. */
    private GridLayout layOut(int childWidth, int childHeight, int... visibilities) {
        // The counts come in through attributes, as they would from layout XML, so the grid's
        // attribute reading is covered as well.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.columnCount, "2")
                .addAttribute(R.attr.rowCount, "2")
                .build();
        GridLayout grid = new GridLayout(context, attrs);
        for (int visibility : visibilities) {
            View child = new View(context);
            child.setVisibility(visibility);
            grid.addView(child, new ViewGroup.LayoutParams(childWidth, childHeight));
        }
        // EXACTLY specs fix the grid at 300 x 200 whatever its children ask for, so the expected
        // bounds depend only on the grid's own rules.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 200);
        return grid;
    }

    /**
     * Builds one string from the expected bounds and one from the actual bounds, so a failure
     * shows all four numbers side by side.
     */
    private static void assertBounds(View view, int left, int top, int width, int height) {
        assertEquals(left + "," + top + " " + width + "x" + height,
                view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
    }

    @Test
    public void visibleChildrenFillEqualCellsRowByRow() {
        int fill = ViewGroup.LayoutParams.MATCH_PARENT;
        // Cells are 300/2 = 150 wide and 200/2 = 100 high; the GONE child at index 2 is skipped,
        // so child 3 takes the next free cell, the first one of row two, at 0,100.
        GridLayout grid = layOut(fill, fill, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE);
        assertBounds(grid.getChildAt(0), 0, 0, 150, 100);
        assertBounds(grid.getChildAt(1), 150, 0, 150, 100);
        // The skipped child is never laid out and keeps zero bounds.
        assertBounds(grid.getChildAt(2), 0, 0, 0, 0);
        assertBounds(grid.getChildAt(3), 0, 100, 150, 100);
    }

    @Test
    public void childrenNarrowerThanAColumnAreSpacedEvenly() {
        GridLayout grid = layOut(40, 30, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        // Cells 300/(2+1) = 100 wide with (300-200)/3 = 33 between; rows 30 high with
        // (200-60)/3 = 46 between.
        assertBounds(grid.getChildAt(0), 33, 46, 40, 30);
        // The second column starts after the first gap, one 100-wide cell and a second gap: 33 +
        // 100 + 33 = 166.
        assertBounds(grid.getChildAt(1), 166, 46, 40, 30);
        // The third child wraps to row two, whose top comes after the first gap, one 30-high row
        // and a second gap: 46 + 30 + 46 = 122.
        assertBounds(grid.getChildAt(2), 33, 122, 40, 30);
    }
}
