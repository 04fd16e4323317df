/*
 * Shows the payments of one history month, one row per PropertyFeeHistoryItem with pay type,
 * amount and success time. PaymentHistoryListView nests one instance in each of its rows and feeds
 * it through notifyDataSetChanged, which swaps in the caller's list and refreshes the adapter. The
 * adapter attaches no click handlers.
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
import com.torroto.citylife.fees.bean.PropertyFeeHistoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 历史记录子项列表 
 *
 */
public class PaymentHistoryItemListView extends ListView{

	private Context mContext;
	private PropertyFeeHistoryItemListAdapter mAdapter;

 

	private List<PropertyFeeHistoryItem> list = new ArrayList<PropertyFeeHistoryItem>();


	public PaymentHistoryItemListView(Context context) {
		super(context);
		initView();
		this.mContext = context;
	}

	public PaymentHistoryItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		// mContext is assigned after the adapter is built, which works because only getView reads
		// it, and that runs after construction.
		this.mContext = context;
	}

	public PaymentHistoryItemListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		this.mContext = context;
	}

	private void initView() {

		mAdapter = new PropertyFeeHistoryItemListAdapter();
		this.setAdapter(mAdapter);
	}

	/**
	 * Stores the given list rather than a copy; it must be non-null, since getCount reads its
	 * size.
	 */
	public void notifyDataSetChanged(List<PropertyFeeHistoryItem> list) {
		this.list = list;
		mAdapter.notifyDataSetChanged();
	}

	class PropertyFeeHistoryItemListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public PropertyFeeHistoryItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fees_adapter_paymenthistory_item_list, parent, false);
			}
			TextView txvPayTypeName = (TextView) convertView.findViewById(R.id.txvPayTypeName);
			TextView txvMoney = (TextView) convertView.findViewById(R.id.txvMoney);
			TextView txvPaySuccessTime = (TextView) convertView.findViewById(R.id.txvPaySuccessTime);

			// The bean is stored as the row's tag, so code holding the view can get back its item.
			convertView.setTag(getItem(position));

			txvPayTypeName.setText(getItem(position).getP_payTypeName());
			// Money goes through Double.toString, so 56.5 shows as "¥56.5", with no padding to two
			// decimals.
			txvMoney.setText("¥" + getItem(position).getP_money());
			txvPaySuccessTime.setText(getItem(position).getP_paySuccessTime());

		
			return convertView;
		}
	}

	// 自定义接口
	public interface InnerItemOnclickListener{
		void onSearchClick(PropertyFeeHistoryItem propertyFeeHistoryItem, int position);
	
	}
	
}
