/*
 * Adapts a copy of a Module list for the home screen's grid. Each cell inflates home_module_item,
 * or reuses a recycled view, and fills in the icon and the name. The list is replaced only through
 * notifyDataSetChanged(ArrayList).
 */
package com.torroto.citylife.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.home.bean.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's module tiles: icon over name.
 */
public class ModuleGridViewAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The adapter's own copy, so a caller's later changes to its list do not show until they are
     * passed in again.
     */
    private final List<Module> modules = new ArrayList<>();

    public ModuleGridViewAdapter(Context context, ArrayList<Module> modules) {
        this.inflater = LayoutInflater.from(context);
        this.modules.addAll(modules);
    }

    /**
     * Replaces the contents in place, then refreshes the grid.
     */
    public void notifyDataSetChanged(ArrayList<Module> modules) {
        this.modules.clear();
        this.modules.addAll(modules);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return modules.size();
    }

    @Override
    public Module getItem(int position) {
        return modules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are meaningful only within the current data set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both the icon and the name are overwritten on every call, so a recycled cell shows no
        // stale content.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.home_module_item, parent, false);
        Module module = getItem(position);
        ((ImageView) view.findViewById(R.id.moduleIcon)).setImageResource(module.getIconRes());
        ((TextView) view.findViewById(R.id.moduleName)).setText(module.getName());
        return view;
    }
}
