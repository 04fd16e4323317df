/*
 * Builds parameter maps for offline recognition. fetch adds decoder 2 to the preference-based
 * settings, and fetchOfflineParams returns a fixed map with the decoder and the grammar path.
 */
package com.torroto.citylife.speech.recognization.offline;

import android.app.Activity;
import android.content.SharedPreferences;

import com.torroto.citylife.speech.recognization.CommonRecogParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of the offline (grammar) recognition: decoder 2 = offline only, with the grammar in
 * the app's assets.
 */
public class OfflineRecogParams extends CommonRecogParams {
    public static final String GRAMMAR = "assets:///baidu_speech_grammar.bsg";

    public OfflineRecogParams(Activity activity) {
        super();
    }

    @Override
    public Map<String, Object> fetch(SharedPreferences sp) {
        Map<String, Object> map = super.fetch(sp);
        map.put("decoder", 2);
        return map;
    }

    public static Map<String, Object> fetchOfflineParams() {
        Map<String, Object> map = new HashMap<>();
        map.put("decoder", 2);
        map.put("grammar", GRAMMAR);
        return map;
    }
}
