// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh.library.Options).
package uk.co.senab.actionbarpulltorefresh.library;

/** Pull settings: the pull needed for a refresh, as a fraction of the layout's height. */
public final class Options {
    final float scrollDistance;

    private Options(float scrollDistance) {
        this.scrollDistance = scrollDistance;
    }

    public static Builder create() {
        return new Builder();
    }

    public static final class Builder {
        private float mScrollDistance = 0.5f;

        public Builder scrollDistance(float fraction) {
            mScrollDistance = fraction;
            return this;
        }

        public Options build() {
            return new Options(mScrollDistance);
        }
    }
}
