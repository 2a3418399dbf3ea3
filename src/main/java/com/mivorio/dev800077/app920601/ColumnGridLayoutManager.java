/*
 * Grid layout manager that picks its span count from the RecyclerView's width when attached,
 * instead of keeping it fixed. onAttachedToWindow stores the view in a weak reference and computes
 * the count. If the view has no width yet, calculateSpanCount registers a one-shot
 * SpanCountListener that repeats the computation after the next layout pass.
 */
package com.mivorio.dev800077.app920601;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

//render as GridLayoutManager, but with span count automatically determined based on configured target column count and device size heuristic

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached view alive. It is emptied on detach, after
     * which calculateSpanCount returns the configured count.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /**
     * With adaptive columns on, tries spans from columnCount to columnCount + 8 and keeps the one
     * whose cell width is nearest targetWidth, stopping once the gap starts to widen. Example:
     * columnCount 2, reference width 720 and view width 1080 give a target of 360. Two spans give
     * a gap of 180, three give 0, and four give 90, which is larger than 0, so the loop stops and
     * returns 3.
     */
    protected final int calculateSpanCount(int columnCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null)
            return columnCount;

        if (recyclerView.getWidth() == 0) {
            //defer evaluation until view laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return columnCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            //adjust span count based on device dimensions

            int recyclerViewWidth = recyclerView.getWidth();
            int targetWidth = ScreenUtils.getReferenceWidth(context) / columnCount;
            int bestSpanCount = columnCount;
            int bestSpanWidth = Integer.MAX_VALUE;

            int smallestSpanWidth = Integer.MAX_VALUE;
            int maxAdjustColumns = 9; //maximum number of extra columns to try
            for (int i = 0; i < maxAdjustColumns; ++i) {
                int spanCount = columnCount + i;
                int spanWidth = Math.abs((recyclerViewWidth / spanCount) - targetWidth);
                if (spanWidth < bestSpanWidth) {
                    bestSpanWidth = spanWidth;
                    bestSpanCount = spanCount;
                } else if (spanWidth > smallestSpanWidth)
                    break;
                smallestSpanWidth = spanWidth;
            }
            return bestSpanCount;
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires only once. The pre-Jelly Bean method
            // is the older name for the same removal.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Casts the view's layout manager to GridLayoutManager. The count is computed from the
            // outer manager's columnCount and recyclerRef; if recyclerRef has been cleared, the
            // configured count is used.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(columnCount));
        }
    }
}
