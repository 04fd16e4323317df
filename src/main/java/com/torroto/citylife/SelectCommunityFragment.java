/*
 * Shows one level of the community picker. onResume reads this level's index and selection map
 * from its arguments, then asks the host SelectCommunityActivity for either the regions under an
 * id or the communities under an area code. The callback fills the shared row list and reveals it
 * through the app handler; a failed call pops the fragment. Tapping a row without a "level" makes
 * it the current community and ends the activity with RESULT_OK. A row with a level is copied and
 * handed to the activity to open the next level.
 */
package com.torroto.citylife;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.torroto.citylife.common.SimpleCallback;
import com.torroto.citylife.web.model.Community;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class SelectCommunityFragment extends WKeyFragment implements AdapterView.OnItemClickListener{

    private ListView listView;
    /**
     * The level of this fragment, used both as its tab position and as its key in the activity's
     * selecteds.
     */
    private int index;

    private Serializable id;
    private boolean community;

    /**
     * The rows are the raw maps from the response. The adapter shows each "name", and the same
     * maps are kept so that clicks can read their other keys.
     */
    private List<HashMap<String,Object>> list = new ArrayList<>();
    private ProgressBar progressBar;
    private SimpleAdapter adapter;

    public SelectCommunityFragment() {
    }

    private SelectCommunityActivity parent;

    private Callback<Map<String, Object>> callback = new SimpleCallback<Map<String, Object>>(){

        @Override
        public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
            super.onResponse(call, response);
            // body() is null for an unsuccessful HTTP response, which counts as a result other than 1.
            // A fragment no longer attached (the user went back) shows nothing.
            Map<String, Object> value = response.body();
            // Only a result of 1 counts as success, and then "list" must hold a list of maps.
            Number result = value == null ? null : (Number) value.get("result");
            if(result != null && result.intValue() == 1 && getActivity() != null){
                List<HashMap<String, Object>> regions = (List<HashMap<String, Object>>) value.get("list");
                list.clear();
                list.addAll(regions);
                IWKeyApp app = (IWKeyApp) getActivity().getApplication();
                // The view updates are posted to the app handler as a message carrying this
                // Runnable, so they run on that handler's thread.
                Message.obtain(app.getHandler(), new Runnable(){
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                }).sendToTarget();
            }
        }

        @Override
        public void onFailure(Call<Map<String, Object>> call, Throwable t) {

            // The FragmentManager is null once the fragment is detached, so a failure after
            // leaving does nothing; otherwise the fragment is popped at once.
            FragmentManager manager = getFragmentManager();

            if(manager != null){
                manager.popBackStackImmediate();
            }
        }
    };



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_community, container, false);
        // The host must be a SelectCommunityActivity, or this cast fails.
        parent = (SelectCommunityActivity) getActivity();
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The arguments must hold a "data" map. Its "id" and optional "community" flag (false when
        // absent) choose the request, which is sent again on every resume.
        Bundle bundle = getArguments();
        Log.d("args", bundle.toString());
        index = bundle.getInt("index", 0);
        HashMap<String, Object> map = (HashMap<String, Object>) bundle.getSerializable("data");
        id = (Serializable) map.get("id");

        Object val = map.get("community");
        if(val == null){
            community = false;
        } else {
            community = (Boolean) val;
        }

        Log.d("onResume", "pid:" + id + ", community" + community);

        adapter = new SimpleAdapter(getActivity(),
                list, android.R.layout.simple_list_item_single_choice,
                new String[]{"name"},new int[]{android.R.id.text1});

        if(community){
            // A community level sends the "code" entry. Otherwise "id" must be a Number, so the
            // root map's 0 requests the top-level regions.
            parent.requestCommunitys((String) map.get("code"), callback);
        } else {
            parent.requestRegions(((Number) map.get("id")).intValue(), callback);
        }
        // A new adapter is set on each resume over the same list. The callback's
        // notifyDataSetChanged refreshes whichever adapter is current at that time.
        listView.setAdapter(adapter);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> data = list.get(position);
        // A row without "level" is a community. Its fields are copied in, with the code set equal
        // to the id, and it becomes the current community; RESULT_OK then goes back to the caller.
        if(!data.containsKey("level")){
            Community community = new Community();
            community.setId((String) data.get("id"));
            community.setCode(community.getId());
            community.setName((String) data.get("name"));
            community.setWuyeCode((String) data.get("wuyeCode"));
            community.setPrefixCode((String) data.get("prefixCode"));
            getWKeyApp().setCurrentCommunity(community);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            // Level 3 marks the next level as a community list. A row with level 3 stores
            // community=true, so the next fragment calls requestCommunitys with this row's "code".
            data.put("community", ((Number)data.get("level")).intValue() == 3);
            // The copy becomes both this tab's tag and the next fragment's data, while the row map
            // stays in the list.
            HashMap<String, Object> map = this.parent.copyMap(data);
            this.parent.setTabTitle(index, (String) map.get("name"), map);
            this.parent.nextFragment(index,map);
        }
    }
}
