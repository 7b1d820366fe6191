/*
 * Draws a copy of the current section's header over the top of the list while the rows of that
 * section scroll beneath it. The list registers its own scroll listener with the superclass, and
 * that listener passes each callback on to the caller's listener. On every onScroll it calls
 * updatePinnedView, which finds the header at or above the first visible row, builds and measures
 * a view for it through the adapter, and works out how far the next visible header pushes it up.
 * dispatchDraw then paints that view, and optionally a shadow, after the children. A data-set
 * observer forgets the pinned position, so the next scroll rebuilds the header.
 */
package br.com.ralvefen.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose section header (a row of a pinned view type) stays drawn at the top while its
 * section scrolls under it; the next header pushes it up.
 */
public class PinnedSectionListView extends ListView {

    /**
     * An adapter that says which of its view types are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        /**
         * Receives a value returned by getItemViewType; returning true marks every row of that
         * type as a section header.
         */
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Converted to pixels by shadowHeight each time the shadow is drawn.
     */
    private static final int SHADOW_HEIGHT_DP = 8;

    /**
     * The caller's listener, kept apart because the list's own listener takes the single slot in
     * the superclass.
     */
    private OnScrollListener mUserScrollListener;
    /**
     * Kept so that the observer can be unregistered from this adapter when another adapter
     * replaces it.
     */
    private ListAdapter mObservedAdapter;
    /**
     * Null means nothing is pinned and dispatchDraw draws no overlay; otherwise the view is reused
     * as convertView on the next rebuild.
     */
    private View mPinnedView;
    /**
     * The adapter position mPinnedView was built for; INVALID_POSITION never equals a found
     * header, so it forces a rebuild.
     */
    private int mPinnedPosition = INVALID_POSITION;
    /**
     * Zero or negative; it shifts the drawn header upward while the next header is pushing it.
     */
    private int mPinnedOffset;
    private boolean mShadowVisible = true;
    /**
     * A top-to-bottom gradient painted just below the pinned header.
     */
    private final GradientDrawable mShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x40000000, 0x00000000});

    /**
     * The only listener registered on the superclass; it forwards each callback and then refreshes
     * the pinned header.
     */
    private final OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mUserScrollListener != null) {
                mUserScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
            if (mUserScrollListener != null) {
                mUserScrollListener.onScroll(view, firstVisible, visibleCount, totalCount);
            }
            updatePinnedView(firstVisible, visibleCount);
        }
    };

    // New data may change the header at the pinned position: make it again
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Keeps mPinnedView so the rebuild can pass it as convertView; the rebuild happens on
            // the next onScroll, not here.
            mPinnedPosition = INVALID_POSITION;
        }

        @Override
        public void onInvalidated() {
            mPinnedPosition = INVALID_POSITION;
        }
    };

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Goes to super because this class overrides setOnScrollListener; calling it here would
        // only store the internal listener as the caller's listener and never register it.
        super.setOnScrollListener(mScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(mScrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Does not call super, so the internal listener stays registered and keeps forwarding to
        // this one.
        mUserScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old adapter first, or that adapter's changes would keep resetting
        // the pinned position.
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
        // Drops the old adapter's header view so that it is not handed to the new adapter as a
        // convertView.
        mPinnedView = null;
        mPinnedPosition = INVALID_POSITION;
        super.setAdapter(adapter);
    }

    public void setShadowVisible(boolean visible) {
        mShadowVisible = visible;
        invalidate();
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinnedView(int firstVisible, int visibleCount) {
        ListAdapter listAdapter = getAdapter();
        // A plain adapter, an empty adapter, no laid-out children or a first row past the end all
        // clear the overlay, and invalidate erases it.
        if (!(listAdapter instanceof PinnedSectionListAdapter) || listAdapter.getCount() == 0
                || getChildCount() == 0 || firstVisible >= listAdapter.getCount()) {
            mPinnedView = null;
            invalidate();
            return;
        }
        PinnedSectionListAdapter adapter = (PinnedSectionListAdapter) listAdapter;

        // The header of the section at the top: the first visible row or the nearest one above it
        int section = firstVisible;
        // Walks back to the nearest header, for example firstVisible 4 with headers at 0 and 3
        // gives 3; -1 means no header precedes the first visible row.
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        // No section yet, or its header is still fully in place at the top
        if (section < 0 || (section == firstVisible && getChildAt(0).getTop() >= getPaddingTop())) {
            mPinnedView = null;
            invalidate();
            return;
        }

        // Rebuilds only when the section changes; while scrolling within one section the same
        // measured view is drawn again.
        if (mPinnedView == null || mPinnedPosition != section) {
            View convertView = mPinnedView;
            mPinnedView = adapter.getView(section, convertView, this);
            mPinnedPosition = section;
            // Width is fixed to the list's content width, and height is UNSPECIFIED so the header
            // takes its natural height.
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            // Laid out at the origin, because dispatchDraw translates the canvas to the padding
            // before drawing.
            mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());
        }

        // The next visible header pushes the pinned one up
        mPinnedOffset = 0;
        // Clipped to the adapter count so no position past the end is queried.
        int last = Math.min(firstVisible + visibleCount, adapter.getCount());
        for (int position = firstVisible + 1; position < last; position++) {
            // Child index 0 holds firstVisible, so a position maps to child position -
            // firstVisible; the null check skips positions without a child.
            View child = getChildAt(position - firstVisible);
            if (child != null && isPinned(adapter, position)) {
                int top = child.getTop() - getPaddingTop();
                mPinnedOffset = Math.min(0, top - mPinnedView.getHeight());
                break;
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so that the pinned header covers the row beneath it.
        super.dispatchDraw(canvas);
        if (mPinnedView == null) {
            return;
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
        // The clip covers the header plus the shadow, so nothing else of the view spills over the
        // list.
        canvas.clipRect(0, 0, mPinnedView.getWidth(), mPinnedView.getHeight()
                + (mShadowVisible ? shadowHeight() : 0));
        mPinnedView.draw(canvas);
        if (mShadowVisible) {
            mShadow.setBounds(0, mPinnedView.getHeight(), mPinnedView.getWidth(),
                    mPinnedView.getHeight() + shadowHeight());
            mShadow.draw(canvas);
        }
        canvas.restore();
    }

    private int shadowHeight() {
        // Truncates the scaled value, for example 8 dp at density 1.5 gives 12 px and at 2.625
        // gives 21 px.
        return (int) (SHADOW_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }
}
