package com.torroto.citylife.im.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.torroto.citylife.R;

/**
 * The IM main screen. The IM service is a stand-in, so the screen only shows who is logged in to
 * it (the phone saved in prefs "config" by the home screen's IM button).
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_activity_main);
        String phone = getSharedPreferences("config", Context.MODE_PRIVATE).getString("loginphone", "");
        ((TextView) findViewById(R.id.im_user)).setText(getString(R.string.im_user, phone));
    }
}
