/*
 * Shows a list of Family entries in a ListView that owns its own adapter, and forwards taps on
 * each row's unbind and delete controls to a registered callback. Callers push a new list through
 * notifyDataSetChanged, which swaps the backing list and makes the adapter rebind its rows. Each
 * bound row reads its Family by position and picks an icon from the type and a status label from
 * the registration and binding fields. A listener set with setOnInnerItemOnClickListener must be
 * in place before any row control is tapped.
 */
package com.torroto.citylife.my.view;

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
import com.torroto.citylife.my.bean.Family;

import java.util.ArrayList;
import java.util.List;

public class FamilyListView extends ListView {
    /**
     * Backing data read by the adapter. It starts empty, so the adapter reports zero rows until a
     * list is supplied, and it is replaced by reference rather than copied.
     */
    private List<Family> list = new ArrayList<Family>();

    private Context mContext;

    private FamilyListAdapter mAdapter;

    private InnerItemOnclickListener mInnerItemOnclickListener;

    public FamilyListView(Context context) {
        super(context);
        // The adapter is created during construction, so the view is usable as soon as it is
        // inflated. mContext is assigned afterwards, which is enough because it is only read when
        // rows are inflated in getView.
        initView();
        mContext = context;
    }

    public FamilyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        mContext = context;

    }

    public FamilyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        mContext = context;
    }

    private void initView() {
        mAdapter = new FamilyListAdapter();
        setAdapter(mAdapter);
    }

    /**
     * Replaces the backing list and asks the adapter to redraw. The list must not be null, because
     * getCount calls size on it during the next layout pass.
     */
    public void notifyDataSetChanged(List<Family> list) {
        this.list = list;
        mAdapter.notifyDataSetChanged();
    }
    class FamilyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size() ;
        }

        @Override
        public Family getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row IDs are simply positions, so they change when rows are inserted or removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            // Rows are recycled: a layout is inflated only when no old row is offered. Every child
            // view is looked up and rewritten on each bind, so no state from the row's previous
            // occupant remains.
            if (convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.my_adapter_family_list, parent, false);
            }
            LinearLayout llFamily = (LinearLayout) convertView.findViewById(R.id.llFamily);
            ImageView ivType = (ImageView) convertView.findViewById(R.id.my_family_iv_type_icon);
            final TextView txvName = (TextView) convertView.findViewById(R.id.txvFamilyName);
            final TextView txvPhone = (TextView) convertView.findViewById(R.id.txvFamilyPhone);
            final TextView txvFamilyState = (TextView) convertView.findViewById(R.id.txvFamilyState);
            final TextView txvUnbundling = (TextView) convertView.findViewById(R.id.txvUnbundling);
            TextView btnFamilyMinus = (TextView) convertView.findViewById(R.id.btnFamilyMinus);
            final Family family = getItem(position);
            convertView.setTag(family);
            // Type 2 gets the second icon; any other type value, including 0, falls back to the
            // first.
            if(family.getType()==2){
                ivType.setImageResource(R.drawable.my_family_type2);
            }else{
                ivType.setImageResource(R.drawable.my_family_type1);
            }
            txvName.setText(family.getName());
            txvPhone.setText(family.getPhone());
            String stateStr="";
            // An unregistered member (regState 0) shows as unregistered whatever its binding
            // state. Otherwise state 1 means bound and any other value means unbound. For example,
            // regState 1 with state 1 gives the bound label, while regState 0 with state 1 gives
            // unregistered.
            if(family.getRegState()==0){
                stateStr = "未注册";
            }else{
                if(family.getState()==1){
                    stateStr = "已绑定";
                }else{
                    stateStr = "未绑定";
                }
            }
            txvFamilyState.setText(stateStr);
            // Only bound rows get the highlight color and a visible unbind control; GONE also
            // removes that control's space from the row.
            if(stateStr == "已绑定"){
                txvFamilyState.setTextColor(getResources().getColor(R.color.my_family_state_color));
                txvUnbundling.setVisibility(View.VISIBLE);
            }else{
                txvFamilyState.setTextColor(getResources().getColor(R.color.my_family_state_color2));
                txvUnbundling.setVisibility(View.GONE);
            }

            // Click handlers are reattached on every bind so a recycled row reports its current
            // position. getItem runs at click time, so it reads whatever list is installed then.
            txvUnbundling.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInnerItemOnclickListener.onUnbundlingClick(getItem(position),position);
                }
            });

            btnFamilyMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInnerItemOnclickListener.onDeleteClick(getItem(position),position);
                }
            });

            return convertView;

        }
    }

    public  interface InnerItemOnclickListener{
        void onUnbundlingClick(Family family,int position);
        void onDeleteClick(Family family,int position);
    }

    /**
     * Returns this so registration can be chained after construction.
     */
    public FamilyListView setOnInnerItemOnClickListener(InnerItemOnclickListener listener){
        this.mInnerItemOnclickListener = listener;
        return this;
    }
}
