/*
 * Feeds a ListView or similar view from a list of DeviceRemote items, one inflated row per entry.
 * Recycled rows are reused, and each row shows the device name. The row picture is enabled only
 * when the device state is 1.
 */
package com.torroto.citylife.unlock2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.unlock2.bean.DeviceRemote;

import java.util.ArrayList;
import java.util.List;

public class CommunityDeviceAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The empty list is replaced by the constructor argument, so it only matters if null is never
	 * passed.
	 */
	private List<DeviceRemote> list = new ArrayList<DeviceRemote>();
	private InnerItemOnclickListener mInnerItemOnclickListener;

	public CommunityDeviceAdapter(Context context, List<DeviceRemote> list) {
		this.mContext = context;
		this.list = list;
	}

	/**
	 * Returns this adapter so the call can be chained straight after the constructor.
	 */
	public CommunityDeviceAdapter setOnInnerItemOnClickListener(InnerItemOnclickListener listener) {
		this.mInnerItemOnclickListener = listener;
		return this;
	}

	public int getCount() {
		return list.size();
	}

	public DeviceRemote getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable once the list changes.
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		// A row is inflated only when there is no recycled view to reuse.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.unlock2_adapter_community_device_list, parent, false);
		}
		ImageView imgPic = (ImageView) view.findViewById(R.id.imgPic);
		TextView txvName = (TextView) view.findViewById(R.id.txvName);

		final DeviceRemote deviceRemote = getItem(position);
		// The tag stores the item so that code holding only the row view can get its DeviceRemote
		// back.
		view.setTag(deviceRemote);
		// A state of exactly 1 enables the picture, and any other value such as 0 or 2 disables
		// it.
		if (deviceRemote.getState() == 1) {
			imgPic.setEnabled(true);
		} else {
			imgPic.setEnabled(false);
		}
		txvName.setText(deviceRemote.getName());

		return view;
	}

	/**
	 * The caller's list reference replaces the current one before the refresh, so later changes to
	 * that list show up on the next redraw.
	 */
	public void notifyDataSetChanged(List<DeviceRemote> devList) {
		this.list = devList;
		notifyDataSetChanged();
	}

	/**
	 * Callback carrying the tapped picture, its device and the row position.
	 */
	public interface InnerItemOnclickListener {
		public void onSwitchClick(ImageView v, DeviceRemote deviceRemote, int position);

	}
}
