/*
 * Hosts a step-by-step picker: a tab strip records the path of choices, and the container shows a
 * SelectCommunityFragment for the current level. displayRoot starts at region id 0. Each pick in a
 * fragment calls nextFragment, which stores the pick by level in selecteds, adds a "请选择" tab and
 * shows the next level. Selecting an earlier tab trims the later tabs and shows that level again.
 * Fragments fetch their rows through requestRegions or requestCommunitys on the single sign-on
 * client created in onCreate.
 */
package com.torroto.citylife;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.torroto.citylife.web.ISingleSignOn;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;

/*
选择小区
 */
@Deprecated
public class SelectCommunityActivity extends WKeyActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener {

    private TabLayout tabLayout;
    private TabLayout.Tab currentTab;

    private Map<Integer,Map<String, Object>> selecteds = new HashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_community);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The client must exist before displayRoot, since the root fragment requests regions
        // through it when it resumes.
        ssoService = ((IWKeyApp)getApplication()).getWebRequest(ISingleSignOn.class, "http://sso.example/SuperKeySSOServiceManage/");
        displayRoot();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back with an empty fragment back stack closes the activity; in every other case the
        // default key handling runs.
        if (KeyEvent.KEYCODE_BACK == keyCode
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 显示顶级区域列表
     */
    private void displayRoot() {
        // The root level is a map with id 0 at index 0. It is shown without a back-stack entry, so
        // it stays the bottom screen.
        Bundle bundle = new Bundle();
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", 0);
        bundle.putSerializable("data", map);
        bundle.putInt("index",0);
        displayFragment(0, bundle, false);
    }


    private ISingleSignOn ssoService;

    /*------------------以下为横排显示功能 Tab------------------*/

    public int addTab(String title){
        // currentTab is kept so nextFragment can select the tab it has just added.
        currentTab = tabLayout.newTab().setText(title);
        tabLayout.addTab(currentTab);
        return tabLayout.getChildCount() - 1;
    }

    public void setTabTitle(int position,String title, Map<String, Object> tag){
        // position must name an existing tab. The tag stores the selection map behind that tab.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        tab.setTag(tag);
        tab.setText(title);
    }

    /**
     * 请求区域列表
     * @param id
     * @param callback
     */
    public void requestRegions(int id, Callback<Map<String, Object>> callback) {
        Call<Map<String, Object>> call = this.ssoService.getRegions(id);
        // enqueue returns at once; the callback runs later, when a response or a failure arrives.
        call.enqueue(callback);
    }

    /**
     * 获取小区列表
     * @param areaCode
     * @param callback
     */
    public void requestCommunitys(String areaCode, Callback<Map<String, Object>> callback) {
        Call<Map<String, Object>> call = this.ssoService.getCommunitys(areaCode);
        call.enqueue(callback);
    }

    /**
     * 记录当前选择并显示下一级列表
     * @param index
     * @param selected
     */
    public void nextFragment(int index, HashMap<String, Object> selected) {
        Log.d("nextFragment", "" + index);
        // The pick is stored under its own level before index is incremented. A pick at index 0 is
        // stored under key 0 and leads to "fragment1" at level 1.
        selecteds.put(index,selected);
        // Drops the previous level's back-stack entry before a new one is added, so repeated picks
        // replace that entry rather than stack up.
        getSupportFragmentManager().popBackStack();
        index ++;
        // The listener is detached while the new tab is added and selected, so that selection does
        // not re-enter onTabSelected.
        tabLayout.removeOnTabSelectedListener(this);
        addTab("请选择");
        currentTab.select();
        tabLayout.addOnTabSelectedListener(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", selected);
        bundle.putInt("index", index);
        displayFragment(index, bundle, true);
    }

    @Override
    public void onClick(View v) {
        // The view's tag must be an Integer level. For level 0, pid stays 0; for a higher level it
        // is the id of the pick stored one level above, so level 2 reads selecteds.get(1). Only a
        // pid above 0 puts the fragment on the back stack.
        int index = (Integer) v.getTag();
        Log.d("onClick", "" + index);
        int i = index - 1;
        Number pid = 0;
        if(i >= 0){
            Map<String, Object> map = selecteds.get(i);
            pid = (Number) map.get("id");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putSerializable("pid",pid);
        displayFragment(index, bundle, pid.intValue() > 0);
    }

    public void removeTabFromIndex(int position) {
        // Removes tabs from the last one down to position, inclusive. With 4 tabs and position 2,
        // it removes tab 3 and then tab 2, leaving tabs 0 and 1; going downward keeps the lower
        // indices valid.
        int count = tabLayout.getTabCount() - 1;
        for (int i = count; i >= position; i--){
           tabLayout.removeTabAt(i);
        }
    }

    public void displayFragment(int index, Bundle bundle, boolean isPop) {
        SelectCommunityFragment fragment = new SelectCommunityFragment();
        fragment.setArguments(bundle);
        // The tag "fragment" plus index names only the back-stack entry; the replace itself is
        // untagged.
        changeFragment("fragment" + index, fragment, isPop);
    }

    private void changeFragment(String tag,Fragment fragment, boolean isPop) {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        tran.replace(R.id.container, fragment);
        if(isPop){
            tran.addToBackStack(tag);
        }
        // Lets the switch go through even after state has been saved, such as from a network
        // callback; such a transaction can be lost when state is restored.
        tran.commitAllowingStateLoss();
    }



    /*------------------------------ Tab事件处理 -----------------------------*/

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

        // The listener is detached first, so the tab removal below triggers no nested callbacks.
        // The first tab shows the root level again. Selecting tab 2 of 4 removes tabs 2 and 3,
        // then nextFragment(1, selecteds.get(1)) adds a fresh tab 2 and shows level 2.
        tabLayout.removeOnTabSelectedListener(this);
        int position = tabLayout.getSelectedTabPosition();
        Log.e("onTabSelected", tabLayout.getSelectedTabPosition() + "::" + tabLayout.getTabCount() + ":::" + position);
        if(position > 0){
            removeTabFromIndex(tabLayout.getSelectedTabPosition());
            tabLayout.addOnTabSelectedListener(this);
            int index = position - 1;
            if(index >= 0){
                HashMap<String, Object> data = (HashMap<String, Object>) selecteds.get(index);
                nextFragment(index, data);
            } else {
                displayRoot();
            }
        } else {
            displayRoot();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Log.e("onTabUnselected", tab.toString());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Log.e("onTabReselected", tab.toString());
    }

    public HashMap<String, Object> copyMap(Map<String, Object> map){
        // Shallow copy: keys and values are shared and only the map is new. The copy can serve as
        // a tab tag and as the next fragment's data while the list row keeps its own map.
        HashMap<String, Object> data = new HashMap<>(map.size());
        for(Map.Entry<String, Object> entry : map.entrySet()){
            data.put(entry.getKey(), entry.getValue());
        }
        return data;
    }

}
