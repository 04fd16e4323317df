/*
 * Lists fee details, one row per PropertyFeeDetail, showing its name, a description and a single
 * amount that adds the base and late amounts. The caller supplies rows through
 * notifyDataSetChanged, which replaces the backing list and refreshes the inner adapter. There is
 * no click handling.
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
import com.torroto.citylife.fees.bean.PropertyFeeDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 费用明细
 *
 */
public class PropertyFeeDetailListView extends ListView{

	private Context mContext;
	private PropertyFeeDetailListAdapter mAdapter;

	private List<PropertyFeeDetail> list = new ArrayList<PropertyFeeDetail>();
	
	public PropertyFeeDetailListView(Context context) {
		super(context);
		initView();
		this.mContext = context;
	}

	public PropertyFeeDetailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		this.mContext = context;
	}

	public PropertyFeeDetailListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
		// mContext is assigned after the adapter is built, which works because only getView reads
		// it, and that runs after construction.
		this.mContext = context;
	}
	
	
	private void initView() {

		mAdapter = new PropertyFeeDetailListAdapter();
		this.setAdapter(mAdapter);
	}
	
	/**
	 * Holds the given list itself; it must not be null, because getCount reads its size.
	 */
	public void notifyDataSetChanged(List<PropertyFeeDetail> list) {
		this.list = list;
		mAdapter.notifyDataSetChanged();
	}

	class PropertyFeeDetailListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public PropertyFeeDetail getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fees_adapter_propertyfee_detail_list, parent, false);
			}
			TextView txvName = (TextView) convertView.findViewById(R.id.txvName);
			TextView txvAmount = (TextView) convertView.findViewById(R.id.txvAmount);
			TextView txvFeeDesc = (TextView) convertView.findViewById(R.id.txvFeeDesc);
			
			PropertyFeeDetail propertyFeeDetail = getItem(position);
			// Tagging the row with its bean lets code holding the view recover the detail.
			convertView.setTag(propertyFeeDetail);
			
		
			txvName.setText(propertyFeeDetail.getName());
			// Both amounts arrive as strings. Double.parseDouble throws NumberFormatException on
			// text that is not a number and NullPointerException on null, so each detail must
			// carry numeric text in both fields.
			double amount = Double.parseDouble(propertyFeeDetail.getAmount());
			double weiyueAmount = Double.parseDouble(propertyFeeDetail.getWeiyueAmount());
			
			// Shows the base amount plus the late amount as one figure, to the cent. For example,
			// "200.00" and "15" give "¥215.0".
			txvAmount.setText("¥" + String.valueOf((double) Math.round((amount + weiyueAmount) * 100) / 100));
			txvFeeDesc.setText(propertyFeeDetail.getFeeDesc());
			return convertView;
		}
	}
	
	
}
