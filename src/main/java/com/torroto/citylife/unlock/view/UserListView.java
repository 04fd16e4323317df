/*
 * A list of User rows. Each row may open with a group header and carries add and remove buttons
 * that report to a listener. notifyDataSetChanged swaps in the caller's list, and the inner
 * adapter reads it for every row. A header is shown on the first row and wherever a user's header
 * id differs from the previous row's, so users of one group must sit next to each other in the
 * list.
 */
package com.torroto.citylife.unlock.view;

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
import com.torroto.citylife.unlock.bean.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户列表
 */
public class UserListView extends ListView {

    private Context mContext;
    private UserListAdapter mAdapter;
    private InnerItemOnclickListener mInnerItemOnclickListener;
    private List<User> list = new ArrayList<>();

    public UserListView(Context context) {
        super(context);
        // initView runs before mContext is set; the adapter only reads mContext when rows are
        // built, which happens after construction.
        initView();
        mContext = context;
    }

    public UserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        mContext = context;
    }

    public UserListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        mContext = context;
    }

    private void initView() {
        mAdapter = new UserListAdapter();
        setAdapter(mAdapter);
    }

    public void notifyDataSetChanged(List<User> list) {
        // Keeps the caller's list by reference, so later changes to that list show on the next
        // redraw; a null list makes getCount throw.
        this.list = list;
        mAdapter.notifyDataSetChanged();
    }

    class UserListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public User getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock_adapter_user_list, parent, false);
            LinearLayout llHeader = (LinearLayout) convertView.findViewById(R.id.llHeader);
            LinearLayout llUser = (LinearLayout) convertView.findViewById(R.id.llUser);
            TextView txvHeader = (TextView) convertView.findViewById(R.id.txvHeader);
            TextView txvName = (TextView) convertView.findViewById(R.id.txvName);
            TextView txvPhone = (TextView) convertView.findViewById(R.id.txvPhone);
            convertView.setTag(getItem(position));
            // Example: header ids 5, 5, 7 show headers on rows 0 and 2 only, with row 1 joining
            // row 0's group.
            if (position != 0 && getItem(position - 1).getHeaderId() == getItem(position).getHeaderId()) {
                llHeader.setVisibility(View.GONE);
            } else {
                llHeader.setVisibility(View.VISIBLE);
                txvHeader.setText(getItem(position).getHeaderName());
            }
            txvName.setText(getItem(position).getRemark());
            txvPhone.setText(getItem(position).getPhone());



            // Only users whose name, phone and remark are all empty strings hide the user part and
            // leave just the header; null fields do not count as empty here.
            if ("".equals(getItem(position).getName()) && "".equals(getItem(position).getPhone()) && "".equals(getItem(position).getRemark())) {
                llUser.setVisibility(View.GONE);
            } else {
                llUser.setVisibility(View.VISIBLE);
            }

            ImageView btnAuthAdd = (ImageView) convertView.findViewById(R.id.btnAuthAdd);
            ImageView btnAuthMinus = (ImageView) convertView.findViewById(R.id.btnAuthMinus);
            // Listeners are set again on each bind, so a recycled row reports the position it now
            // shows; a click before setOnInnerItemOnClickListener throws NullPointerException.
            btnAuthAdd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInnerItemOnclickListener.onAddClick(getItem(position), position);
                }
            });
            btnAuthMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInnerItemOnclickListener.onDeleteClick(getItem(position), position);
                }
            });
            return convertView;
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public UserListView setOnInnerItemOnClickListener(InnerItemOnclickListener mInnerItemOnclickListener) {
        this.mInnerItemOnclickListener = mInnerItemOnclickListener;
        return this;
    }

    public interface InnerItemOnclickListener {
        void onAddClick(User user, int position);

        void onDeleteClick(User user, int position);
    }
}
