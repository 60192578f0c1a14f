// Small working replacement for the pull-to-refresh swipe-menu list library
// (edu.swu.pulltorefreshswipemenulistview), which no registry serves here.
package edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.interfaces;

public interface IXListViewListener {
    void onRefresh();

    void onLoadMore();
}
