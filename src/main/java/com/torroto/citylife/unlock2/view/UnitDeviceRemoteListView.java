/*
 * Shows a unit's remote access devices in a grid. The constructors attach one inner adapter, and
 * notifyDataSetChanged swaps in the list it reads and asks the grid to redraw. Each cell shows the
 * device name and enables its icon only for state 1. Each cell is tagged with its device so click
 * handlers can fetch it from the view.
 */
package com.torroto.citylife.unlock2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.torroto.citylife.R;
import com.torroto.citylife.unlock2.bean.DeviceRemote;

import java.util.ArrayList;
import java.util.List;

/**
 * 单元门禁列表
 */
public class UnitDeviceRemoteListView extends StickyGridHeadersGridView {
    /**
     * Starts empty so the grid shows nothing before data arrives; notifyDataSetChanged replaces it
     * rather than copying into it.
     */
    private List<DeviceRemote> list = new ArrayList<DeviceRemote>();

    /**
     * Assigned after initView, which is fine because it is first read when a cell is inflated.
     */
    private Context mContext;

    private UnitDeviceRemoteListAdapter mAdapter;

    public UnitDeviceRemoteListView(Context context) {
        super(context);
        initView();
        mContext = context;
    }

    public UnitDeviceRemoteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        mContext = context;
    }

    public UnitDeviceRemoteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        mContext = context;
    }

    private void initView() {
        mAdapter = new UnitDeviceRemoteListAdapter();
        setAdapter(mAdapter);
    }

    public void notifyDataSetChanged(List<DeviceRemote> list) {
        // Keeps the caller's list object, so later edits by the caller appear on the next redraw;
        // a null list makes getCount throw.
        this.list = list;
        mAdapter.notifyDataSetChanged();
    }

    class UnitDeviceRemoteListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public DeviceRemote getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock2_adapter_unit_device_remote_list,
                        parent, false);
            }
            ImageView imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            TextView txvName = (TextView) convertView.findViewById(R.id.txvName);

            DeviceRemote deviceRemote = getItem(position);
            // The tag lets an item click handler fetch the device straight from the clicked cell.
            convertView.setTag(deviceRemote);

            // Set on every bind so a recycled cell never keeps the enabled state of the device it
            // showed before; only state 1 enables the icon.
            imgPic.setEnabled(deviceRemote.getState() == 1);

            txvName.setText(deviceRemote.getName());

            return convertView;
        }
    }
}
