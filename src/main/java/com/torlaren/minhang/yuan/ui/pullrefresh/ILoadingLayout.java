/*
 * Contract for a pull-to-refresh loading view: it reports and accepts a State, reacts to pull
 * progress and reports its content size.
 */
package com.torlaren.minhang.yuan.ui.pullrefresh;

public interface ILoadingLayout {

    public enum State {
        NONE,
        RESET,
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING,
        @Deprecated
        LOADING,
        NO_MORE_DATA
    }

    State getState();

    void setState(State state);

    void onPull(float scale);

    int getContentSize();
}
