/*
 * Lists fees by month, with a selectable checkbox for each month. Each bind alternates the row
 * background, sets the year and month headers and fills the nested PropertyFeeItemListView with
 * that month's items before passing it to Utils.setListViewHeightBasedOnChildren. It then writes
 * the month total and draws the checkbox from isChecked. A tap on the checkbox area only forwards
 * the PropertyFee and its position to the listener. The view never flips isChecked, so the image
 * changes only after the caller updates the bean and calls notifyDataSetChanged again.
 */
package com.torroto.citylife.fees.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.fees.Utils;
import com.torroto.citylife.fees.bean.PropertyFee;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 物业费
 *
 */
public class PropertyFeeListView extends ListView{

	private Context mContext;
	private PropertyFeeListAdapter mAdapter;

 

	private List<PropertyFee> list = new ArrayList<PropertyFee>();
	private InnerItemOnclickListener mInnerItemOnclickListener;

	public PropertyFeeListView(Context context) {
		super(context);
		initView();
		this.mContext = context;
	}

	public PropertyFeeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		this.mContext = context;
	}

	public PropertyFeeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		this.mContext = context;
	}

	private void initView() {

		mAdapter = new PropertyFeeListAdapter();
		this.setAdapter(mAdapter);
	}

	/**
	 * Keeps the caller's list by reference; passing the same list again after editing a bean is
	 * enough to redraw it, while null would fail in getCount.
	 */
	public void notifyDataSetChanged(List<PropertyFee> list) {
		this.list = list;
		mAdapter.notifyDataSetChanged();
	}

	class PropertyFeeListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public PropertyFee getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fees_adapter_propertyfee_list, parent, false);
			}
			LinearLayout llPropertyFee = (LinearLayout) convertView.findViewById(R.id.llPropertyFee);
			TextView txvYearName = (TextView) convertView.findViewById(R.id.txvYearName);
			TextView txvMonthName = (TextView) convertView.findViewById(R.id.txvMonthName);
			PropertyFeeItemListView propertyFeeItemListView = (PropertyFeeItemListView) convertView.findViewById(R.id.propertyFeeListView);
			LinearLayout llFeesCheckbox = (LinearLayout) convertView.findViewById(R.id.llFeesCheckbox);
			ImageView ivFeesCheckbox = (ImageView) convertView.findViewById(R.id.ivFeesCheckbox);
			TextView txvMonthSumInfo = (TextView) convertView.findViewById(R.id.txvMonthSumInfo);
			TextView txvMonthSumMoney = (TextView) convertView.findViewById(R.id.txvMonthSumMoney);
		
			PropertyFee propertyFee = getItem(position);
			convertView.setTag(propertyFee);

			
			// Both branches set a background because rows are recycled: row 0 is white, row 1
			// gray, row 2 white.
			if (position % 2 != 0) {//重复展现背景颜色
				llPropertyFee.setBackgroundResource(R.drawable.fees_button_gray);
			} else {
				llPropertyFee.setBackgroundResource(R.drawable.fees_button_white);
			}

			txvYearName.setText(propertyFee.getYearName());
			txvMonthName.setText(propertyFee.getMonthName());
			
			// Items are set before the Utils call, so the helper works on this month's rows rather
			// than a recycled row's old ones; the item list must not be null.
			propertyFeeItemListView.notifyDataSetChanged(propertyFee.getPropertyFeeItemList());
			Utils.getInstance().setListViewHeightBasedOnChildren(propertyFeeItemListView);
		
			// Removes every "份" from the month name, so a name such as "3月份" gives the label
			// "3月合计：¥". The total itself comes verbatim from moneySum.
			txvMonthSumInfo.setText(propertyFee.getMonthName().replace("份", "") + "合计：¥");
			txvMonthSumMoney.setText(propertyFee.getMoneySum());

			// Both images are set explicitly, so a recycled row never keeps the previous month's
			// check state.
			if (propertyFee.isChecked()) {
				ivFeesCheckbox.setImageResource(R.drawable.fees_checkbox_checked);
			} else {
				ivFeesCheckbox.setImageResource(R.drawable.fees_checkbox_default);
	
			}
			
			

			// A new listener on each bind captures this row's position, and getItem is looked up
			// at click time. setOnInnerItemOnClickListener must have been called before any tap.
			llFeesCheckbox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mInnerItemOnclickListener.onFeesCheckBoxClick(getItem(position), position);
				}
			});
			return convertView;
		}
	}

	// 自定义接口
	public interface InnerItemOnclickListener{
		void onFeesCheckBoxClick(PropertyFee propertyFee, int position);
	
	}
	
	public PropertyFeeListView setOnInnerItemOnClickListener(InnerItemOnclickListener mInnerItemOnclickListener){
		this.mInnerItemOnclickListener = mInnerItemOnclickListener;
		return this;		
	}
}
