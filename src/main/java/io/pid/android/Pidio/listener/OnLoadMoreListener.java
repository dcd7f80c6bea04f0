/*
 * Callback asked to load the next page of items.
 */
package io.pid.android.Pidio.listener;

public interface OnLoadMoreListener {

    void onLoadMore();
}
