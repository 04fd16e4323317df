/*
 * Shows a three-column grid with sticky section headers that lists the stored Device entries
 * followed by Camera entries read from the application. notifyDataSetChanged rebuilds the shared
 * list field, and the inner adapter reads that list for counts, items, cells and headers. Devices
 * are grouped by their own header id. Cameras are grouped by a number parsed from the first seven
 * characters of their callee, and their headers show the current community name plus building and
 * unit numbers taken from that callee.
 */
package com.torroto.citylife.unlock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.TypeReference;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.torroto.citylife.IWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.unlock.bean.Device;
import com.torroto.citylife.unlock.db.DataManager;
import com.torroto.citylife.web.model.Camera;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备列表
 */
public class DeviceListView extends StickyGridHeadersGridView {

    private Context mContext;
    private DeviceListAdapter mAdapter;
    /**
     * Holds Device items first, then cameras; every adapter method tells them apart with
     * instanceof and casts anything that is not a Device to Camera.
     */
    private List<Serializable> list = new ArrayList<>();
    private Map<Integer, View> viewMap = new HashMap<>();

    public DeviceListView(Context context) {
        super(context);
        initView(context);
    }

    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DeviceListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // The adapter must exist before the notifyDataSetChanged call below, which ends by calling
        // mAdapter.notifyDataSetChanged.
        mAdapter = new DeviceListAdapter();
        setAdapter(mAdapter);
        setNumColumns(3);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The grid is filled from DataManager as soon as it is constructed, so it has content
        // without any call from outside.
        List<Device> devices = DataManager.getInstance(mContext).getDeviceList();
        notifyDataSetChanged(devices);
    }

    /**
     * Replaces the contents rather than appending: the list is cleared, the given devices are
     * added in their given order, and then any cameras are appended after them.
     */
    public void notifyDataSetChanged(List<Device> devices) {
        list.clear();
        list.addAll(devices);
        IWKeyApp wKeyApp = (IWKeyApp) getContext().getApplicationContext();
        ArrayList<Camera> cameras = wKeyApp.getBanner("camera", new TypeReference<ArrayList<Camera>>() {
        });
        if (cameras != null) {
            // Sorting by callee string keeps cameras that share a seven-character prefix next to
            // each other, so adjacent items with an equal header id form one section; a null
            // callee here throws.
            Collections.sort(cameras, new Comparator<Camera>() {
                @Override
                public int compare(Camera camera, Camera t1) {
                    return camera.getCallee().compareTo(t1.getCallee());
                }
            });
            list.addAll(cameras);
        }
        mAdapter.notifyDataSetChanged();
    }

    class DeviceListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Serializable getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * For a camera, the first seven callee characters are parsed as an int, e.g. callee
         * "0010203" gives 10203 because leading zeros drop; a shorter callee or a non-digit there
         * throws.
         */
        @Override
        public long getHeaderId(int position) {
            Serializable obj = getItem(position);
            if (obj instanceof Device) {
                return ((Device) obj).getHeaderId();
            } else {
                Camera camera = (Camera) obj;
                String callee = camera.getCallee().substring(0, 7);
                return Integer.parseInt(callee);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock_adapter_device_list, parent, false);
            ImageView imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            TextView txvName = (TextView) convertView.findViewById(R.id.txvName);

            Serializable obj = getItem(position);
            if (obj instanceof Device) {
                Device device = (Device) obj;
                imgPic.setEnabled(device.isEnable());
                txvName.setText(device.getName());
            } else {
                Camera camera = (Camera) obj;
                imgPic.setEnabled(true);
                // Shows only the text after the last 单元 in the camera name, e.g. "3号楼1单元门口" shows
                // "门口"; a name without 单元 is shown whole.
                String[] names = camera.getName().split("单元");
                txvName.setText(names[names.length-1]);
            }

            // The bound Device or Camera is stored as the cell's tag, so code that holds the cell
            // view can get its item back.
            convertView.setTag(obj);
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock_adapter_device_header, parent, false);
            TextView txvHeader = (TextView) convertView.findViewById(R.id.txvHeader);

            Serializable obj = getItem(position);
            if (obj instanceof Device) {
                Device device = (Device) obj;
                txvHeader.setText(device.getHouseName());
            } else {
                // callee digits 3-5 are the building, 5-7 the unit
                Camera camera = (Camera) obj;
                String callee = camera.getCallee();
                IWKeyApp application = IWKeyApp.class.cast(getContext().getApplicationContext());
                String communityName = application.getCurrentCommunity().getName();
                // Tracing callee "0010203" with community "X": substring(3,5) is "02" and
                // substring(5,7) is "03", which gives the header "X2号楼3单元".
                String building = String.format("%s%d号楼%d单元", communityName, Integer.parseInt(callee.substring(3, 5)), Integer.parseInt(callee.substring(5, 7)));
                txvHeader.setText(building);
            }
            return convertView;
        }
    }
}
