/*
 * Takes the user name, SSO key, community code and community name from the launching Intent and
 * stores each one through Config. It then builds the screen: the title shows the stored community
 * name with an icon, the left button is shown, the second right button is hidden, an image spins
 * without end, and the entrance-guard and elevator buttons get see-through backgrounds. Click
 * handlers are bound by xUtils @Event annotations. The left button closes this screen, and the
 * other two start EntranceGuardActivity or ElevatorActivity.
 */
package com.torroto.citylife.unlock2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.torroto.citylife.R;
import com.torroto.citylife.unlock2.Config;
import com.torroto.citylife.unlock2.util.CustomRotateAnim;
import com.torroto.citylife.web.model.IconFontView;
import com.torroto.citylife.widget.WIconicsTextView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.unlock2_activity_main)
public class Unlock2MainActivity extends BaseActivity {
    private static final String TAG = Unlock2MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // xUtils injection sets the layout named in @ContentView and binds the @Event methods, so
        // it has to run before any view lookup.
        x.view().inject(this);
        Intent intent = getIntent();
        String username = intent.getStringExtra("username");
        String ssokey = intent.getStringExtra("ssokey");
        String communityCode = intent.getStringExtra("communityCode");
        String communityName = intent.getStringExtra("communityName");
        // The values are saved before intView runs because intView reads the title back from
        // Config rather than from these locals.
        Config.setLoginID(this, username);
        Config.setSSOKey(this, ssokey);
        Config.setCommunityCode(this, communityCode);
        Config.setCommunityName(this, communityName);
        intView();
    }

    private void intView() {
        String title = Config.getCommunityName(Unlock2MainActivity.this);
        ((WIconicsTextView) $(R.id.txvTitle)).setIconFontView(new IconFontView(title, '\ue6bf', ""));
        ((WIconicsTextView) $(R.id.txvTitle)).compoundLeftIconicsDrawable(15);
        $(R.id.btnLeft).setVisibility(View.VISIBLE);
        $(R.id.btnRight2).setVisibility(View.GONE);

        showAnimation();

        Button entranceGuardButton = (Button) findViewById(R.id.btnEntranceGuard);
        // mutate() gives this button its own drawable state, so the alpha change does not reach
        // other views that share the same background; 179 of 255 is about 70% opacity.
        entranceGuardButton.getBackground().mutate().setAlpha(179);
        Button elevatorButton = (Button) findViewById(R.id.btnElevator);
        elevatorButton.getBackground().mutate().setAlpha(179);
    }

    private void showAnimation() {
        CustomRotateAnim animation = CustomRotateAnim.getCustomRotateAnim();
        // One turn takes 500 ms and repeats without end, and the linear interpolator keeps the
        // speed constant, so the spin shows no easing at each restart.
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        ((ImageView) $(R.id.ivAnimation)).startAnimation(animation);
    }

    @Event(R.id.btnLeft)
    private void onLeftClick(View v) {
        // The back button only closes this activity and returns to whatever screen launched it.
        finish();
    }

    @Event(R.id.btnEntranceGuard)
    private void onEntranceGuardClick(View v) {
        Intent intent = new Intent(this, EntranceGuardActivity.class);
        startActivity(intent);
    }

    @Event(R.id.btnElevator)
    private void onElevatorClick(View v) {
        Intent intent = new Intent(this, ElevatorActivity.class);
        startActivity(intent);
    }
}
