/*
 * Shows community access devices as a grid of icon-and-name cells. The constructors build one
 * inner adapter and attach it, and callers then push data through notifyDataSetChanged, which
 * swaps in the list the adapter reads and asks the grid to redraw. Each cell is tagged with its
 * DeviceRemote so item click handlers can read the device back from the view.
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
 * 小区门禁列表
 */
public class CommunityDeviceListView extends StickyGridHeadersGridView {
    /**
     * Starts empty so the adapter reports zero items before any data arrives; notifyDataSetChanged
     * replaces it rather than copying into it.
     */
    private List<DeviceRemote> list = new ArrayList<DeviceRemote>();

    /**
     * Assigned after initView runs, which is fine because it is first read when a cell is
     * inflated, after construction.
     */
    private Context mContext;

    private CommunityDeviceListAdapter mAdapter;

    public CommunityDeviceListView(Context context) {
        super(context);
        initView();
        mContext = context;
    }

    public CommunityDeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        mContext = context;
    }

    public CommunityDeviceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        mContext = context;
    }

    private void initView() {
        mAdapter = new CommunityDeviceListAdapter();
        setAdapter(mAdapter);
    }

    public void notifyDataSetChanged(List<DeviceRemote> list) {
        // Keeps the caller's list object itself, so later edits by the caller show up on the next
        // redraw; the argument must not be null, since getCount reads its size.
        this.list = list;
        mAdapter.notifyDataSetChanged();
    }

    class CommunityDeviceListAdapter extends BaseAdapter {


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
            // Ids are plain positions, so they follow list order rather than device identity.
            return position;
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

            // State 1 enables the icon and any other value disables it; setting it in both
            // branches resets a recycled cell that last showed a device in the other state.
            if (deviceRemote.getState() == 1) {
                imgPic.setEnabled(true);
            } else {
                imgPic.setEnabled(false);
            }

            txvName.setText(deviceRemote.getName());

            return convertView;
        }
    }
}
