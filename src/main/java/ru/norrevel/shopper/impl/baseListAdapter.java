/*
 * ArrayAdapter that hands row binding to a ListItemViewHandler. New rows are inflated from the
 * given layout and initialised once. Every shown row, new or recycled, is then updated with its
 * current item.
 */
package ru.norrevel.shopper.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class baseListAdapter<T> extends ArrayAdapter<T> {
    private int mLayoutID;
    public interface ListItemViewHandler<T> {
        void InitView(View view, T model);
        void UpdateView(View view, T model);
    }

    private ListItemViewHandler<T> handler;
    private LayoutInflater inflater;
    public baseListAdapter(Context context, int rowLayoutResourceId, List<T> items, ListItemViewHandler<T> handler) {
        super(context, rowLayoutResourceId, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.handler = handler;
        mLayoutID = rowLayoutResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final T item = getItem(position);
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(mLayoutID, null);
            // Runs only for freshly inflated views, since recycled convertViews skip it. One-time
            // setup belongs here and per-item data in UpdateView.
            handler.InitView(view, item);
        }
        handler.UpdateView(view, item);
        view.setTag(item);

        return view;
    }
}
