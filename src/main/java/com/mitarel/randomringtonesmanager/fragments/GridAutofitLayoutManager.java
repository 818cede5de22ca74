package com.mitarel.randomringtonesmanager.fragments;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A GridLayoutManager that picks its span count from the available space and the column width.
 *
 * @see GridLayoutManager
 * @see RecyclerView.LayoutManager
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

  private int columnWidth;
  private boolean needsRecalculation = true;
  private int lastWidth;
  private int lastHeight;

  public GridAutofitLayoutManager(Context context, int columnWidth) {
    // One span serves until the first layout with a real size computes the count.
    super(context, 1);
    columnWidth = resolveColumnWidth(context, columnWidth);
    setColumnWidth(columnWidth);
  }

  private int resolveColumnWidth(Context context, int columnWidth) {
    // Zero or negative falls back to 48dp in pixels, e.g. 96px at density 2.0.
    if (columnWidth <= 0) {
      int expectedColumnWidth = 48;
      columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, expectedColumnWidth, context.getResources().getDisplayMetrics());
    }

    return columnWidth;
  }

  public void setColumnWidth(final int newColumnWidth) {
    // Non-positive or unchanged widths are ignored, so the span count is not recomputed without
    // need.
    if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
      columnWidth = newColumnWidth;
      needsRecalculation = true;
    }
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
    // Calculate span count based on the available space
    final int width = getWidth();
    final int height = getHeight();
    // Width and height are 0 before measuring. The flag stays set, so a later pass computes the
    // count. A new size computes it again.
    if ((needsRecalculation || width != lastWidth || height != lastHeight) && columnWidth > 0 && width > 0 && height > 0) {
      int totalSpace;
      if (getOrientation() == RecyclerView.VERTICAL) {
        totalSpace = width - getPaddingRight() - getPaddingLeft();
      } else {
        totalSpace = height - getPaddingTop() - getPaddingBottom();
      }
      // E.g. 1080px minus 48px padding is 1032, and 1032 / 144 gives 7 spans. The result is at
      // least 1 when a column is wider than the space.
      int spanCount = Math.max(1, totalSpace / columnWidth);
      setSpanCount(spanCount);

      needsRecalculation = false;
      lastWidth = width;
      lastHeight = height;
    }

    super.onLayoutChildren(recycler, state);
  }
}
