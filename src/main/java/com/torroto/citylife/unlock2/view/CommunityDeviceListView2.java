/*
 * Shows community access devices in a three-column grid, using the sticky-header adapter contract.
 * The view owns a private list, and notifyDataSetChanged copies the caller's entries into it
 * before the grid redraws. The grid groups items under headers by the header id each DeviceRemote
 * reports. Every header is the same empty layout with no text bound, so the grouping shows only as
 * spacing between groups. Cells show the name and enable the icon only for state 1.
 */
package com.torroto.citylife.unlock2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.torroto.citylife.R;
import com.torroto.citylife.unlock2.bean.DeviceRemote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 小区门禁列表
 */
public class CommunityDeviceListView2 extends StickyGridHeadersGridView {
    /**
     * Owned by this view: entries are copied in, so the caller can change its own list afterwards
     * without affecting the grid until the next notifyDataSetChanged.
     */
    private List<DeviceRemote> list = new ArrayList<DeviceRemote>();
    private Map<Integer, View> viewMap = new HashMap<Integer, View>();

    private Context mContext;

    private CommunityDeviceListAdapter mAdapter;

    public CommunityDeviceListView2(Context context) {
        super(context);
        initView(context);
    }

    public CommunityDeviceListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CommunityDeviceListView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // The context is stored before the adapter is attached, because cells and headers inflate
        // through it.
        mContext = context;
        mAdapter = new CommunityDeviceListAdapter();
        setAdapter(mAdapter);
        setNumColumns(3);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void notifyDataSetChanged(List<DeviceRemote> list) {
        // Clearing and then refilling keeps the same list instance the adapter reads; a null
        // argument makes addAll throw after the clear.
        this.list.clear();
        this.list.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    class CommunityDeviceListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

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
        public long getHeaderId(int position) {
            DeviceRemote deviceRemote = getItem(position);
            return deviceRemote.getHeaderId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock2_adapter_community_device_list,
                        parent, false);
            }
            ImageView imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            TextView txvName = (TextView) convertView.findViewById(R.id.txvName);

            DeviceRemote deviceRemote = getItem(position);
            // The tag lets an item click handler fetch the device straight from the clicked cell.
            convertView.setTag(deviceRemote);

            // State 1 enables the icon and any other value disables it; both branches run on every
            // bind so recycled cells are reset.
            if (deviceRemote.getState() == 1) {
                imgPic.setEnabled(true);
            } else {
                imgPic.setEnabled(false);
            }

            txvName.setText(deviceRemote.getName());

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // Nothing is bound to a header, so a recycled header view is returned unchanged and a
            // new one is inflated only when none is offered.
            return convertView != null ?
                    convertView :
                    LayoutInflater.from(mContext).inflate(R.layout.unlock2_adapter_community_device_header_empty,
                            parent, false);
        }
    }
}
