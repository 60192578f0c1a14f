// Small working replacement for the pull-to-refresh swipe-menu list library
// (edu.swu.pulltorefreshswipemenulistview), which no registry serves here.
package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces;

public interface OnSwipeListener {
    void onSwipeStart(int position);

    void onSwipeEnd(int position);
}
