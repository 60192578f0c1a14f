// Small working replacement for the pull-to-refresh swipe-menu list library
// (edu.swu.pulltorefreshswipemenulistview), which no registry serves here.
package edu.swu.pulltorefreshswipemenulistview.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.interfaces.IXListViewListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenu;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.bean.SwipeMenuItem;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnMenuItemClickListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.OnSwipeListener;
import edu.swu.pulltorefreshswipemenulistview.library.swipemenu.interfaces.SwipeMenuCreator;

/**
 * A ListView with a pull-to-refresh header above its rows (so a row's click position is its index
 * + 1), a load-more footer below them, and a menu that a row shows when swiped to the left.
 */
public class PullToRefreshSwipeMenuListView extends ListView {
    private static final int PULL_DP = 60;

    private final TextView header;
    private final TextView footer;
    private final int touchSlop;
    private IXListViewListener listViewListener;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private boolean pullRefreshEnable;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    private String refreshTime = "";
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;
    private int openPosition = INVALID_POSITION;
    private MenuAdapter menuAdapter;

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        footer = new TextView(context);
        header.setGravity(Gravity.CENTER);
        footer.setGravity(Gravity.CENTER);
        addHeaderView(header, null, false);
        addFooterView(footer, null, false);
        updateHeaderAndFooter();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        listViewListener = listener;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        updateHeaderAndFooter();
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        updateHeaderAndFooter();
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
        updateHeaderAndFooter();
    }

    public void stopRefresh() {
        refreshing = false;
        updateHeaderAndFooter();
    }

    public void stopLoadMore() {
        loading = false;
        updateHeaderAndFooter();
    }

    private void updateHeaderAndFooter() {
        String time = refreshTime.isEmpty() ? "" : "  最近更新: " + refreshTime;
        header.setText(refreshing ? "正在刷新..." : pullRefreshEnable ? "下拉刷新" + time : time);
        footer.setText(loading ? "正在加载..." : pullLoadEnable ? "上拉加载更多" : "");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY) - getHeaderViewsCount();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && menuCreator != null && dx < -touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    // a sideways move belongs to the row: the list neither scrolls nor clicks
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Unlike the library's list, whose header grows with the finger as it pulls, this
                // stub shows no pull; it decides on refresh or load-more only on ACTION_UP, by a
                // vertical move of more than a fixed 60 dp.
                float pull = PULL_DP * getResources().getDisplayMetrics().density;
                if (swiping) {
                    // The library's menu slides out with the finger and can be dragged shut again.
                    // In this stub the menu appears all at once on release. It closes only when
                    // one of its items is clicked, another row's menu is opened or the data
                    // changes.
                    openMenu(downPosition);
                    return true;
                } else if (dy > pull && getFirstVisiblePosition() == 0) {
                    if (pullRefreshEnable && listViewListener != null && !refreshing) {
                        refreshing = true;
                        updateHeaderAndFooter();
                        listViewListener.onRefresh();
                    }
                } else if (dy < -pull && getLastVisiblePosition() >= getCount() - 1) {
                    if (pullLoadEnable && listViewListener != null && !loading) {
                        loading = true;
                        updateHeaderAndFooter();
                        listViewListener.onLoadMore();
                    }
                }
                break;
        }
        return swiping || super.onTouchEvent(ev);
    }

    private void openMenu(int position) {
        if (menuAdapter == null || position < 0 || position >= menuAdapter.getCount()) {
            return;
        }
        if (swipeListener != null) {
            swipeListener.onSwipeStart(position);
        }
        openPosition = position;
        menuAdapter.notifyDataSetChanged();
        if (swipeListener != null) {
            swipeListener.onSwipeEnd(position);
        }
    }

    /** Wraps the caller's adapter: each row is the caller's view, then its menu when open. */
    private class MenuAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    openPosition = INVALID_POSITION;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(getContext());
            row.addView(adapter.getView(position, null, row),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (menuCreator == null || position != openPosition) {
                return row;
            }
            final SwipeMenu menu = new SwipeMenu();
            menuCreator.create(menu);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                ImageView itemView = new ImageView(getContext());
                itemView.setBackground(item.getBackground());
                itemView.setImageDrawable(item.getIcon());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPosition = INVALID_POSITION;
                        notifyDataSetChanged();
                        if (menuItemClickListener != null) {
                            menuItemClickListener.onMenuItemClick(position, menu, index);
                        }
                    }
                });
                row.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return row;
        }
    }
}
