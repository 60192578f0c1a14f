// Small working replacement for the pull-to-refresh swipe-menu list library
// (edu.swu.pulltorefreshswipemenulistview), which no registry serves here.
package edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces;

import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenu;

public interface OnMenuItemClickListener {
    /** position: the row's index in the data; index: the item's index in the menu. */
    void onMenuItemClick(int position, SwipeMenu menu, int index);
}
