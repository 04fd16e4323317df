/*
 * Lists rows of elevators, where each ElevatorCell row shows the names of its first and last
 * elevators as two tappable labels. Callers set the rows through notifyDataSetChanged and register
 * an InnerItemOnclickListener. Taps on either label are forwarded to that listener with the row's
 * cell and position. Each row background is picked from the cell's position value, and the second
 * label and its spacer are hidden when the cell holds only one elevator.
 */
package com.torroto.citylife.unlock2.view;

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
import com.torroto.citylife.unlock2.bean.Elevator;
import com.torroto.citylife.unlock2.bean.ElevatorCell;

import java.util.ArrayList;
import java.util.List;

/**
 * 电梯列表
 */
public class ElevatorListView extends ListView {
    /**
     * Starts empty so the list shows no rows until data arrives; notifyDataSetChanged replaces it
     * by reference.
     */
    private List<ElevatorCell> list = new ArrayList<ElevatorCell>();

    private Context mContext;

    /**
     * Must be set before a name is tapped, since the label click handlers call it without a null
     * check.
     */
    private InnerItemOnclickListener mInnerItemOnclickListener;

    private ElevatorListAdapter mAdapter;

    public ElevatorListView(Context context) {
        super(context);
        initView();
        mContext = context;
    }

    public ElevatorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        mContext = context;
    }

    public ElevatorListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        mContext = context;
    }

    private void initView() {
        mAdapter = new ElevatorListAdapter();
        setAdapter(mAdapter);
    }

    public void notifyDataSetChanged(List<ElevatorCell> list) {
        // Keeps the caller's list object, so later edits by the caller appear on the next redraw;
        // a null list makes getCount throw.
        this.list = list;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns this so the call can be chained onto the view.
     */
    public ElevatorListView setOnInnerItemOnClickListener(InnerItemOnclickListener listener) {
        this.mInnerItemOnclickListener = listener ;
        return this ;
    }

    class ElevatorListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public ElevatorCell getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.unlock2_adapter_elevator_list,
                        parent, false);
            }
            LinearLayout llElevator = (LinearLayout) convertView.findViewById(R.id.llElevator);
            TextView txvElevatorNameA = (TextView) convertView.findViewById(R.id.txvElevatorNameA);
            View vwEmpty = convertView.findViewById(R.id.vwEmpty);
            TextView txvElevatorNameB = (TextView) convertView.findViewById(R.id.txvElevatorNameB);
            
            //设置背景透明度30%
            txvElevatorNameA.getBackground().mutate().setAlpha(179);
            // mutate gives each label its own copy of the background state, so the alpha does not
            // spread to other views sharing that drawable; 179 of 255 is about 70% opacity.
            txvElevatorNameB.getBackground().mutate().setAlpha(179);

            ElevatorCell elevatorCell = getItem(position);
            // The tag lets a row click handler fetch the cell straight from the row view.
            convertView.setTag(elevatorCell);

            // A position value of 1 selects the first background, and any other value, including
            // 0, selects the second.
            if (elevatorCell.getPosition() == 1) {
                llElevator.setBackgroundResource(R.drawable.unlock2_elevator_background1);
            } else {
                llElevator.setBackgroundResource(R.drawable.unlock2_elevator_background2);
            }

            List<Elevator> elevatorList = elevatorCell.getElevatorList();
            // With one elevator only label A shows it. With more, A shows the first and B the
            // last, so with three elevators the middle one is not shown. B and the spacer are made
            // visible again because a recycled row may have hidden them. An empty elevator list
            // throws at get(0).
            if (elevatorList.size() == 1) {
                txvElevatorNameB.setVisibility(View.GONE);
                vwEmpty.setVisibility(View.GONE);
                txvElevatorNameA.setText(elevatorList.get(0).getName());
            } else {
                txvElevatorNameB.setVisibility(View.VISIBLE);
                vwEmpty.setVisibility(View.VISIBLE);
                txvElevatorNameA.setText(elevatorList.get(0).getName());
                txvElevatorNameB.setText(elevatorList.get(elevatorList.size() - 1).getName());
            }

            // Listeners are replaced on every bind so the captured position matches the row now
            // shown; the cell is fetched again at tap time from the current list.
            txvElevatorNameA.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInnerItemOnclickListener.onElevatorAClick(getItem(position), position);
                }
            });

            txvElevatorNameB.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInnerItemOnclickListener.onElevatorBClick(getItem(position), position);
                }
            });

            return convertView;
        }
    }

    /**
     * Callbacks for taps on a row's first (A) or last (B) elevator label, passing the row's cell
     * and its position.
     */
    public interface InnerItemOnclickListener {
        void onElevatorAClick(ElevatorCell cell, int position);

        void onElevatorBClick(ElevatorCell cell, int position);
    }
}
