package com.draratro.djnofinasiaremix.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView LayoutManager implementing a grid where
 * the number of columns can be changed on the fly.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Listener that removes itself after the next layout and
     * then updates the span count.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        /** The recycler view whose view tree is observed. */
        private RecyclerView recyclerView;

        /**
         * Create a new SpanCountUpdater to be added to the provided
         * RecyclerView's view tree observer.
         * @param rv RecyclerView whose view tree observer will get this updater.
         */
        public SpanCountUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on. Removing the listener
            // first makes it run once, even though setSpanCount triggers another layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /** Weak reference to the RecyclerView this manager is attached to. */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /** The span count asked for; the count computed from it is set on the grid alone. */
    protected int spanCount;

    /**
     * Create a grid layout manager.
     * @param columnCount Number of columns the grid should have whenever possible.
     * @param context Component's context.
     */
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Compute the span count.
     * @param spanCount Requested number of columns, must be 1 or greater.
     * @return span count
     */
    protected final int computeSpanCount(int spanCount) {
        // Without an attached view the requested count is returned unchanged.
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return spanCount;
        }
        final int width = rv.getWidth();
        // A zero width means the view is not laid out yet, so the updater recomputes after the
        // next layout.
        if (width == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return spanCount;
        }
        final Context context = rv.getContext();
        if (ScreenUtils.hasAdaptiveColumns(context)) {
            // Aims for tiles as wide as spanCount columns across the whole screen. Example: screen
            // 1080 and spanCount 3 give 360. A 1800-wide view scores n=3 at 240, 4 at 90, 5 at 0
            // and 6 at 60, so the loop stops and 5 is used.
            final int tileWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int bestSpanCountDiff = Integer.MAX_VALUE;
            // Try up to 9 larger column counts, stopping once the tile width moves away from the target
            for (int i = 0; i < 9; i++) {
                final int n = spanCount + i;
                final int diff = Math.abs(width / n - tileWidth);
                if (diff < bestSpanCountDiff) {
                    bestSpanCountDiff = diff;
                    bestSpanCount = n;
                } else if (diff > bestSpanCountDiff) {
                    break;
                }
            }
            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the manager does not keep a detached view alive. It is cleared again on
        // detach.
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept so that later recomputations start from the count asked for.
        this.spanCount = spanCount;
    }
}
