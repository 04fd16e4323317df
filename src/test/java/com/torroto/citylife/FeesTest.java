/*
 * Exercises the property-fee screens on Robolectric against the stub server, starting from a
 * logged-in home screen. Outgoing connections are recorded so that named requests can be checked
 * to go over TLS. Screens are reached by clicking a view, pulling the matching intent from the
 * launching activity's shadow with started, and building the next activity from it with open;
 * openFees and openHouse chain these steps up to the month list. pay opens the charge popup and
 * taps one payment button. The Alipay test flips the static PayTask.answerPaid flag, which
 * tearDown resets.
 */
package com.torroto.citylife;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.torroto.citylife.fees.activity.AlipayWebViewActivity;
import com.torroto.citylife.fees.activity.FeesMainActivity;
import com.torroto.citylife.fees.activity.PaymentHistoryListActivity;
import com.torroto.citylife.fees.activity.PropertyFeeDetailActivity;
import com.torroto.citylife.fees.activity.PropertyFeeListActivity;
import com.torroto.citylife.fees.bean.PropertyFee;
import com.torroto.citylife.fees.bean.PropertyFeeDetail;
import com.torroto.citylife.fees.view.PropertyFeeDetailListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import static com.torroto.citylife.HomeLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Property fees from the home screen's 缴费 module, against the stub server (stubs/start.sh). Seed: the
 * user's house 阳光花园 1号楼1单元0101 has unpaid months 2018-01 (233.00), 2018-02 (208.00) and 2018-03
 * (235.50), and 2017-12 paid.
 */
@RunWith(RobolectricTestRunner.class)
public class FeesTest {
    private HomeActivity home;
    /**
     * URIs recorded from setUp onward; only requests made after the home screen is up end up here.
     */
    private List<URI> connections;

    @Before
    public void setUp() throws Exception {
        HomeLogin.reset();
        home = HomeLogin.home().get();
        connections = TestSupport.recordConnections();
    }

    @After
    public void tearDown() {
        // answerPaid is static and so outlives a test; resetting it makes the next test start with
        // the payment stub answering unpaid.
        PayTask.answerPaid = false;
        TestSupport.stopRecording();
    }

    /**
     * Changes server state outside the app, such as unbinding a house or sending a payment
     * notification, and requires an HTTP 200 answer.
     */
    private static void post(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** The intent that the activity started for the given screen (others it started are skipped). */
    private static Intent started(Activity from, Class<?> screen) throws Exception {
        // The intent is waited for rather than required at once. Each poll drains the whole queue
        // and keeps the last match, and intents with no component are skipped.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup drives the new activity through create, start and resume, so its views and first
        // loads are under way when it returns.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static View row(AdapterView<?> list, int position) {
        // Passing no convert view builds a fresh row from the adapter's current data, whether or
        // not that row is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window, so ids outside the content view are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    private FeesMainActivity openFees() throws Exception {
        AdapterView<?> modules = home.findViewById(R.id.gvModule);
        // Position 2 of the module grid is the fee module, whose name HomeActivityTest checks as
        // 缴费.
        modules.performItemClick(row(modules, 2), 2, 2); // 缴费 (JF0101)
        return open(FeesMainActivity.class, started(home, FeesMainActivity.class)).get();
    }

    private ActivityController<PropertyFeeListActivity> openHouse() throws Exception {
        FeesMainActivity fees = openFees();
        ListView houses = fees.findViewById(R.id.fcListView);
        waitFor(() -> houses.getAdapter().getCount() > 0);
        // Each house row has its own search button; tapping the first one opens that house's
        // unpaid months.
        row(houses, 0).findViewById(R.id.btnSearch).performClick();
        ActivityController<PropertyFeeListActivity> list = open(PropertyFeeListActivity.class,
                started(fees, PropertyFeeListActivity.class));
        waitFor(() -> months(list.get()).getAdapter().getCount() > 0);
        // The controller is returned instead of the activity so that a test can pause and resume
        // the list, which makes it reload.
        return list;
    }

    private static ListView months(Activity list) {
        return list.findViewById(R.id.propertyFeeListView);
    }

    private static void pay(Activity list, int payButton) {
        TestSupport.afterAWhile();
        list.findViewById(R.id.btnCharge).performClick();
        // The payment choice is a PopupWindow, found as the latest one the application has seen;
        // the given button is tapped in its content view.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        window.getContentView().findViewById(payButton).performClick();
    }

    @Test
    public void listsTheUsersHousesAndTheBannerOpensItsPage() throws Exception {
        FeesMainActivity fees = openFees();
        ListView houses = fees.findViewById(R.id.fcListView);
        waitFor(() -> houses.getAdapter().getCount() > 0);

        assertEquals(1, houses.getAdapter().getCount());
        assertEquals("阳光花园：1号楼1单元0101", text(row(houses, 0), R.id.txvHouseName));
        fees.findViewById(R.id.ivBanner).performClick();
        // The banner page takes the page address plus community, wuyeCode, username and ssokey
        // query parameters. buildWebPageUrl is then checked on its own with literal values,
        // appending "?community=C001&wuyeCode=WY001&username=u&ssokey=k" to the base.
        assertEquals("http://wx.vendor.example/rLife/jfPage.aspx?community=C001&wuyeCode=WY001&username="
                        + HomeLogin.PHONE + "&ssokey=" + home.getWKeyApp().getAccount().getSsoKey(),
                started(fees, AlipayWebViewActivity.class).getStringExtra("Url"));
        assertEquals("http://page.example/a.aspx?community=C001&wuyeCode=WY001&username=u&ssokey=k",
                fees.buildWebPageUrl("http://page.example/a.aspx", "C001", "WY001", "u", "k"));
    }

    @Test
    public void noHouseOffersToBindOne() throws Exception {
        // Unbinding the only house before the fees screen opens leaves the house list empty, which
        // must show fcListEmpty and a dialog offering to bind one.
        post("http://sso.example/SuperKeySSOServiceManage/relieveBindHouse?phone=" + HomeLogin.PHONE
                + "&community=C001&building=01&unit=01&house=0101");
        FeesMainActivity fees = openFees();
        String offer = fees.getString(R.string.fees_index_fclist_empty_dialog);
        final Dialog[] dialog = new Dialog[1];
        // The offer dialog is told apart from other shown dialogs by its message text.
        waitFor(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                TextView message = shown.findViewById(R.id.message);
                if (message != null && offer.equals(message.getText().toString())) dialog[0] = shown;
            }
            return dialog[0] != null;
        });

