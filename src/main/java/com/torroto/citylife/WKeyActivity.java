package com.torroto.citylife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.torroto.citylife.common.SimpleCallback;
import com.torroto.citylife.fees.activity.AlipayWebViewActivity;
import com.torroto.citylife.web.IWYService2;
import com.torroto.citylife.web.model.Account;
import com.torroto.citylife.web.model.Community;

import java.util.Map;

/**
 * Base of the app's screens: the application, the account and current community (the app's unless
 * one was set here), toasts, fragments in the view "container", the web page screen, click
 * statistics and the bottom bar "module_bar" whose tabs open the main screens.
 */
public class WKeyActivity extends AppCompatActivity implements IWKey {
    /** HomeActivity's "still in development" message (not HomeActivity.WHAT_ICON). */
    public static final int ACTION_DEVELOPING = 2;

    protected MWKeyApp mWKeyApp;
    private Account account;
    private Community currentCommunity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mWKeyApp = getMWKeyApp();
        super.onCreate(savedInstanceState);
    }

    public MWKeyApp getMWKeyApp() {
        return (MWKeyApp) getApplication();
    }

    @Override
    public IWKeyApp getWKeyApp() {
        return (IWKeyApp) getApplication();
    }

    @Override
    public void showShortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLongToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public Account getAccount() {
        return account != null ? account : getWKeyApp().getAccount();
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Community getCurrentCommunity() {
        return currentCommunity != null ? currentCommunity : getWKeyApp().getCurrentCommunity();
    }

    public void setCurrentCommunity(Community currentCommunity) {
        this.currentCommunity = currentCommunity;
    }

    /**
     * The page URL with the user's property code, name and session key as query parameters.
     */
    public String buildWebPageUrl(String url, String wuyeCode, String userName, String ssoKey) {
        String sep = url.endsWith("?") || url.endsWith("&") ? "" : url.contains("?") ? "&" : "?";
        return url + sep + "wuyeCode=" + (wuyeCode == null ? "" : wuyeCode) + "&username="
                + (userName == null ? "" : userName) + "&ssoKey=" + (ssoKey == null ? "" : ssoKey);
    }

    /**
     * Opens the web page screen (WebViewActivity) on the bundle's "Url".
     */
    public void displayWebPage(Bundle bundle) {
        startActivity(new Intent(this, AlipayWebViewActivity.class).putExtras(bundle));
    }

    /**
     * Records a tap for the click statistics, with the user and session key.
     */
    public void saveClickFunPoint(String keystr, String fpCode, String lpID, String mkName) {
        Account user = getAccount();
        getWKeyApp().getWebRequest(IWYService2.class, IWYService2.BASE_URL)
                .saveClickFunPoint(keystr, "android", user.getUserName(), 1, fpCode, lpID, user.getSsoKey(), mkName)
                .enqueue(new SimpleCallback<Map<String, Object>>());
    }

    /**
     * Shows the fragment in the view "container"; with a tag it goes on the back stack.
     */
    public void changeFragment(String tag, Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (tag != null) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    public void hiddenModuleBar() {
        findViewById(R.id.module_bar).setVisibility(View.GONE);
    }

    public void showModuleBar() {
        findViewById(R.id.module_bar).setVisibility(View.VISIBLE);
    }

    public void mainActivity() {
        startActivity(new Intent(this, HomeActivity.class));
    }

    public void gotoBindFC() {
        startActivity(new Intent(this, MeActivity.class).putExtra("sourceFlag", "htmlGotoBindFC"));
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        bindTab(R.id.home, HomeActivity.class, null);
        bindTab(R.id.calling, FirstActivity.class, "http://wx.community.example/rlife/calling.aspx?");
        bindTab(R.id.community, CommunityActivity.class, "http://wx.community.example/rlife/index.aspx?");
        bindTab(R.id.shopping, ShoppingActivity.class, "http://www.shop.example/main/superKey/m_index.aspx?project=rlife&");
        bindTab(R.id.me, MeActivity.class, null);
    }

    /**
     * A bottom-bar tab opens its screen; a web screen on its page.
     */
    private void bindTab(int id, final Class<? extends Activity> screen, final String page) {
        View tab = findViewById(id);
        if (tab == null || screen.isInstance(this)) {
            return;
        }
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WKeyActivity.this, screen);
                if (page != null) {
                    Community community = getCurrentCommunity();
                    Account user = getAccount();
                    intent.putExtra("Url", buildWebPageUrl(page, community == null ? null : community.getWuyeCode(),
                            user.getUserName(), user.getSsoKey()));
                }
                startActivity(intent);
            }
        });
    }
}
