/*
 * Keeps app state in SharedPreferences. The default preferences hold the current community code,
 * the sets of bound community codes and bound house keys with version timestamps, and a first-load
 * flag. Each account, community and house is written to its own named preferences file through
 * ISharedPreference. The account and the current community are cached in fields after the first
 * read, while the list getters rebuild their objects from storage on every call. One shared
 * instance is created lazily from the first context passed in.
 */
package com.torroto.citylife;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torroto.citylife.web.model.Account;
import com.torroto.citylife.web.model.BindedHouse;
import com.torroto.citylife.web.model.Community;
import com.torroto.citylife.web.model.ISharedPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 应用程序环境管理类
 *
 */
public class OxmManager {

    private static OxmManager instance;

    private Community currentCommunity;
    private Account account;

    private Context context;

    private SharedPreferences mPrefs;

    /**
     * The first call must pass at least one context, because contexts[0] is read only then. Later
     * calls ignore their arguments and return the same instance.
     */
    public static OxmManager getInstance(Context ... contexts){
        if(instance == null){
            instance = new OxmManager(contexts[0]);
        }
        return instance;
    }

    private OxmManager(Context ctx) {
        context = ctx;
        // The default preferences hold only the index keys; each object's data lives in the
        // separate file opened by getPrefernece.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Account getAccount() {
        // Loaded once from the "account" file; after that only setAccount replaces it.
        if(account == null){
            account = new Account();
            fromSharedPreference(account, "account");
        }
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
        toSharedPreference(account, "account");
    }

    public Community getCurrentCommunity() {
        // With no stored code, getCommunity(null) gives null, so this returns null until
        // setCurrentCommunity has run. A non-null result is cached.
        if(currentCommunity == null){
            String code = mPrefs.getString("current_community", null);
            currentCommunity = getCommunity(code);
        }
        return currentCommunity;
    }

    public  void setCurrentCommunity(Community currentCommunity) {
        this.currentCommunity = currentCommunity;
        // The community's file is written before its code is stored, so a later start can rebuild
        // it from "community_" plus that code. commit writes synchronously.
        setCommunity(currentCommunity);
        mPrefs.edit().putString("current_community", currentCommunity.getCode()).commit();
    }

    public List<Community> getBindedCommunities() {
        Set<String> keys = new HashSet<>();
        keys = mPrefs.getStringSet("binded_communities", keys);
        // Order follows the HashSet of codes, not the order given to setBindedCommunities; an
        // empty stored set gives an empty list.
        List<Community> communities = new ArrayList<>(keys.size());
        for(String key : keys){
            communities.add(getCommunity(key));
        }
        return communities;
    }

    /**
     * Saves each community's file, then replaces the stored code set as a whole and stamps the
     * current time as its version. Communities with the same code collapse into one entry, and an
     * empty list stores an empty set.
     */
    public  void setBindedCommunities(List<Community> communities) {

        Set<String> keys = new HashSet<>(communities.size());

        for(Community community : communities){
            setCommunity(community);
            keys.add(community.getCode());
        }

        mPrefs.edit().putStringSet("binded_communities", keys)
                .putLong("binded_communities_version", System.currentTimeMillis())
                .commit();
    }

    /**
     * A null code gives null. Otherwise a new Community is filled from the file "community_" plus
     * the code, so code "A1" reads "community_A1".
     */
    public Community getCommunity(String code) {
        Community community = null;

        if(code != null){
            community = new Community();
            fromSharedPreference(community, "community_" + code);
        }
        return community;
    }

    public void setCommunity(Community community) {
        toSharedPreference(community, "community_" + community.getCode());
    }

    public  List<BindedHouse> getBindedHouses() {
        Set<String> codes = new HashSet<>();
        codes = mPrefs.getStringSet("binded_houses", codes);
        List<BindedHouse> houses = new ArrayList<>(codes.size());
        for(String code : codes){
            houses.add(getBindedHouse(code));
        }
        return houses;
    }

    public  void setBindedHouses(List<BindedHouse> houses) {
        Set<String> codes = new HashSet<>(houses.size());

        for(BindedHouse house : houses){
            setBindedHouse(house);
            // The key joins code, building, unit and house with no separator, so "C1", "2", "3"
            // and "101" give "C123101". getBindedHouses hands this composite key to
            // getBindedHouse, which reads the file "house_C123101".
            String key = house.getCode() + house.getBuilding() + house.getUnit() + house.getHouse();
            codes.add(key);
        }

        mPrefs.edit().putStringSet("binded_houses", codes)
                .putLong("binded_houses_version", System.currentTimeMillis())
                .commit();
    }

    public  BindedHouse getBindedHouse(String code) {

        BindedHouse house = null;

        if(code != null){
            house = new BindedHouse();
            fromSharedPreference(house, "house_" + code);
        }
        return house;
    }

    public  void setBindedHouse(BindedHouse house) {
        // Must build the key exactly as setBindedHouses does, or getBindedHouse will not find this
        // file.
        String key = house.getCode() + house.getBuilding() + house.getUnit() + house.getHouse();
        toSharedPreference(house, "house_" + key);
    }

    private SharedPreferences getPrefernece(String name) {
        // Each name maps to its own private preferences file, which the platform creates if it
        // does not exist.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void fromSharedPreference(ISharedPreference instance, String name) {
        instance.fromSharedPreference(getPrefernece(name));
    }

    private void toSharedPreference(ISharedPreference instance, String name) {
        instance.toSharedPreference(getPrefernece(name));
    }

    public void setIsFirstLoad(boolean isFirstLoad) {
        mPrefs.edit().putBoolean("isFirstLoad",isFirstLoad).commit();
    }

    public boolean getIsFirstLoad() {
        // Defaults to true when never set, so a fresh install reads as a first load.
        return mPrefs.getBoolean("isFirstLoad",true);
    }
}
