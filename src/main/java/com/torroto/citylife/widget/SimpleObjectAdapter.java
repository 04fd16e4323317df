package com.torroto.citylife.widget;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list adapter over plain objects: each row is inflated from one layout and filled by the view
 * binder, or, without one (or when it returns false), shows the item's text in the row's TextView
 * android.R.id.text1. Items may be null.
 */
public class SimpleObjectAdapter<T> extends BaseAdapter {

    public interface ViewBinder<T> {
        /**
         * @return true when the row was filled, false to show the item's text
         */
        boolean bindToView(SimpleObjectAdapter<Object> adapter, View view, T data);
    }

    private final LayoutInflater inflater;
    private final List<T> data;
    private final int resource;
    private ViewBinder<Object> viewBinder;

    public SimpleObjectAdapter(Context context, List<T> data, @LayoutRes int resource) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.resource = resource;
    }

    @SuppressWarnings("unchecked")
    public void setViewBinder(ViewBinder<?> viewBinder) {
        this.viewBinder = (ViewBinder<Object>) viewBinder;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        T item = getItem(position);
        if (viewBinder == null || !viewBinder.bindToView((SimpleObjectAdapter<Object>) this, view, item)) {
            View text = view instanceof TextView ? view : view.findViewById(android.R.id.text1);
            if (text instanceof TextView) {
                ((TextView) text).setText(item == null ? "" : item.toString());
            }
        }
        return view;
    }
}
