/*
 * Collects recognition settings from SharedPreferences into a map for the recogniser. Three name
 * lists decide how each setting is read, and fetch copies only the names the preferences contain.
 * Subclasses can add names to the lists or add entries to the result.
 */
package com.torroto.citylife.speech.recognization;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recognition parameters: the settings named in the lists that are present in the preferences,
 * by their recogniser names.
 */
public class CommonRecogParams {
    protected final List<String> stringParams = new ArrayList<>();
    protected final List<String> intParams = new ArrayList<>();
    protected final List<String> boolParams = new ArrayList<>();

    public CommonRecogParams() {
        intParams.add("vad.endpoint-timeout");
        boolParams.add("accept-audio-volume");
    }

    public Map<String, Object> fetch(SharedPreferences sp) {
        Map<String, Object> map = new HashMap<>();
        for (String name : stringParams) {
            if (sp.contains(name)) {
                map.put(name, sp.getString(name, ""));
            }
        }
        for (String name : intParams) {
            if (sp.contains(name)) {
                // Integer settings are stored as strings and parsed here, so "800" becomes 800. A
                // non-numeric stored string throws NumberFormatException out of fetch.
                map.put(name, Integer.parseInt(sp.getString(name, "0")));
            }
        }
        for (String name : boolParams) {
            if (sp.contains(name)) {
                map.put(name, sp.getBoolean(name, false));
            }
        }
        return map;
    }
}
