// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/** Told when a pull starts a refresh. */
public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
