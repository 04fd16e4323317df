/*
 * Lists the bound communities from the application plus one extra last row, and makes the tapped
 * community current. reload() refills two parallel lists and appends that row, so names always
 * holds one entry more than communities. onItemClick relies on this: positions below
 * communities.size() select a community, and the last row opens SelectCommunityActivity. A change
 * of the "binded_communities_version" preference triggers reload(). A direct choice, or a
 * RESULT_OK from the chooser, ends this screen with RESULT_OK.
 */
package com.torroto.citylife;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torroto.citylife.web.model.Community;

import java.util.ArrayList;
import java.util.List;

/**
 * Choosing the current community: the bound communities, and a last row that opens the choice among
 * all regions and communities (SelectCommunityActivity). The tapped one becomes current.
 */
public class CommunitiesActivity extends WKeyActivity implements AdapterView.OnItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Parallel to names: row i of the list shows communities.get(i).
     */
    private final List<Community> communities = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communities);
        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Must follow the adapter setup above, since reload() ends by notifying the adapter.
        reload();
        // The bound communities may still be on their way from the server.
        getWKeyApp().getDefaultPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        getWKeyApp().getDefaultPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void reload() {
        communities.clear();
        names.clear();
        communities.addAll(getWKeyApp().getBindedCommunities());
        for (Community community : communities) {
            // Region and community names are joined with no separator, and a null region is left
            // out: region "East" and name "Park" give "EastPark".
            names.add((community.getRegionName() == null ? "" : community.getRegionName()) + community.getName());
        }
        names.add(getString(R.string.community_other));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("binded_communities_version".equals(key)) {
            reload();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With two bound communities, rows 0 and 1 pick a community and row 2 opens the chooser.
        if (position < communities.size()) {
            getWKeyApp().setCurrentCommunity(communities.get(position));
            setResult(RESULT_OK);
            finish();
        } else {
            startActivityForResult(new Intent(this, SelectCommunityActivity.class), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves this list open; the request code is not checked.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
