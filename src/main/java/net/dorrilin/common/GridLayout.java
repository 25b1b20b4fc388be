package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.security.InvalidParameterException;

/**
 * Lays visible children out in a fixed columns × rows grid that fills this view's measured size.
 * Each cell has the same size and is separated by equal spacing, including at the edges.
 */
public class GridLayout extends ViewGroup {

	private int mChildMaxHeight;
	private int mChildMaxWidth;
	private int mChildHSpacing;
	private int mChildVSpacing;
	int columns;
	int rows;

	public GridLayout(Context context) {
		this(context, null);
	}

	public GridLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load styled attributes.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridLayout);
		// Both dimensions default to 3. Values below 1 from XML are not checked, unlike the
		// setters; 0 would cause a division by zero in onMeasure.
		columns = a.getInt(R.styleable.GridLayout_columnCount, 3);
		rows = a.getInt(R.styleable.GridLayout_rowCount, 3);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
		int selfHeight = MeasureSpec.getSize(heightMeasureSpec);

		// This view always takes the full size offered by the parent, whatever the spec mode.
		setMeasuredDimension(selfWidth, selfHeight);

		int childCount = getChildCount();
		View child;

		int size;
		int mode;

		//
		// Measure our children
		//

		final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(selfWidth, MeasureSpec.AT_MOST);
		final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(selfHeight, MeasureSpec.AT_MOST);

		int maxChildHeight = 0;
		int maxChildWidth = 0;

		// Measure individual children to figure out their max height and max width requirements
		for (int i = 0; i < childCount; i++) {
			child = getChildAt(i);

			// Skip GONE views, those don't count for measurements
			if (child.getVisibility() == GONE)
				continue;

			measureChild(child, childWidthMeasureSpec, childHeightMeasureSpec);

			maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
			// If we have a set amount of columns we will get the max width by dividing the total width by how many columns.
			// However we have to account for any spacing between the columns by increasing total cols by 1
			// If our max child width is larger than a full column, the column size is capped at the full column width
			maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());			
		}

		mChildMaxHeight = maxChildHeight > selfHeight/rows ? selfHeight/rows : maxChildHeight;
		// When no child is wider than a column, the width becomes ceil(width/(columns+1)) rather
		// than the child's width. Example: 300 px and 3 columns gives 75 px cells with (300-225)/4
		// = 18 px gaps. A wider child is capped at 300/3 = 100 px with 0 gaps.
		mChildMaxWidth = maxChildWidth > selfWidth/columns ? selfWidth/columns : (int) Math.ceil(selfWidth / (columns+1.0));
		// Example: a 600 px height, 3 rows and 150 px cells give (600-450)/4 = 37 px of spacing
		// above each row and below the last.
		mChildVSpacing = (selfHeight - (mChildMaxHeight * rows)) / (rows + 1);
		mChildHSpacing = (selfWidth - (mChildMaxWidth * columns)) / (columns + 1);

		size = mChildMaxHeight;
		mode = MeasureSpec.EXACTLY;
		final int heightSpec = MeasureSpec.makeMeasureSpec(size, mode);

		size = mChildMaxWidth;
		mode = MeasureSpec.EXACTLY;
		final int widthSpec = MeasureSpec.makeMeasureSpec(size, mode);

		// Remeasures every child against the cell size, overriding the first measuring pass:
		// match_parent children fill their cell exactly, fixed-size ones keep their size.
		measureChildren(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		View child;

		int childLeft;
		int childTop;

		// Place the child views.
		int visibleChildIndex = 0;
		for (int childIndex = 0; childIndex < count; childIndex++) {

			child = getChildAt(childIndex);

			// Skip GONE views.
			if (child.getVisibility() == GONE)
				continue;

			// GONE children take up no cell; visible ones fill the grid row-major. Anything past
			// columns×rows is laid out below the grid.
			int column = visibleChildIndex % columns;
			int row = visibleChildIndex / columns;

			// Determine child's start layout params.
			childLeft = (column * mChildMaxWidth) + ((column + 1) * mChildHSpacing);
			childTop = (row * mChildMaxHeight) + ((row + 1) * mChildVSpacing);

			// Layout visible child view.
			child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());

			visibleChildIndex++;
		}
	}

	public void setColumns(int columns) {
		if (columns < 1)
			throw new InvalidParameterException("Columns must be greater than 0.");

		this.columns = columns;
		requestLayout();
	}

	public void setRows(int rows) {
		if (rows < 1)
			throw new InvalidParameterException("Rows must be greater than 0.");

		this.rows = rows;
		requestLayout();
	}
}
