package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import net.dorrilin.common.R;

/**
 * A vertical list that reports row taps to an OnRecyclerViewItemSelectedListener, can draw
 * dividers under its rows, and can keep an empty-view flipper in step with its adapter.
 */
public class ListRecyclerView extends RecyclerView {
    /** Flipper children, as in PLRecyclerViewActivity: 0 list, 1 loading, 2 empty. */
    private static final int LIST_CHILD = 0;
    /**
     * The loading child (1) is never chosen here, and updateEmptyView leaves it alone.
     */
    private static final int EMPTY_CHILD = 2;

    private OnRecyclerViewItemSelectedListener onItemSelectedListener;
    private ViewFlipper emptyViewFlipper;
    private DividerDecoration dividers;

    /**
     * Moves and in-place changes keep the row count, so only these three events can flip between
     * list and empty.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public ListRecyclerView(Context context) {
        super(context);
    }

    public ListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /**
     * Rows added while a listener is set report their taps to it. Without a listener the rows'
     * own click handling is left alone.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (onItemSelectedListener != null) {
            // Replaces any click listener the row's own layout had set.
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = getChildViewHolder(v);
                    // Checked again at tap time, so clearing the listener makes later taps do
                    // nothing.
                    if (holder != null && onItemSelectedListener != null) {
                        int position = holder.getAdapterPosition();
                        onItemSelectedListener.onItemSelected(ListRecyclerView.this, holder, position, getAdapter().getItemId(position));
                    }
                }
            });
        }
    }

    /**
     * Draws a divider under each row whose holder decorates (holders that are not
     * PLRecyclerViewHolders always do).
     */
    public void setAddDividers(boolean addDividers) {
        // The decoration is added at most once and afterwards only switched on or off. Passing
        // false before any true adds nothing.
        if (addDividers && dividers == null) {
            dividers = new DividerDecoration();
            addItemDecoration(dividers);
        } else if (dividers != null) {
            dividers.enabled = addDividers;
            // Redraws so the change shows without waiting for the next layout.
            invalidate();
        }
    }

    /**
     * While the flipper shows the list or the empty child (not the loading one), an adapter
     * change shows the list when it has rows and the empty child otherwise.
     */
    public void setEmptyViewFlipper(ViewFlipper flipper) {
        emptyViewFlipper = flipper;
        // Applied at once, so a flipper set after the adapter still shows the right child.
        updateEmptyView();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistered from the old adapter first, so its later changes no longer move the
        // flipper.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        // Covers a new adapter that already has rows. A null adapter leaves the flipper as it is.
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyViewFlipper == null || getAdapter() == null) {
            return;
        }
        int shown = emptyViewFlipper.getDisplayedChild();
        // A flipper that is showing the loading child stays on it.
        if (shown == LIST_CHILD || shown == EMPTY_CHILD) {
            // For example, 0 rows shows child 2, and 3 rows shows child 0.
            emptyViewFlipper.setDisplayedChild(getAdapter().getItemCount() == 0 ? EMPTY_CHILD : LIST_CHILD);
        }
    }

    /** A one-pixel-per-dp line in LightGrey along the bottom of each decorated row. */
    private class DividerDecoration extends ItemDecoration {
        boolean enabled = true;
        private final Paint paint = new Paint();
        private final int height;

        DividerDecoration() {
            paint.setColor(getContext().getResources().getColor(R.color.LightGrey, null));
            // For example, density 2.625 gives 3 px. The max keeps the line at least 1 px thick.
            height = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, State state) {
            if (!enabled) {
                return;
            }
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                ViewHolder holder = parent.getChildViewHolder(child);
                if (holder instanceof PLRecyclerViewHolder && !((PLRecyclerViewHolder) holder).shouldDecorate()) {
                    continue;
                }
                // Drawn over the row, just inside its bottom edge, so no space is reserved and the
                // row's last pixels are covered.
                c.drawRect(child.getLeft(), child.getBottom() - height, child.getRight(), child.getBottom(), paint);
            }
        }
    }
}
