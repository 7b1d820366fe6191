// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout).
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A layout that starts a refresh when its content, scrolled to the top, is pulled down by the
 * options' scroll distance (a fraction of its height). A bar on top shows the refresh until
 * setRefreshComplete.
 */
public class PullToRefreshLayout extends FrameLayout {
    private final int mTouchSlop;
    private final ProgressBar mProgress;
    private float mScrollDistance = 0.5f;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mDownY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(GONE);
    }

    void setup(Options options, OnRefreshListener listener) {
        mScrollDistance = options.scrollDistance;
        mListener = listener;
        if (mProgress.getParent() == null) {
            // Added last, after the inflated content, so it is drawn over it.
            addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mProgress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackPull(ev);
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackPull(ev);
        if (mPulling && ev.getY() - mDownY >= mScrollDistance * getHeight()) {
            mPulling = false;
            setRefreshing(true);
            mListener.onRefreshStarted(this);
        }
        // Keeps the gesture when no child took the touch down.
        return ev.getActionMasked() != MotionEvent.ACTION_DOWN || canPull();
    }

    private void trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPulling && ev.getY() - mDownY > mTouchSlop && canPull()) {
                    mPulling = true;
                }
                break;
            default:
                mPulling = false;
                break;
        }
    }

    /** True when a refresh may start: set up, not refreshing, all content scrolled to its top. */
    private boolean canPull() {
        return mListener != null && !mRefreshing && !canScrollUp(this);
    }

    private boolean canScrollUp(View view) {
        if (view == mProgress || view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view != this && view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
