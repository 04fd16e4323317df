/*
 * Shows a unit's access devices in a three-column grid with headers that scroll along with the
 * content. Its list mixes DeviceRemote entries with SIP entries, and any entry that is not a
 * DeviceRemote is treated as a DeviceSIP. notifyDataSetChanged copies the entries in before the
 * grid redraws. Remote devices supply their own header id and unit name. For SIP devices both the
 * header id and the header text are taken from fixed character ranges of the callee string, and
 * the header also uses the current community name read from the application object.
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
import com.torroto.citylife.IWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.unlock2.bean.DeviceRemote;
import com.torroto.citylife.unlock2.bean.DeviceSIP;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单元门禁列表
 */
public class UnitDeviceListView extends StickyGridHeadersGridView {
    /**
     * Holds DeviceRemote and DeviceSIP entries; anything that is not a DeviceRemote is cast to
     * DeviceSIP, so any other type throws ClassCastException when bound.
     */
    private List<Serializable> list = new ArrayList<Serializable>();
    private Map<Integer, View> viewMap = new HashMap<Integer, View>();

    private Context mContext;

    private UnitDeviceListAdapter mAdapter;

    public UnitDeviceListView(Context context) {
        super(context);
        initView(context);
    }

    public UnitDeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public UnitDeviceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        // The context is stored before the adapter is attached, because cells and headers inflate
        // through it.
        mContext = context;
        mAdapter = new UnitDeviceListAdapter();
        setAdapter(mAdapter);
        setNumColumns(3);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Headers stay in the scrolling content instead of pinning to the top of the grid.
        setAreHeadersSticky(false);
    }

    public void notifyDataSetChanged(List<Serializable> list) {
        this.list.clear();
        // Copying into the owned list means later edits to the caller's list do not reach the
        // grid; a null argument makes addAll throw after the clear.
        this.list.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    class UnitDeviceListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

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

        @Override
        public long getHeaderId(int position) {
            long result;
            Serializable serializable = getItem(position);
            if (serializable instanceof DeviceRemote) {
                DeviceRemote deviceRemote = (DeviceRemote) serializable;
                result = deviceRemote.getHeaderId();
            } else {
                // A SIP id comes from the first seven characters of the callee, so callee
                // "1230405..." gives 1230405. The callee must start with seven digits, or
                // substring or parseInt throws.
                DeviceSIP deviceSIP = (DeviceSIP) serializable;
                String callee = deviceSIP.getCallee();
                callee = callee.substring(0, 7);
                result = Integer.parseInt(callee);
            }
            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock2_adapter_unit_device_remote_list,
                        parent, false);
            }
            ImageView imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
            TextView txvName = (TextView) convertView.findViewById(R.id.txvName);

            Serializable serializable = getItem(position);

            if (serializable instanceof DeviceRemote) {
                // The image is set in both branches because a recycled cell may last have shown
                // the other kind of device.
                imgPic.setImageResource(R.drawable.unlock2_img_community_device);
                DeviceRemote deviceRemote = (DeviceRemote) serializable;
                imgPic.setEnabled(deviceRemote.getState() == 1);
                txvName.setText(deviceRemote.getName());
            } else {
                // SIP devices have no state to check, so their icon is always enabled.
                imgPic.setImageResource(R.drawable.unlock2_img_device_sip);
                DeviceSIP deviceSIP = (DeviceSIP) serializable;
                imgPic.setEnabled(true);
                String name = deviceSIP.getName();
                // Only the text after the last "单元" is shown. "A2单元101" splits into "A2" and "101"
                // and shows "101". A name without "单元" shows whole. A name ending in "单元" shows
                // the part before it, because split drops trailing empty strings.
                String[] array = name.split("单元");
                txvName.setText(array[array.length - 1]);
            }
            // The tag lets an item click handler fetch the device, of either kind, from the
            // clicked cell.
            convertView.setTag(serializable);
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock_adapter_device_header,
                        parent, false);
            }

            TextView txvHeader = (TextView) convertView.findViewById(R.id.txvHeader);
            Serializable serializable = getItem(position);

            if (serializable instanceof DeviceRemote) {
                DeviceRemote deviceRemote = (DeviceRemote) serializable;
                txvHeader.setText(deviceRemote.getUnitName());
            } else {
                DeviceSIP deviceSIP = (DeviceSIP) serializable;
                String callee = deviceSIP.getCallee();
                // The application context must be an IWKeyApp with a current community set, or the
                // cast or the name lookup fails.
                IWKeyApp application = IWKeyApp.class.cast(getContext().getApplicationContext());
                String communityName = application.getCurrentCommunity().getName();
                // The same callee "1230405..." gives building "04" and unit "05". parseInt drops
                // the leading zeros, so the header reads the community name followed by 4号楼5单元.
                String building = callee.substring(3, 5);
                String unit = callee.substring(5, 7);
                txvHeader.setText(String.format("%s%d号楼%d单元", communityName, Integer.parseInt(building),
                        Integer.parseInt(unit)));
            }

            return convertView;
        }
    }
}
