/*
 * Shows a list of House objects, one row per house with its name and a search button. Callers push
 * data through notifyDataSetChanged, which swaps the backing list and refreshes the inner adapter.
 * A press on the button is forwarded, with the house and its row position, to the listener set
 * through setOnInnerItemOnClickListener.
 */
package com.torroto.citylife.fees.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.fees.bean.House;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 房产列表
 *
 */
public class HouseListView extends ListView{

	private Context mContext;
	private HouseListAdapter mAdapter;

	private List<House> list = new ArrayList<House>();
	
	private InnerItemOnclickListener mInnerItemOnclickListener;

	public HouseListView(Context context) {
		super(context);
		initView();
		// The adapter is built before mContext is set, which works because mContext is first read
		// in getView, and that runs only after construction.
		this.mContext = context;
	}

	public HouseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		this.mContext = context;
	}

	public HouseListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		this.mContext = context;
	}

	private void initView() {

		mAdapter = new HouseListAdapter();
		this.setAdapter(mAdapter);
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so it must not be null, since getCount
	 * calls size; later edits by the caller appear on the next refresh.
	 */
	public void notifyDataSetChanged(List<House> list) {
		this.list = list;
		mAdapter.notifyDataSetChanged();
	}

	class HouseListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public House getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fees_adapter_house_list, parent, false);
			}
			TextView txvHouseName = (TextView) convertView.findViewById(R.id.txvHouseName);
			TextView btnSearch = (TextView) convertView.findViewById(R.id.btnSearch);

			convertView.setTag(getItem(position));

			txvHouseName.setText(getItem(position).getFcName());

			// A fresh listener is attached on every bind, so a recycled row reports its current
			// position; the listener must be set before any press arrives.
			btnSearch.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mInnerItemOnclickListener.onSearchClick(getItem(position), position);
				}
			});


			return convertView;
		}
	}

	// 自定义接口
	public interface InnerItemOnclickListener{
		void onSearchClick(House house, int position);
	
	}
	
	public HouseListView setOnInnerItemOnClickListener(InnerItemOnclickListener mInnerItemOnclickListener){
		this.mInnerItemOnclickListener = mInnerItemOnclickListener;
		return this;		
	}
}