        assertEquals(View.VISIBLE, fees.findViewById(R.id.fcListEmpty).getVisibility());
        dialog[0].findViewById(R.id.positiveButton).performClick();
        // Accepting the offer opens MeActivity, marked with sourceFlag htmlGotoBindFC.
        assertEquals("htmlGotoBindFC", started(fees, MeActivity.class).getStringExtra("sourceFlag"));
    }

    @Test
    public void showsUnpaidMonthsAndTickingOneTicksTheOnesBeforeIt() throws Exception {
        PropertyFeeListActivity list = openHouse().get();
        ListView months = months(list);

        // The seed gives three unpaid months. Row 0 is January, totalling 233.00, and its first
        // line is 物业费 at 215.0.
        assertEquals(3, months.getAdapter().getCount());
        View january = row(months, 0);
        assertEquals("2018年1月份", text(january, R.id.txvYearName) + text(january, R.id.txvMonthName));
        assertEquals("1月合计：¥233.00", text(january, R.id.txvMonthSumInfo) + text(january, R.id.txvMonthSumMoney));
        ListView items = january.findViewById(R.id.propertyFeeListView);
        assertEquals("物业费¥215.0", text(row(items, 0), R.id.txvItemName) + text(row(items, 0), R.id.txvItemMoney));

        // Ticking February also ticks January, the month before it, so the total is 233.00 +
        // 208.00 = 441.0; March stays unticked.
        row(months, 1).findViewById(R.id.llFeesCheckbox).performClick();
        assertEquals("合计：¥441.0", text(list, R.id.txvChargeInfoEmpty));
        assertTrue(((PropertyFee) months.getAdapter().getItem(0)).isChecked());
        assertTrue(((PropertyFee) months.getAdapter().getItem(1)).isChecked());
        assertFalse(((PropertyFee) months.getAdapter().getItem(2)).isChecked());
    }

    @Test
    public void aMonthShowsItsChargeLines() throws Exception {
        PropertyFeeListActivity list = openHouse().get();
        months(list).performItemClick(row(months(list), 0), 0, 0);
        PropertyFeeDetailActivity detail = open(PropertyFeeDetailActivity.class,
                started(list, PropertyFeeDetailActivity.class)).get();
        ListView lines = detail.findViewById(R.id.propertyFeeDetailListView);
        waitFor(() -> lines.getAdapter().getCount() > 0);

        assertEquals("2018年1月份缴费明细", text(detail, R.id.txvPropertyFeeDetailTitle));
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("物业费¥215.0", text(row(lines, 0), R.id.txvName) + text(row(lines, 0), R.id.txvAmount));
        assertEquals("合计：¥233.00", text(detail, R.id.txvSumInfo));

        // An added line with amount 200.10 and weiyue amount 0.20 is shown as their sum: 200.10 +
        // 0.20 = 200.3.
        PropertyFeeDetail cents = new PropertyFeeDetail();
        cents.setName("水费");
        cents.setAmount("200.10");
        cents.setWeiyueAmount("0.20");
        ((PropertyFeeDetailListView) lines).notifyDataSetChanged(Collections.singletonList(cents));
        assertEquals("¥200.3", text(row(lines, 0), R.id.txvAmount));
    }

    @Test
    public void weChatPayTellsThatWeChatIsNotInstalled() throws Exception {
        PropertyFeeListActivity list = openHouse().get();
        // January is ticked and WeChat is chosen. With WeChat not installed a toast says so, yet
        // the wxPay_jf request must still have gone out over TLS.
        row(months(list), 0).findViewById(R.id.llFeesCheckbox).performClick();
        pay(list, R.id.wxpay);
        String uninstalled = list.getString(R.string.wx_error_uninstalled);
        waitFor(() -> uninstalled.equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.assertOverTls(connections, "wxPay_jf");
    }

    @Test
    public void alipayLeavesMonthsUnpaidUntilPaidThenTheListReloadsAndTheHistoryShowsThem() throws Exception {
        ActivityController<PropertyFeeListActivity> controller = openHouse();
        PropertyFeeListActivity list = controller.get();
        // Ticking February selects January and February for the first payment attempt.
        row(months(list), 1).findViewById(R.id.llFeesCheckbox).performClick();
        pay(list, R.id.alipay);
        Intent payPage = started(list, AlipayWebViewActivity.class);
        String payUrl = payPage.getStringExtra("Url");

        AlipayWebViewActivity page = open(AlipayWebViewActivity.class, payPage).get();
        WebView web = page.findViewById(R.id.webView);
        // The pay URL is handed straight to the page's WebViewClient, which must take over its
        // loading and finish the page. With answerPaid still false, resuming the list leaves all
        // three months unpaid.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, payUrl));
        waitFor(page::isFinishing);
        controller.pause().resume();
        assertEquals(3, months(list).getAdapter().getCount());

        // The PayTask stub now answers paid, and the server is notified that the same order, taken
        // from the pay URL's out_trade_no, succeeded.
        PayTask.answerPaid = true;
        post("http://fees.example/alipay/notify.htm?trade_status=TRADE_SUCCESS&out_trade_no="
                + Uri.parse(payUrl).getQueryParameter("out_trade_no"));
        page = open(AlipayWebViewActivity.class, payPage).get();
        web = page.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, payUrl));
        waitFor(page::isFinishing);
        controller.pause().resume();
        // After the second attempt and a resume, the list reloads down to March alone, and the
        // charge summary returns to its empty text.
        waitFor(() -> months(list).getAdapter().getCount() == 1);
        assertEquals("3月份", text(row(months(list), 0), R.id.txvMonthName));
        assertEquals(list.getString(R.string.fees_charge_info_empty), text(list, R.id.txvChargeInfoEmpty));
        TestSupport.afterAWhile();
        list.findViewById(R.id.btnCharge).performClick(); // the paid months' selection is gone
        assertEquals("请选择费用明细进行缴费。", ShadowToast.getTextOfLatestToast());
        TestSupport.assertOverTls(connections, "alipayPay_jf");

        TestSupport.afterAWhile();
        // The history holds the seeded paid month 2017-12 plus January and February paid here, so
        // 1 + 2 = 3 rows, with February first.
        list.findViewById(R.id.btnRight).performClick();
        PaymentHistoryListActivity history = open(PaymentHistoryListActivity.class,
                started(list, PaymentHistoryListActivity.class)).get();
        ListView paid = history.findViewById(R.id.paymentHistoryListView);
        waitFor(() -> paid.getAdapter().getCount() > 0);
        assertEquals(3, paid.getAdapter().getCount());
        View february = row(paid, 0);
        assertEquals("2018年2月份", text(february, R.id.txvYearName) + text(february, R.id.txvMonthName));
        ListView februaryItems = february.findViewById(R.id.paymentHistoryItemListView);
        assertEquals("支付宝¥208.0", text(row(februaryItems, 0), R.id.txvPayTypeName)
                + text(row(februaryItems, 0), R.id.txvMoney));
    }

    @Test
    public void thePageGoesBackOnePageAPressTakesAFileWithNoPathAndLeavesNoListenerBehind() throws Exception {
        Intent intent = new Intent(home, AlipayWebViewActivity.class).putExtra("Url", "https://fees.example/page");
        // A first instance is opened and destroyed before a second opens. One
        // WXPayEntryActivity_-2 broadcast must then add exactly one toast, so a receiver from the
        // destroyed page would show up as a second toast.
        open(AlipayWebViewActivity.class, intent).pause().stop().destroy();
        AlipayWebViewActivity page = open(AlipayWebViewActivity.class, intent).get();
        int toasts = shadowOf(page.getApplication()).getShownToasts().size();
        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent("WXPayEntryActivity_-2"));
        HomeLogin.idle();
        assertEquals(toasts + 1, shadowOf(page.getApplication()).getShownToasts().size());

        WebView web = page.findViewById(R.id.webView);
        // Three pushed history entries let the web view go back. A back key DOWN followed by UP
        // must cause exactly one goBack.
        shadowOf(web).pushEntryToHistory("https://fees.example/a");
        shadowOf(web).pushEntryToHistory("https://fees.example/b");
        shadowOf(web).pushEntryToHistory("https://fees.example/c");
        page.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        HomeLogin.idle();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        Uri[] chosen = new Uri[1];
        shadowOf(web).getWebChromeClient().openFileChooser(uri -> chosen[0] = uri, "image/*", "");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Intent chooser;
        do {
            chooser = shadowOf(page).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0]);
    }
}
