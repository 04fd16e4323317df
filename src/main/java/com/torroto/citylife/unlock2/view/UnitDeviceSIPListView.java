/*
 * Shows a unit's SIP devices in a grid of name cells. The constructors attach one inner adapter,
 * and notifyDataSetChanged swaps in the list it reads and triggers a redraw. Each cell shows the
 * device's full name and is tagged with its DeviceSIP. The icon's state is not changed per item,
 * so it stays as the layout defines it.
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
import com.torroto.citylife.unlock2.bean.DeviceSIP;

import java.util.ArrayList;
import java.util.List;

/**
 * 单元门禁列表
 */
public class UnitDeviceSIPListView extends StickyGridHeadersGridView {
    /**
     * Starts empty so the grid shows nothing before data arrives; notifyDataSetChanged replaces it
     * by reference.
     */
    private List<DeviceSIP> list = new ArrayList<DeviceSIP>();

    /**
     * Assigned after initView, which is fine because it is first read when a cell is inflated.
     */
    private Context mContext;

    private UnitDeviceSIPListAdapter mAdapter;

    public UnitDeviceSIPListView(Context context) {
        super(context);
        initView();
        mContext = context;
    }

    public UnitDeviceSIPListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        mContext = context;
    }

    public UnitDeviceSIPListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        mContext = context;
    }

    private void initView() {
        mAdapter = new UnitDeviceSIPListAdapter();
        setAdapter(mAdapter);
    }

    public void notifyDataSetChanged(List<DeviceSIP> list) {
        // Keeps the caller's list object, so later edits by the caller appear on the next redraw;
        // a null list makes getCount throw.
        this.list = list;
        mAdapter.notifyDataSetChanged();
    }

    class UnitDeviceSIPListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public DeviceSIP getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they follow list order rather than device identity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock2_adapter_unit_device_sip_list,
                        parent, false);
            }
            ImageView imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            TextView txvName = (TextView) convertView.findViewById(R.id.txvName);

            DeviceSIP deviceSIP = getItem(position);
            // The tag lets an item click handler fetch the SIP device straight from the clicked
            // cell.
            convertView.setTag(deviceSIP);

            // Unlike the mixed unit list, the full name is shown here without being split.
            txvName.setText(deviceSIP.getName());

            return convertView;
        }
    }
}
