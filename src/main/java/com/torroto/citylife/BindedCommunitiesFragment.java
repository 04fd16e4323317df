/*
 * Shows the communities bound to the app as a list, with one extra last row that opens a picker
 * for other communities. onCreateView wires up the back button and the list, attaches an adapter
 * over the communities field and fills that list from the app. Tapping a bound community makes it
 * the current one and pops this fragment. If no community is bound, the user is sent straight to
 * the selection activity instead.
 */
package com.torroto.citylife;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torroto.citylife.web.model.Community;
import com.torroto.citylife.widget.SimpleObjectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 已关联小区
 */
@Deprecated
public class BindedCommunitiesFragment extends WKeyFragment implements AdapterView.OnItemClickListener{

    private View back;
    private View rootView;
    private ListView listView;
    private SimpleObjectAdapter adapter;

    /**
     * Binds each row's built-in text view. A null item stands for the last "choose other" row,
     * which gets an add icon, padding and green text, while a real item shows its region name
     * followed by its community name.
     */
    private final SimpleObjectAdapter.ViewBinder<Community> viewBinder = new SimpleObjectAdapter.ViewBinder<Community>(){

        @Override
        public boolean bindToView(SimpleObjectAdapter adapter,
                                  View view, Community data) {
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            if(data != null){
                textView.setText(data.getRegionName() + data.getName());
            } else {
                Drawable d = getActivity().getResources().getDrawable(R.drawable.binded_community_add);
                // setCompoundDrawables only draws a drawable that has bounds, so the bounds are
                // set to the drawable's minimum size first.
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                textView.setCompoundDrawables(d, null, null, null);
                textView.setCompoundDrawablePadding(10);
                textView.setText("选择其他");
                textView.setTextColor(Color.GREEN);
            }
            // Both kinds of row get the same text size.
            textView.setTextSize(13);
            return true;
        }
    };

    /**
     * Rebuilt in place by reloadBindCommunities rather than replaced; this same instance is handed
     * to the adapter in onCreateView.
     */
    private final List<Community> communities = new ArrayList<>();

    public BindedCommunitiesFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bind_communities, container, false);
        back = rootView.findViewById(io.rong.callkit.R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        adapter = new SimpleObjectAdapter<>(getActivity(), communities,
                android.R.layout.simple_list_item_1);

        adapter.setViewBinder(viewBinder);

        listView.setAdapter(adapter);

        // Runs after the adapter is set, because reloadBindCommunities calls notifyDataSetChanged
        // on it.
        reloadBindCommunities();

        return rootView;
    }


    private void backToHome() {
        // The immediate pop removes this fragment at once and returns to the entry below it on the
        // back stack.
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    private void reloadBindCommunities() {
        // Clears the list first. An empty binding list starts selection and leaves the list empty.
        // Otherwise the bound communities are copied and a null is added at the end, so two bound
        // communities give three rows.
        communities.clear();
        List<Community> list = getWKeyApp().getBindedCommunities();
        Log.d("reloadBindCommunities", list.toString());
        if(list.isEmpty()){
            //如果没有已绑定的小区，直接打开小区关联界面
            getActivity().startActivityForResult(new Intent(getActivity(), SelectCommunityActivity.class), 0);
        } else {
            communities.addAll(list);
            // This null is the "choose other" row that both viewBinder and onItemClick look for.
            communities.add(null);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The null at the last position opens CommunitiesActivity; any other row becomes the
        // current community and closes this screen.
        Community community = communities.get(position);
        if(community != null){
            getWKeyApp().setCurrentCommunity(community);
            backToHome();
        } else {
            getActivity().startActivityForResult(new Intent(getActivity(), CommunitiesActivity.class), 0);
        }
    }
}
