/*
 * Shows payment history grouped by month: each row carries a year and month header and a nested
 * PaymentHistoryItemListView holding that month's payments. On each bind the row background
 * alternates and the headers are set. The nested list is then given the month's item list and
 * passed to Utils.setListViewHeightBasedOnChildren. Data arrives through notifyDataSetChanged,
 * which swaps in the caller's list.
 */
package com.torroto.citylife.fees.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.fees.Utils;
import com.torroto.citylife.fees.bean.PropertyFeeHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 历史记录
 *
 */
public class PaymentHistoryListView extends ListView{

	private Context mContext;
	private PropertyFeeHistoryListAdapter mAdapter;

 

	private List<PropertyFeeHistory> list = new ArrayList<PropertyFeeHistory>();


	public PaymentHistoryListView(Context context) {
		super(context);
		initView();
		this.mContext = context;
	}

	public PaymentHistoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		this.mContext = context;
	}

	public PaymentHistoryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		this.mContext = context;
	}

	private void initView() {

		mAdapter = new PropertyFeeHistoryListAdapter();
		this.setAdapter(mAdapter);
	}

	/**
	 * Keeps the caller's list by reference; a null list would fail in getCount.
	 */
	public void notifyDataSetChanged(List<PropertyFeeHistory> list) {
		this.list = list;
		mAdapter.notifyDataSetChanged();
	}

	class PropertyFeeHistoryListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public PropertyFeeHistory getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids equal positions and shift whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fees_adapter_paymenthistory_list, parent, false);
			}
			LinearLayout llPropertyFee = (LinearLayout) convertView.findViewById(R.id.llPropertyFee);
			TextView txvYearName = (TextView) convertView.findViewById(R.id.txvYearName);
			TextView txvMonthName = (TextView) convertView.findViewById(R.id.txvMonthName);
			PaymentHistoryItemListView propertyFeeHistoryItemListView = (PaymentHistoryItemListView) convertView.findViewById(R.id.paymentHistoryItemListView);
		
			PropertyFeeHistory propertyFeeHistory = getItem(position);
			convertView.setTag(propertyFeeHistory);

			
			// Both branches set a background because rows are recycled. For example, row 0 is
			// white, row 1 gray and row 2 white again.
			if (position % 2 != 0) {//重复展现背景颜色
				llPropertyFee.setBackgroundResource(R.drawable.fees_button_gray);
			} else {
				llPropertyFee.setBackgroundResource(R.drawable.fees_button_white);
			}

			txvYearName.setText(propertyFeeHistory.getYearName());
			txvMonthName.setText(propertyFeeHistory.getMonthName());
			
			// The nested list gets its rows before the Utils call, so the helper works on this
			// month's items rather than on those left from a recycled row.
			// getPropertyFeeHistoryItemList must not return null.
			propertyFeeHistoryItemListView.notifyDataSetChanged(propertyFeeHistory.getPropertyFeeHistoryItemList());
			Utils.getInstance().setListViewHeightBasedOnChildren(propertyFeeHistoryItemListView);
		
			return convertView;
		}
	}
	
}
