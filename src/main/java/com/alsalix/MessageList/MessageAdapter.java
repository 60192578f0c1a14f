/*
 * Backs a list view with a list of MessageBean items. Each visible row is inflated from one
 * layout, then its time, title and content text views are filled from the bean's fields.
 */
package com.alsalix.MessageList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alsalix.AiTaiDa.R;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private Context context;
    private List<MessageBean> messageBeans;

    /**
     * Stores the given list reference itself, so later changes to that list show once the list
     * view is told to refresh.
     */
    public MessageAdapter(Context context, List<MessageBean> messageBeans) {
        this.context = context;
        this.messageBeans = messageBeans;
    }

    @Override
    public int getCount() {
        return messageBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return messageBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id shifts when earlier items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it stands, and only a missing row is inflated. All three
        // texts are overwritten below, so no stale values survive from the row's previous item.
        if (convertView == null) {
            // Passing the parent with attachToRoot false keeps the layout's own params without
            // adding the row to the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.messsage_item, parent, false);
        }
        MessageBean messageBean = messageBeans.get(position);
        ((TextView) convertView.findViewById(R.id.tv_create_time)).setText(messageBean.CreateTime);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(messageBean.Title);
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(messageBean.Content);
        return convertView;
    }
}
