/*
 * Lists the fee lines of one month, one row per PropertyFeeItem with its name and money, and is
 * nested inside each PropertyFeeListView row. It turns away every touch, so presses and scrolls
 * over it fall through to the enclosing row and the outer list. Data comes in through
 * notifyDataSetChanged, which swaps in the caller's list and refreshes the adapter.
 */
package com.torroto.citylife.fees.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.fees.bean.PropertyFeeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 费用明细子项
 *
 */
public class PropertyFeeItemListView extends ListView{

	private Context mContext;
	private PropertyFeeItemListAdapter mAdapter;

 

	private List<PropertyFeeItem> list = new ArrayList<PropertyFeeItem>();
	

	public PropertyFeeItemListView(Context context) {
		super(context);
		initView();
		this.mContext = context;
	}

	public PropertyFeeItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		this.mContext = context;
	}

	public PropertyFeeItemListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		this.mContext = context;
	}

	private void initView() {

		mAdapter = new PropertyFeeItemListAdapter();
		this.setAdapter(mAdapter);
	}

	/**
	 * Stores the caller's list without copying it; null would fail in getCount.
	 */
	public void notifyDataSetChanged(List<PropertyFeeItem> list) {
		this.list = list;
		mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * 该控件不处理任何触摸事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false means the event never reaches this list's own handlers or children, and
		// the parent treats it as unhandled.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Also returns false when called directly, so the list never scrolls or selects a row by
		// itself.
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	class PropertyFeeItemListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public PropertyFeeItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fees_adapter_propertyfee_item_list, parent, false);
			}
			TextView txvItemName = (TextView) convertView.findViewById(R.id.txvItemName);
			TextView txvItemMoney = (TextView) convertView.findViewById(R.id.txvItemMoney);

			convertView.setTag(getItem(position));

			txvItemName.setText(getItem(position).getT_fiName());
			// Concatenation uses Double.toString, so a fiMoney of 218.0 shows as "¥218.0".
			txvItemMoney.setText("¥" + getItem(position).getFiMoney());

		
			return convertView;
		}
	}

	// 自定义接口
	public interface InnerItemOnclickListener{
		void onSearchClick(PropertyFeeItem propertyFeeItem, int position);
	
	}
	
}
