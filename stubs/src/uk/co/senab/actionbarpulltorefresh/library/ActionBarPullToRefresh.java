// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/** Sets up a PullToRefreshLayout. The stand-in shows its progress in the layout, not the action bar. */
public final class ActionBarPullToRefresh {
    private ActionBarPullToRefresh() {
    }

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private Options mOptions = Options.create().build();
        private OnRefreshListener mListener;

        SetupWizard() {
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        /** Every child can be pulled; the stand-in layout always works that way. */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mOptions, mListener);
        }
    }
}
