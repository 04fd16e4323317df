/*
 * A read-only variant of the user list: the same grouped rows with headers, filled from the
 * caller's list through notifyDataSetChanged, but without buttons or a listener. The name column
 * shows the user's name when the remark equals "空" and shows the remark otherwise.
 */
package com.torroto.citylife.unlock.view;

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
import com.torroto.citylife.unlock.bean.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户列表
 */
public class UserListView2 extends ListView {

    private Context mContext;
    private UserListAdapter mAdapter;
    private List<User> list = new ArrayList<>();

    public UserListView2(Context context) {
        super(context);
        initView();
        mContext = context;
    }

    public UserListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        mContext = context;
    }

    public UserListView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initView runs before mContext is set; mContext is only read later, when rows are
        // inflated.
        initView();
        mContext = context;
    }

    private void initView() {
        mAdapter = new UserListAdapter();
        setAdapter(mAdapter);
    }

    public void notifyDataSetChanged(List<User> list) {
        // The caller's list is kept by reference rather than copied, so later changes to it show
        // on the next redraw.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock_adapter_user_list2, parent, false);
            LinearLayout llHeader = (LinearLayout) convertView.findViewById(R.id.llHeader);
            TextView txvHeader = (TextView) convertView.findViewById(R.id.txvHeader);
            TextView txvName = (TextView) convertView.findViewById(R.id.txvName);
            TextView txvPhone = (TextView) convertView.findViewById(R.id.txvPhone);
            convertView.setTag(getItem(position));
            // A header appears on row 0 and on any row whose header id differs from the row above,
            // e.g. ids 3, 3, 4 give headers on rows 0 and 2.
            if (position != 0 && getItem(position - 1).getHeaderId() == getItem(position).getHeaderId()) {
                llHeader.setVisibility(View.GONE);
            } else {
                llHeader.setVisibility(View.VISIBLE);
                txvHeader.setText(getItem(position).getHeaderName());
            }
            // A null remark throws here because equals is called on it; any other remark, even an
            // empty string, is shown instead of the name.
            txvName.setText(getItem(position).getRemark().equals("空")?getItem(position).getName():getItem(position).getRemark());
            txvPhone.setText(getItem(position).getPhone());
            return convertView;
        }
    }
}
