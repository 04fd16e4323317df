/*
 * Runs the app's home screen. It builds the module grid, banner slides and icon pages from banner
 * lists cached in the application object, refreshes those caches from the network, and routes
 * taps, voice commands and push messages to web pages or other activities. Grid and icon taps
 * become WHAT_ICON messages, which handleMessage or the module handler turn into actions. Banner
 * requests store their results in the application, and onSharedPreferenceChanged rebuilds the
 * matching group when a version key changes. A voice loop ties the wake-up, offline recognizer and
 * TTS engines together through handlerSpeech and handlerTTS, gated by isAllowStart, which onPause
 * clears and onResume sets.
 */
package com.torroto.citylife

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.squareup.picasso.Picasso
import com.torroto.citylife.common.GridViewPagerAdapter
import com.torroto.citylife.common.SimpleCallback
import com.torroto.citylife.fees.activity.FeesMainActivity
import com.torroto.citylife.home.adapter.ModuleGridViewAdapter
import com.torroto.citylife.home.bean.Module
import com.torroto.citylife.home.widget.CustomGridView
import com.torroto.citylife.im.SealUserInfoManager
import com.torroto.citylife.im.ui.activity.MainActivity
import com.torroto.citylife.jpush.ExampleUtil
import com.torroto.citylife.jpush.LocalBroadcastManager
import com.torroto.citylife.speech.MyOffline
import com.torroto.citylife.speech.MyWakeUp
import com.torroto.citylife.speech.recognization.IStatus
import com.torroto.citylife.speech.view.PopupWindow_speech
import com.torroto.citylife.tts.MainHandlerConstant
import com.torroto.citylife.tts.MyTTs
import com.torroto.citylife.unlock.view.CustomDialog
import com.torroto.citylife.unlock2.Config
import com.torroto.citylife.unlock2.activity.Unlock2MainActivity
import com.torroto.citylife.unlock2.util.BlePluginHome2
import com.torroto.citylife.voice.util.EscapeUtils
import com.torroto.citylife.voice.view.PopupWindow_voice
import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.web.ISipManager
import com.torroto.citylife.web.IWYService
import com.torroto.citylife.web.model.BannerImageView
import com.torroto.citylife.web.model.BindedCommunitiesResult
import com.torroto.citylife.web.model.Community
import com.torroto.citylife.web.model.IconFontView
import com.torroto.citylife.web.model.SipConfigResult
import com.torroto.citylife.widget.HomeImgScroll
import com.torroto.citylife.widget.SimpleObjectAdapter
import com.torroto.citylife.widget.VerticalSwipeRefreshLayout
import com.torroto.citylife.widget.WIconicsDrawableTextView
import com.torroto.citylife.widget.WIconicsTextView
import com.torroto.citylife.wxapi.WXAction
import com.xdandroid.xdupdate.XdUpdateAgent

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.Random

import me.relex.circleindicator.CircleIndicator

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

/**
 * Acts as its own Handler.Callback for mHandler and as a preference listener, registered only
 * between onPostResume and onPause.
 */
class HomeActivity : WKeyActivity(), View.OnClickListener, Handler.Callback,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * At most one dialog is kept here; createTipDialog and the push receiver dismiss the one
     * showing before replacing it.
     */
    private var customDialog: CustomDialog? = null
    /**
     * True only during the 1.5 second window after a first back press; a second back press in that
     * window reaches super and closes the screen.
     */
    private var exit = false
    private var gridViewAdapter: SimpleObjectAdapter<IconFontView>? = null
    private var popWindow: PopupWindow_voice? = null
    private var popWindow_speech: PopupWindow_speech? = null
    /**
     * Slide pages for the home banner, rebuilt by buildGGBanner or initViewPager; both clear the
     * list before adding to it.
     */
    private var listViews = ArrayList<View>()
    private var urlList = ArrayList<String>()
    /**
     * Assigned at the end of onCreate from the private config preferences file; btnIMClick writes
     * through editor, so both stay null until onCreate has finished.
     */
    private var sp: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    /**
     * Created with the activity; onCreate and onPostResume call getDevices after the Config values
     * are set, and onDestroy closes it.
     */
    private val plugin = BlePluginHome2(this)
    /**
     * Dispatches to this activity's handleMessage; it carries icon taps and the delayed reset of
     * exit.
     */
    private val mHandler = Handler(this)

    /**
     * Opens the messaging screen only when the messaging database manager exists; otherwise it
     * shows a short toast and stays. Token, user name and stored digest go to the config
     * preferences first, and commit writes them synchronously, so they are stored before
     * MainActivity starts.
     */
    fun btnIMClick() {
        if (SealUserInfoManager.getInstance().getmDBManager() == null) {
            showShortToast("即时通讯登录异常")
        } else {
            val loginToken = getWKeyApp().getAccount().getRcLoginToken()
            val phoneString = getWKeyApp().getAccount().getUserName()
            // the digest the login returned, not the password: nothing reads the password from here
            val passwordString = getWKeyApp().getAccount().getPasswordMd5()

            editor?.putString("loginToken", loginToken)
            editor?.putString("loginphone", phoneString)
            editor?.putString("loginpassword", passwordString)
            editor?.commit()

            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Receives recognizer states. STATUS_NONE while the speech popup is open drives the loop: a
     * pending reply in currentSpeakContent is spoken and cleared, otherwise listening restarts if
     * isAllowStart is 1. Returns false for unknown states so the Handler falls back to its own
     * handling.
     */
    private val handlerSpeech = Handler(Handler.Callback {
        var returnResult = true
        Log.i("MyOffline返回结果：", it.what.toString() + ";" + it.obj.toString())
        when (it.what) {
            IStatus.STATUS_NONE -> {
                Log.i("MyOffline3", it.obj.toString())
                if (popWindow_speech != null && popWindow_speech!!.isShowing()) {
                    if (currentSpeakContent != "") {
                        myTTs?.speak(currentSpeakContent)
                        currentSpeakContent = ""
                    } else {
                        if (isAllowStart == 1) {
                            myOffline?.start()
                        }
                    }
                }
            }
            IStatus.STATUS_READY, IStatus.STATUS_SPEAKING, IStatus.STATUS_RECOGNITION -> Log.i("MyOffline2", it.obj.toString())
            IStatus.STATUS_FINISHED -> {
                // Only results with arg2 equal to 1 are acted on; others are ignored.
                if (it.arg2 == 1) {

                    // Newlines are removed so the text compares exactly against the fixed phrases
                    // below; text containing either error marker is only logged.
                    val result = it.obj.toString().replace("\n", "")
                    if (result.indexOf("识别错误") >= 0 || result.indexOf("错误码") >= 0) {
                        Log.i("MyOffline错误", it.obj.toString())
                    } else {
                        Log.i("MyOffline成功", it.obj.toString())
                        showSpeechPopMessage(result)
                        // Each command accepts four exact phrasings; anything else, including
                        // added punctuation, falls through to the apology branch.
                        if (result == "我要报修" || result == "我想报修" || result == "去报修" || result == "报修") {
                            showWYBX()
                        } else if (result == "我要买水果" || result == "我想买水果" || result == "去买水果" || result == "买水果") {
                            // The fruit keyword is escaped before it goes into the query, while
                            // the meal command passes 订餐 unescaped because showShopping compares
                            // against that literal to pick the fixed shop.
                            showShopping(EscapeUtils.escape("水果"))
                        } else if (result == "我要订餐" || result == "我想订餐" || result == "去订餐" || result == "订餐") {
                            showShopping("订餐")
                        } else if (result == "我要回首页" || result == "我想回首页" || result == "去回首页" || result == "回首页") {
                            // Starts HomeActivity again as a new activity rather than popping
                            // fragments as goHome does.
                            var intent = Intent(this, HomeActivity::class.java)

                            startActivity(intent)
                        } else if (result == "我要缴费" || result == "我想缴费" || result == "去缴费" || result == "缴费") {
                            showWebPage("http://wx.vendor.example/rLife/jfPage.aspx?")
                        } else if (result == "我要找管家" || result == "我想找管家" || result == "去找管家" || result == "找管家") {
                            showWebPage("http://wx.vendor.example/rLife/hKeeper.aspx?")
                        } else if (result == "我要购物" || result == "我想购物" || result == "去购物" || result == "购物") {
                            showWebPage("https://www.vendor-shop.example/main/superKey/m_index.aspx?project=rlife&")
                        } else if (result == "你好") {
                            // Stored, not spoken here. For example, after 你好 the next STATUS_NONE
                            // speaks this reply, and when TTS reports the end of playback,
                            // handlerTTS restarts listening.
                            currentSpeakContent = "您好，请问有什么需要为您服务?"
                        } else {
                            // Unmatched text is shown in the popup and queued as a spoken reply in
                            // the same way.
                            showSpeechPopMessage("对不起，我没听懂您在说什么。")
                            currentSpeakContent = "对不起，我没听懂您在说什么。"
                        }
                    }
                }

            }
            else -> returnResult = false
        }
        returnResult
    })

    /**
     * Receives TTS events. The log line is wrapped because the message object can be absent. A
     * PRINT text containing the playback-finished marker restarts the recognizer when isAllowStart
     * is 1, which closes the speak-then-listen loop; selection events are only logged, and unknown
     * kinds return false.
     */
    private val handlerTTS = Handler(Handler.Callback {
        var returnResult = true
        try {
            Log.i("MyTTs返回结果：", it.what.toString() + ";" + it.obj.toString())
        } catch (ex: Exception) {
            Log.i("MyTTs返回结果：", "空指针异常")
        }
        when (it.what) {
            MainHandlerConstant.PRINT -> {
                Log.i("MyTTs显示文本：", it.obj.toString())
                if (it.obj.toString().indexOf("播放结束回调") >= 0) {
                    if (isAllowStart == 1) {
                        myOffline?.start()
                    }
                }
            }
            MainHandlerConstant.UI_CHANGE_INPUT_TEXT_SELECTION -> Log.i("MyTTs选中文本的长度：", Integer.toString(
                    it.arg1))
            MainHandlerConstant.UI_CHANGE_SYNTHES_TEXT_SELECTION -> Log.i("MyTTs选中文本的长度2：", Integer.toString(
                    it.arg1))
            else -> returnResult = false
        }
        returnResult
    })

    fun getHandler(): Handler {
        return handler
    }

    fun getMHandler(): Handler {
        return mHandler
    }

    fun getOnItemClickListener(): AdapterView.OnItemClickListener {
        return onItemClickListener
    }

    fun getPopWindow(): PopupWindow_voice? {
        return popWindow
    }

    fun setPopWindow(popWindow: PopupWindow_voice?) {
        this.popWindow = popWindow
    }

    fun getCustomDialog(): CustomDialog? {
        return customDialog
    }

    fun setCustomDialog(customDialog: CustomDialog?) {
        this.customDialog = customDialog
    }

    /**
     * Builds and shows the dialog inside a Runnable posted to the application's handler, so it
     * runs on that handler's looper whatever thread calls this. A dialog already showing is
     * dismissed first, the new one cannot be cancelled with back, and an exception from show is
     * logged instead of thrown.
     */
    fun createTipDialog(resId: Int) {
        Message.obtain(getWKeyApp().getHandler(), Runnable {
            val builder = CustomDialog.Builder(getWKeyApp().getContext())
            builder.setMessage(resId)
            builder.setPositiveButton(R.string.ok, TipDialogDismissListener)
            customDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
            customDialog = builder.create()
            customDialog?.run {
                this.setCancelable(false)
                try {
                    this.show()
                } catch (e: Exception) {
                    Log.e("HomeActivity", "which:" + e.message)
                }
            }
        }).sendToTarget()
    }

    fun getExit(): Boolean {
        return exit
    }

    fun setExit(exit: Boolean) {
        this.exit = exit
    }

    /**
     * Back first pops the fragment back stack. With the stack empty, the first press sets exit and
     * shows a toast, and a second press within 1500 ms lets super close the screen. Example:
     * presses at 0 ms and 900 ms exit; presses at 0 ms and 2000 ms show the toast twice, because
     * the delayed setExit(false) has already run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (supportFragmentManager.getBackStackEntryCount() > 0) {
                return super.onKeyDown(keyCode, event)
            } else if (exit) {
                return super.onKeyDown(keyCode, event)
            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    exit = true
                    showShortToast("再次点击退出")
                    mHandler.postDelayed({ setExit(false) }, 1500)
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun showVoicePop() {

    }

    fun closeVoicePop() {
    }

    /**
     * Writes to the voice popup only while it is showing; with no popup it does nothing.
     */
    fun showVoicePopMessage(message: String) {
        if (popWindow != null && popWindow!!.isShowing) {
            popWindow!!.showMessage(message)
        }
    }


    /**
     * Acts only while the speech popup is showing. The icon list is read from the group5 pager's
     * tag, which buildGroup5 sets in onCreate and on each banner5 change, and the first item
     * labelled 我要报修 has its URL opened; without such an item a long toast is shown.
     */
    fun showWYBX() {
        if (popWindow_speech != null && popWindow_speech!!.isShowing) {
            var items = findViewById<ViewPager>(R.id.group5_viewPager).getTag() as List<IconFontView>
            Log.v("buildGroup5", JSON.toJSONString(items))
            var bFlag = false;
            for (item in items) {
                if (item.getText() == "我要报修") {
                    showWebPage(item.getUrl())
                    popWindow_speech!!.customDismiss(this)
                    bFlag = true;
                    break;
                }
            }
            if (bFlag == false) {
                showLongToast("没有我要报修权限！")
            }
        }
    }

    /**
     * An empty URL is ignored. buildWebPageUrl combines the URL with the community's wuye code and
     * the account's name and SSO key, the result goes to displayWebPage under the key Url, and an
     * open speech popup is dismissed afterwards.
     */
    fun showWebPage(iconUrl: String) {
        if (iconUrl.length != 0) {
            var url = buildWebPageUrl(
                    iconUrl,
                    getCurrentCommunity()?.getWuyeCode(),
                    getAccount()?.getUserName(),
                    getAccount()?.getSsoKey())
            Log.i("handleMessage", url)
            val bundle = Bundle()
            Log.i("handleMessageNew", url)
            bundle.putString("Url",
                    url)
            displayWebPage(bundle)
            if (popWindow_speech != null && popWindow_speech!!.isShowing()) {
                popWindow_speech!!.customDismiss(this)
            }
        }
    }

    /**
     * Runs only while the speech popup is showing, since it is reached from voice commands. Both
     * URLs carry the community code, wuye code, user name and SSO key, and string concatenation
     * turns any null among them into the text null. The meal keyword selects a fixed shop ID; any
     * other keyword is appended as the keyword parameter.
     */
    fun showShopping(keyword: String) {
        if (popWindow_speech != null && popWindow_speech!!.isShowing) {
            var url = ""
            if (keyword == "订餐") {
                url = "https://www.vendor-shop.example/main/superKey/m_proList.aspx?project=rlife&community=" + getCurrentCommunity()?.getCode() + "&wuyeCode=" + getCurrentCommunity()?.getWuyeCode() + "&username=" + getAccount()?.getUserName() + "&ssoKey=" + getAccount()?.getSsoKey() + "&shopID=wdkzycf"

            } else {
                url = "https://www.vendor-shop.example/main/superKey/m_proList.aspx?project=rlife&community=" + getCurrentCommunity()?.getCode() + "&wuyeCode=" + getCurrentCommunity()?.getWuyeCode() + "&username=" + getAccount()?.getUserName() + "&ssoKey=" + getAccount()?.getSsoKey() + "&keyword=" + keyword
            }
            val bundle = Bundle()
            bundle.putString("Url",
                    url)
            displayWebPage(bundle)
            popWindow_speech!!.customDismiss(this)
        }
    }


    private var myWakeUp: MyWakeUp? = null

    /**
     * Empties the fragment back stack by popping back to its first entry inclusively; the pop is
     * posted to the application's handler rather than run directly, and nothing is posted when the
     * stack is already empty.
     */
    fun goHome() {
        val fm = supportFragmentManager
        if (fm.getBackStackEntryCount() > 0) {
            Message.obtain(getWKeyApp().getHandler(), Runnable {
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }).sendToTarget()
        }
    }

    /**
     * 1 lets the voice handlers restart the recognizer; onPause sets 0 and onResume sets 1, so
     * callbacks that arrive in the background do not start listening.
     */
    private var isAllowStart = 1
    fun isAllowStart(): Int {
        return isAllowStart
    }

    fun setAllowStart(isAllowStart: Int) {
        this.isAllowStart = isAllowStart
    }

    /**
     * myOffline and myTTs are assigned only in onRequestPermissionsResult; until then every ?.
     * call on them does nothing.
     */
    private var myOffline: MyOffline? = null
    /**
     * A reply waiting to be spoken on the next STATUS_NONE; an empty string means none is pending.
     */
    private var currentSpeakContent = ""
    private var myTTs: MyTTs? = null
    fun getCurrentSpeakContent(): String {
        return currentSpeakContent
    }

    fun setCurrentSpeakContent(currentSpeakContent: String) {
        this.currentSpeakContent = currentSpeakContent
    }

    fun getPopWindow_speech(): PopupWindow_speech? {
        return popWindow_speech
    }

    fun setPopWindow_speech(popWindow_speech: PopupWindow_speech?) {
        this.popWindow_speech = popWindow_speech
    }

    /**
     * Stays 1 until the greeting has been spoken once; showSpeechPop speaks it on the first
     * opening and starts listening directly on later ones.
     */
    private var initSpeakFlag = 1
    fun getInitSpeakFlag(): Int {
        return initSpeakFlag
    }

    fun setInitSpeakFlag(initSpeakFlag: Int) {
        this.initSpeakFlag = initSpeakFlag
    }

    /**
     * Creates a new popup only when none is showing, so repeated taps do not stack popups. The
     * first time, the greeting is spoken and its playback end starts recognition through
     * handlerTTS; later openings start the recognizer straight away.
     */
    fun showSpeechPop() {
        if (popWindow_speech == null || popWindow_speech!!.isShowing() == false) {
            popWindow_speech = PopupWindow_speech(this)
            popWindow_speech?.showPopupWindow(window.decorView)
            if (initSpeakFlag == 1) {
                myTTs?.speak("您好，请问有什么需要为您服务?")
                initSpeakFlag = 0
            } else {
                myOffline?.start()
            }
        }


    }

    /**
     * Stops recognition and speech and restarts wake-up listening. Exceptions are swallowed, and a
     * call that throws skips the calls after it.
     */
    fun closeSpeechPop() {
        try {
            myOffline?.cancel()
            myTTs?.stop()
            myWakeUp?.start()
        } catch (e: Exception) {

        }
    }

    fun showSpeechPopMessage(message: String) {
        if (popWindow_speech != null && popWindow_speech!!.isShowing) {
            popWindow_speech!!.showMessage(message)
        }
    }

    fun getHandlerSpeech(): Handler {
        return handlerSpeech
    }

    fun getHandlerTTS(): Handler {
        return handlerTTS
    }

    /**
     * Restarts the banner auto-scroll timer that onStop halted; failures are ignored, and super
     * runs afterwards.
     */
    override fun onRestart() {
        try {
            findViewById<HomeImgScroll>(R.id.homeBannerSlide).startTimer()
        } catch (e: Exception) {
        }
        super.onRestart()
    }

    override fun onStop() {
        try {
            findViewById<HomeImgScroll>(R.id.homeBannerSlide).stopTimer()
        } catch (e: Exception) {
        }

        super.onStop()
    }

    fun getListViews(): ArrayList<View> {
        return listViews
    }

    fun setListViews(listViews: ArrayList<View>) {
        this.listViews = listViews
    }

    fun getUrlList(): ArrayList<String> {
        return urlList
    }

    fun setUrlList(urlList: ArrayList<String>) {
        this.urlList = urlList
    }

    /**
     * Fills urlList with four fixed banner images, used only when the cached ggbanner list is
     * empty.
     */
    private fun getImageUrl() {
        urlList.clear()
        urlList.add("http://www.vendor-shop.example/CityLife/banner/banner.png")
        urlList.add("http://www.vendor-shop.example/CityLife/banner/banner2.png")
        urlList.add("http://www.vendor-shop.example/CityLife/banner/banner3.png")
        urlList.add("http://www.vendor-shop.example/CityLife/banner/banner4.png")
    }

    private var mAdapter: ModuleGridViewAdapter? = null
    /**
     * Turns each URL into a center-cropped ImageView that Picasso loads with a placeholder,
     * replacing the contents of listViews; these pages get no click handler.
     */
    private fun initViewPager() {
        listViews.clear()
        for (url in urlList) {
            val imageView = ImageView(this)
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
            Picasso.with(this)
                    .load(url)
                    .placeholder(R.drawable.home_banner1)
                    .into(imageView)
            listViews.add(imageView)
        }
    }

    /**
     * Order matters: permissions are requested first, the module grid is set up before the banner
     * groups are built from cached data, Config values are set before plugin.getDevices, and the
     * preference editor is created last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // toApplyList is already initialised here, because property initialisers run in
        // declaration order inside the constructor, before onCreate.
        toApplyList?.clear()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("HomeActivity", "申请权限：WRITE_EXTERNAL_STORAGE")
            toApplyList?.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.LOCATION_HARDWARE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("HomeActivity", "申请权限：LOCATION_HARDWARE")
            toApplyList?.add(Manifest.permission.LOCATION_HARDWARE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("HomeActivity", "申请权限：READ_PHONE_STATE")
            toApplyList?.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            Log.i("HomeActivity", "申请权限：WRITE_SETTINGS")
            toApplyList?.add(Manifest.permission.WRITE_SETTINGS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("HomeActivity", "申请权限：READ_EXTERNAL_STORAGE")
            toApplyList?.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.i("HomeActivity", "申请权限：RECORD_AUDIO")
            toApplyList?.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Log.i("HomeActivity", "申请权限：READ_CONTACTS")
            toApplyList?.add(Manifest.permission.READ_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("HomeActivity", "申请权限：ACCESS_FINE_LOCATION")
            toApplyList?.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // Coarse location is added along with fine location whenever fine location is missing,
            // without a check of its own.
            toApplyList?.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.i("HomeActivity", "申请权限：CAMERA")
            toApplyList?.add(Manifest.permission.CAMERA);
        }
        // A String array of the same size lets toArray fill it in place and return the typed array
        // that requestPermissions needs.
        val tmpList = Array(toApplyList.size) { "" }

        // onRequestPermissionsResult matches on request code 123; when nothing is missing, no
        // request is made.
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList!!.toArray(tmpList), 123)
            Log.i("HomeActivity", "申请权限总数：" + toApplyList!!.size)
        }
        // Sets the community label's icon and left drawable; requestBindedCommunities inside the
        // run block is an activity call and does not depend on the view.
        this.findViewById<WIconicsTextView>(R.id.txt_currentCommunity).run {
            this.setIconFontView(IconFontView("小区", '\ue6bf', ""))
            this.compoundLeftIconicsDrawable(15)
            requestBindedCommunities()
        }

        (findViewById<VerticalSwipeRefreshLayout>(R.id.refreshHome)).setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            // The requests are asynchronous, so the spinner is cleared at once rather than when
            // data arrives; the views are rebuilt later, when the banner caches change.
            reloadHomePage()
            findViewById<VerticalSwipeRefreshLayout>(R.id.refreshHome).isRefreshing = false
        })

        // Pull-to-refresh is enabled only while the scroll view sits at its top, so a downward
        // drag inside scrolled content scrolls instead of refreshing.
        findViewById<ScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener {

            // 当前ScrollY 为 scrollView.scrollY
            // 顶部判断
            val scrollTop = findViewById<ScrollView>(R.id.scrollView).scrollY == 0
            // 设置是否让刷新可用
            findViewById<VerticalSwipeRefreshLayout>(R.id.refreshHome).isEnabled = scrollTop
        }
        this.findViewById<WIconicsDrawableTextView>(R.id.home).setSelected(true)
        // The grid gets its click listener, list and adapter in that order; the build calls then
        // render the banner groups from whatever the application has cached.
        initViewModule()
        setModuleList()
        bindModuleGridView()
        buildGroup1()
        buildGroup2()
        buildGroup3()
        buildGroup4()
        buildGroup5()
        buildGGBanner()

        // These three values are stored before plugin.getDevices runs; onPostResume repeats the
        // community code and the device call.
        Config.setLoginID(this, this.getAccount()?.getUserName())
        Config.setSSOKey(this, this.getAccount()?.getSsoKey())
        Config.setCommunityCode(this, this.getWKeyApp().getCurrentCommunity()?.getCode())
        plugin.getDevices()
        // A leftover update.apk from an earlier download is removed from the external cache each
        // time the screen is created.
        val updateFile = File(externalCacheDir, "update.apk")
        if (updateFile.exists()) {
            updateFile.delete()
        }

        // The update check reads its JSON from the testUrl resource and shows its dialog on Wi-Fi,
        // and forceUpdate runs on every creation of this screen.
        val builder = XdUpdateAgent.Builder()
        builder.setDebugMode(true)
        // 开启debug模式后可看到库的运行log
        builder.setJsonUrl(this.getResources().getString(R.string.testUrl))

        builder.setShowDialogIfWifi(true)

        // 设置各种Text（或者Res ID）
        builder.setDownloadText("立即下载")
        builder.setInstallText("立即安装(已下载)")
        builder.setLaterText("以后再说")
        builder.setHintText("版本更新")
        builder.setDownloadingText("正在下载")
        builder.setIconResId(R.mipmap.ic_launcher)
        val updateAgent = builder.build()
        updateAgent.forceUpdate(this)
        // Registration runs only when WXAction reports that the app is available.
        if (WXAction.getInstance(this).isWebchatAvaliable()) {
            WXAction.getInstance(this).regToWX()

        }

        // The push receiver, wake-up engine and config preferences are set up last; onDestroy
        // unregisters and releases the first two.
        registerMessageReceiver()
        myWakeUp = MyWakeUp.getInstance(this)
        sp = getSharedPreferences("config", Context.MODE_PRIVATE)
        editor = sp?.edit()
    }

    /**
     * Missing permissions collected in onCreate; the list is cleared at the start of each
     * onCreate.
     */
    private var toApplyList = ArrayList<String>()

    /**
     * Only request 123 is handled. Both branches create the recognizer and TTS engines bound to
     * this activity's handlers, so speech setup happens once the user answers, whatever the
     * answer. Only the first result is checked, and the empty arrays of a cancelled request count
     * as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            123 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("HomeActivity", "user granted the permission!");
                    myOffline = MyOffline.getInstance(this, this, handlerSpeech)
                    myTTs = MyTTs.getInstance(this, this, handlerTTS)
                } else {
                    Log.i("HomeActivity", "user denied the permission!");
                    myOffline = MyOffline.getInstance(this, this, handlerSpeech)
                    myTTs = MyTTs.getInstance(this, this, handlerTTS)
                }
                return
            }

            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * Marks the screen as in the foreground, allows recognizer restarts again, resumes wake-up,
     * and resumes listening if the speech popup stayed open while paused; exceptions are only
     * logged.
     */
    override fun onResume() {
        isForeground = true
        try {
            isAllowStart = 1
            myWakeUp?.start()
            if (popWindow_speech != null && popWindow_speech!!.isShowing()) {
                myOffline?.start()
            }
        } catch (ex: Exception) {
            Log.i("HomeActivity", "ddddaa00" + ex.message)
        }
        super.onResume()
    }

    /**
     * Each home menu entry records a click point with its own code before opening its page, and
     * the buffer string is passed as given. homeMenuService and icon_kefu open pages without
     * recording.
     */
    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.txt_currentCommunity -> {
                val intent = Intent(this, CommunitiesActivity::class.java)
                startActivity(intent)
            }
            R.id.icon_plus -> {
                // Posted to mHandler, whose handleMessage acts only on WHAT_ICON.
                Message.obtain(mHandler, ACTION_DEVELOPING).sendToTarget()
            }
            R.id.btnIM -> {
                btnIMClick()
            }
            R.id.homeMenuPay -> {
                var bufferUrl = "%7CA%7C%25B%25%5EC%5EQWER"
                saveClickFunPoint(bufferUrl, "INDEX_JF", "", "首页缴费")
                showWebPage("http://wx.vendor.example/rLife/jfPage.aspx?")

            }
            R.id.homeMenuHkeeper -> {
                var bufferUrl = "%7CA%7C%25B%25%5EC%5EQWER"
                saveClickFunPoint(bufferUrl, "INDEX_ZS", "", "首页专属")
                showWebPage("http://wx.vendor.example/rLife/hKeeper.aspx?")
            }
            R.id.homeMenuLife -> {
                var bufferUrl = "%7CA%7C%25B%25%5EC%5EQWER"
                saveClickFunPoint(bufferUrl, "INDEX_LR", "", "首页懒人")

                showWebPage("http://www.vendor-shop.example/main/superKey/m_index.aspx?project=rlife&")
            }
            R.id.homeMenuUnlock -> {
                var bufferUrl = "%7CA%7C%25B%25%5EC%5EQWER"
                saveClickFunPoint(bufferUrl, "INDEX_MJ", "", "首页门禁")
                oneKeyUnlock()
            }
            R.id.homeMenuService -> {
                showWebPage("http://wx.vendor.example/rlife/tspage.aspx?")
            }
            R.id.icon_kefu -> {
                //客服
                var bundle = Bundle()
                bundle.putString("Url", "http://www.vendor.example/tsjmpg")
                displayWebPage(bundle)
            }
            R.id.btnVoiceWakeup -> {
                showSpeechPop()
            }
        }
    }


    /**
     * Releases what onCreate and onRequestPermissionsResult set up: the device plugin, the push
     * receiver held in the companion object, and the three speech engines.
     */
    override fun onDestroy() {
        super.onDestroy()
        plugin.close()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        myWakeUp?.release()
        myOffline?.release()
        myTTs?.release()
    }

    /**
     * Registers the preference listener each time the screen resumes, paired with the unregister
     * in onPause, so banner and community changes rebuild views only while the screen is visible.
     * With a current community, the page, Config code, devices, SIP settings and vCards are
     * refreshed on every resume; without one, the community picker opens for result with request
     * code 0.
     */
    override fun onPostResume() {
        super.onPostResume()
        getWKeyApp().getDefaultPreferences()
                .registerOnSharedPreferenceChangeListener(this)

        val current = getWKeyApp().getCurrentCommunity()
        if (current != null) {
            Log.v(this.javaClass.getSimpleName(), "当前选择小区:" + current)
            this.findViewById<WIconicsTextView>(R.id.txt_currentCommunity).setText(getWKeyApp().getCurrentCommunity().getName())
            reloadHomePage()
            Config.setCommunityCode(this, getWKeyApp().getCurrentCommunity()?.getCode())
            plugin.getDevices()
            reloadSipConfig()

            getWKeyApp().downloadVCards()

        } else {
            startActivityForResult(Intent(this, CommunitiesActivity::class.java), 0)
        }
    }

     /**
      * Fetches the user's bound communities and stores them in the application as both houses and
      * communities. The subscription observes on an I/O thread, so accept does not run on the main
      * thread. When the screen was opened with isLogin set to 1, the extra is removed so the check
      * runs once, and if the current community's code matches none of the bound ones, the first
      * bound community becomes current. Errors go to RequestErrorConsumer.
      */
     private fun requestBindedCommunities() {
        setAccount(getMWKeyApp().getAccount())
        getAccount()?.run {
            ssoService
                    .getBindCommunitys(this.getUserName())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.io())
                    .subscribe(object : Consumer<BindedCommunitiesResult> {
                        override fun accept(bind: BindedCommunitiesResult) {
                            if (bind.code == 1) {
                                this@HomeActivity.getWKeyApp().setBindedHouses(bind.communities)
                                // Each entry is cast to Community for the second list.
                                this@HomeActivity.getWKeyApp().setBindedCommunities(bind.communities.map { it as Community }.toList())
                                intent.let {
                                    //如果是登录页跳过来的
                                    if (intent.getStringExtra("isLogin") == "1") {
                                        intent.removeExtra("isLogin")
                                        var isHaveFlag = 0;
                                        // Example: a current code B with bound codes A and C
                                        // leaves isHaveFlag at 0 and switches to A, while bound
                                        // codes A and B keep B.
                                        getWKeyApp().getBindedCommunities()?.forEach {
                                            if (getWKeyApp().getCurrentCommunity()?.getCode().equals(it.getCode())) {
                                                isHaveFlag = 1;
                                            }
                                        }
                                        if (isHaveFlag == 0) {
                                            this@HomeActivity.getWKeyApp().setCurrentCommunity(getWKeyApp().getBindedCommunities().get(0))
                                            Log.i("currentCommunity","小区名称11111："+getWKeyApp().getCurrentCommunity().getName())
                                        }
                                        Log.i("currentCommunity","小区名称："+getWKeyApp().getCurrentCommunity().getName())
                                    }
                                }
                            }
                        }
                    }, RequestErrorConsumer(this))

        }
    }

    /**
     * A code 1 response copies the DSS credentials and the central callee onto the current
     * community object and stores its cameras as the camera banner; any other body, including
     * none, stores an empty camera list. The current time is passed as the version, so each call
     * stores a newer version than the one before.
     */
    private fun reloadSipConfig() {
        val current = getWKeyApp().getCurrentCommunity()
        getAccount()?.let {

            sipService.getSipConifg(current.getCode(), it.getUserName()).enqueue(object : SimpleCallback<SipConfigResult>() {
                override fun onResponse(call: Call<SipConfigResult>, response: Response<SipConfigResult>) {
                    super.onResponse(call, response)
                    val result = response.body()
                    if (result != null && result.code == 1) {
                        current.setDssUserName(result.dssUserName)
                        current.setDssPassword(result.dssPassword)
                        current.setCentraCallee(result.centraCallee)
                        getWKeyApp().setBanner("camera", result.cameras, System.currentTimeMillis())
                    } else {
                        getWKeyApp().setBanner("camera", emptyList<BannerImageView>(), System.currentTimeMillis())
                    }
                }
            })
        }

    }

    /**
     * Creates a new receiver on each call and keeps it in the companion field that onDestroy
     * unregisters; the filter matches only MESSAGE_RECEIVED_ACTION.
     */
    fun registerMessageReceiver() {
        mMessageReceiver = MessageReceiver()
        val filter = IntentFilter()
        filter.priority = IntentFilter.SYSTEM_HIGH_PRIORITY
        filter.addAction(MESSAGE_RECEIVED_ACTION)
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter)
    }

    /**
     * Handles push broadcasts. Only extras whose pushAction is C001 act: a logout broadcast is
     * sent, then a non-cancelable dialog shows the title and message with relogin and logout
     * buttons, replacing any dialog already showing. A missing JSON key raises JSONException,
     * which is caught, and every other exception is swallowed, so a malformed push is dropped
     * without any log.
     */
    inner class MessageReceiver : BroadcastReceiver() {
        val homeActivity = this@HomeActivity

        override fun onReceive(context: Context, intent: Intent) {
            try {
                if (MESSAGE_RECEIVED_ACTION == intent.action) {
                    val msg = intent.getStringExtra(KEY_MESSAGE)
                    val extras = intent.getStringExtra(KEY_EXTRAS)
                    if (!ExampleUtil.isEmpty(extras)) {
                        try {
                            val extraJson = JSONObject(extras)

                            if (extraJson.length() > 0) {
                                when (extraJson.getString("pushAction")) {
                                    "C001" -> {
                                        getWKeyApp().localBroadcastManager.sendBroadcast(Intent("com.torroto.citylife.ACTION_LOGOUT"))
                                        val title = extraJson.getString("title")
                                        val url = extraJson.getString("url")
                                        val builder = CustomDialog.Builder(this@HomeActivity.getWKeyApp().getContext())
                                        // The title goes on the first line and the push message on
                                        // the second.
                                        builder.setMessage(String.format(Locale.CHINA, "%s\n%s", title, msg))

                                        builder.setNegativeButton(R.string.reLogin, RestartWelcomeListener(this))

                                        builder.setPositiveButton(R.string.logOut, ExitListener(this))

                                        customDialog?.let {
                                            if (it.isShowing) {
                                                it.dismiss()
                                            }
                                        }
                                        customDialog = builder.create()
                                        customDialog?.run {
                                            this.setCancelable(false)
                                            this.show()
                                        }
                                    }
                                }
                            }
                        } catch (e: JSONException) {

                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Undoes onResume and onPostResume: the listener is removed, the foreground flag cleared and
     * wake-up stopped, and isAllowStart is set to 0 before recognition and speech are cancelled,
     * so their callbacks cannot restart listening while paused. The popup itself stays open, so
     * onResume can resume listening in it.
     */
    override fun onPause() {
        super.onPause()
        getWKeyApp().getDefaultPreferences()
                .unregisterOnSharedPreferenceChangeListener(this)
        isForeground = false
        myWakeUp?.stop()
        isAllowStart = 0
        if (popWindow_speech != null && popWindow_speech!!.isShowing()) {
            myOffline?.cancel()
            myTTs?.stop()
        }

        Log.i("homeactivity", "onPause")
    }

    /**
     * Each banner version key rebuilds its group from the application's cache; the request methods
     * read the same keys as the version they send. A change of current_community copies it to the
     * base class, updates the label and reloads every group. Other keys are only logged.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        Log.d("Banner", "${key} reloaded")
        when (key) {
            "banner5_version" -> buildGroup5()
            "banner1_version" -> buildGroup1()
            "banner2_version" -> buildGroup2()
            "banner3_version" -> buildGroup3()
            "banner4_version" -> buildGroup4()
            "current_community" -> {
                setCurrentCommunity(getWKeyApp().getCurrentCommunity())
                this.findViewById<WIconicsTextView>(R.id.txt_currentCommunity).setText(getWKeyApp().getCurrentCommunity().getName())
                Log.i("currentCommunity","小区名称2："+getWKeyApp().getCurrentCommunity().getName())
                reloadHomePage()
            }
            "ggbanner_version" -> buildGGBanner()
        }
    }

    fun buildGroup1() {
    }

    private fun buildGroup2() {
    }

    /**
     * Picks which banner3 image is shown.
     */
    val random = Random()

    /**
     * Shows one image from the cached banner3 list: a random one when there are several, for
     * example nextInt(3) returns 0 to 2 for three items, otherwise the single item. With no cache
     * or an empty list, the image view keeps what it already showed.
     */
    private fun buildGroup3() {
        val items = getWKeyApp().getBanner<ArrayList<BannerImageView>>("banner3") {
            Group3BannerListType()
        }
        items?.run {
            Log.v("BuildGroup3", JSON.toJSONString(this))
            if (!this.isEmpty()) {
                val item = when {
                    size > 1 -> get(random.nextInt(size))
                    else -> this.first()
                }
                Picasso.with(this@HomeActivity)
                        .load(item.getImgurl())
                        .placeholder(R.drawable.banner)
                        .into(findViewById<ImageView>(R.id.group3))
            }
        }
    }

    private fun buildGroup4() {
    }

    /**
     * A missing cache becomes an empty list, so the pager always gets an adapter. The list is also
     * stored as the pager's tag for showWYBX, and a tapped icon travels through
     * onItemClickListener to mHandler. The indicator is hidden when the adapter reports at most
     * one page and shown otherwise.
     */
    private fun buildGroup5() {
        val items = getWKeyApp().getBanner<ArrayList<IconFontView>>("banner5") {
            Group5IconListType()
        } ?: Collections.emptyList()

        items.run {
            Log.v("BuildGroup5", JSON.toJSONString(this))
            findViewById<ViewPager>(R.id.group5_viewPager).tag = this
            findViewById<ViewPager>(R.id.group5_viewPager).adapter = GridViewPagerAdapter<IconFontView>(this@HomeActivity, this).apply {
                this.setMOnItemClickListener(onItemClickListener)
            }

            findViewById<CircleIndicator>(R.id.group5_indicator).setViewPager(findViewById<ViewPager>(R.id.group5_viewPager))

            if (findViewById<ViewPager>(R.id.group5_viewPager).getAdapter()!!.getCount() <= 1) {
                findViewById<CircleIndicator>(R.id.group5_indicator).setVisibility(View.GONE)
            } else {
                findViewById<CircleIndicator>(R.id.group5_indicator).setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * With cached items, each becomes a slide page whose click is passed to BannerClickListener
     * only when its type is 1; an empty cache falls back to the four fixed images from
     * getImageUrl. Either way the running timer is stopped, the slide and nav views are cleared,
     * and the slide restarts with a 4000 ms interval. With no cached list at all, nothing changes.
     */
    private fun buildGGBanner() {
        val items = getWKeyApp().getBanner<ArrayList<BannerImageView>>("ggbanner") {
            BannerListType()
        }
        items?.run {
            Log.i("BuildGGBanner", JSON.toJSONString(this))
            if (!this.isEmpty()) {
                listViews.clear()
                for (bannerItem in this) {
                    val url = bannerItem.getImgurl()
                    val imageView = ImageView(this@HomeActivity)
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
                    Picasso.with(this@HomeActivity)
                            .load(url)
                            .placeholder(R.drawable.home_banner1)
                            .into(imageView)
                    imageView.setOnClickListener {
                        when (bannerItem.getType()) {
                            "1" -> BannerClickListener(bannerItem, this@HomeActivity, this).onClick(it)
                        }
                    }
                    listViews.add(imageView)
                }
                try {
                    findViewById<HomeImgScroll>(R.id.homeBannerSlide).stopTimer()
                } catch (ex: Exception) {
                }

                findViewById<HomeImgScroll>(R.id.homeBannerSlide).removeAllViews()
                findViewById<LinearLayout>(R.id.homeBannerSlideNav).removeAllViews()
                findViewById<HomeImgScroll>(R.id.homeBannerSlide).start(this@HomeActivity, listViews, 4000, findViewById<LinearLayout>(R.id.homeBannerSlideNav))
            } else {
                getImageUrl()
                initViewPager()
                try {
                    findViewById<HomeImgScroll>(R.id.homeBannerSlide).stopTimer()
                } catch (ex: Exception) {
                }

                findViewById<HomeImgScroll>(R.id.homeBannerSlide).removeAllViews()
                findViewById<LinearLayout>(R.id.homeBannerSlideNav).removeAllViews()
                findViewById<HomeImgScroll>(R.id.homeBannerSlide).start(this@HomeActivity, listViews, 4000, findViewById<LinearLayout>(R.id.homeBannerSlideNav))
            }
        }
    }

    /**
     * Sends the tapped view's icon to mHandler as WHAT_ICON; it expects the view to be a
     * WIconicsTextView.
     */
    private val iconFontViewOnClickListener = View.OnClickListener {
        mHandler.obtainMessage(WHAT_ICON, (it as WIconicsTextView).getIconFontView()).sendToTarget()
    }

    /**
     * Turns a pager grid tap into a WHAT_ICON message carrying the adapter's item, which
     * handleMessage casts back to IconFontView.
     */
    private val onItemClickListener = AdapterView.OnItemClickListener {
        adapterView: AdapterView<*>, view: View, position: Int, l: Long ->
        Message.obtain(mHandler,
                WHAT_ICON,
                adapterView.getAdapter().getItem(position)).sendToTarget()
    }

    private val datasource: MutableList<IconFontView> = ArrayList()

    /**
     * Puts the IconFontView onto the row's WIconicsTextView and returns true after binding.
     */
    private val binder = SimpleObjectAdapter.ViewBinder<IconFontView> { _, view, data ->
        (view as WIconicsTextView).setIconFontView(data)
        true
    }

    fun requestGroup1() {
    }

    fun requestGroup2() {
    }

    /**
     * Sends the community code and the stored banner3 version, which defaults to 0 when none is
     * stored. Only a code 1 reply replaces the cache, together with its new version. Errors are
     * logged, and results arrive on an I/O thread.
     */
    fun requestGroup3() {
        ssoService
                .getCityZJGGBanner(getCurrentCommunity()?.getCode(), getWKeyApp().getDefaultPreferences().getLong("banner3_version", 0))
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .subscribe({
                    if (it.code === 1) {
                        getWKeyApp().setBanner("banner3", it.list, it.version)
                    }
                }, {
                    Log.e(this::class.java.simpleName, it.message, it)
                })
    }

    fun requestGroup4() {

    }

    /**
     * Follows the same pattern for the banner5 icon list that feeds buildGroup5 and showWYBX.
     */
    fun requestGroup5() {
        ssoService
                .getCityZXBanner(getCurrentCommunity()?.getCode(), getWKeyApp().getDefaultPreferences().getLong("banner5_version", 0))
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .subscribe({
                    if (it.code === 1) {
                        getWKeyApp().setBanner("banner5", it.list, it.version)
                    }
                }, {
                    Log.e(this::class.java.simpleName, it.message, it)
                })
    }

    /**
     * Follows the same pattern for the home slide list; the reply is logged before its code is
     * checked.
     */
    fun requestGGBanner() {
        Log.i("BuildGGBanner3", getCurrentCommunity()?.getCode())
        ssoService
                .getCityGGBanner(getCurrentCommunity()?.getCode(), getWKeyApp().getDefaultPreferences().getLong("ggbanner_version", 0))
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .subscribe({
                    Log.i("BuildGGBanner2", JSON.toJSONString(it))
                    if (it.code === 1) {
                        getWKeyApp().setBanner("ggbanner", it.list, it.version)
                    }
                }, {
                    Log.e(this::class.java.simpleName, it.message, it)
                })
    }

    /**
     * Starts every banner request; groups 1, 2 and 4 have empty request and build methods, so only
     * group 3, group 5 and the slide list reach the network.
     */
    fun reloadHomePage() {
        requestGroup1()
        requestGroup2()
        requestGroup3()
        requestGroup4()
        requestGroup5()
        requestGGBanner()
    }

    /**
     * Handles mHandler's WHAT_ICON messages. Type 1 icons map their what code to a native action,
     * and type 2 icons record a click point and open their URL; any other type is still reported
     * as handled. Messages with any other what return false.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (WHAT_ICON === msg.what) {
            val item = msg.obj as IconFontView
            when (item.getType()) {
                1 -> when (item.getWhat()) {
                    "KH0101" -> purifyWater()
                    "JJ0101" -> smartHome()
                    "KM0101" -> oneKeyUnlock()
                    "WY0101" -> {
                        // Loads the property telephone book for the current community and user; on
                        // success, each row of the data list becomes a CommunityTelBook stored on
                        // the application.
                        wyService.getTelBook("getTelBook", getWKeyApp().getCurrentCommunity().getWuyeCode(), getWKeyApp().getAccount().getUserName()).enqueue(object : SimpleCallback<Map<String, Any?>>() {
                            override fun onDataFail(call: Call<Map<String, Any?>>?, data: Response<Map<String, Any?>>?) {
                                super.onDataFail(call, data)
                            }

                            override fun onDataFinish(call: Call<Map<String, Any?>>?, data: Response<Map<String, Any?>>?) {
                                super.onDataFinish(call, data)
                            }

                            override fun onDataSuccess(call: Call<Map<String, Any?>>?, data: Map<String, Any?>?) {
                                super.onDataSuccess(call, data)
                                // data must hold a list of string maps under the key data; a
                                // missing field becomes a null property.
                                var result = (data!!.get("data")as List<Map<String,String?>>).map {map->
                                    CommunityTelBook().apply {
                                        typeName = map["typeName"]
                                        typeCode = map["typeCode"]
                                        name = map["name"]
                                        tel = map["tel"]
                                        floor = map["floor"]
                                        type = map["type"]
                                        address = map["address"]
                                        wuyeCode = map["wuyeCode"]
                                        projectCode = map["projectCode"]
                                    }
                                }

                                (this@HomeActivity.application as MWKeyApp).setTELBook(result)
                            }

                            // HandleMessageCallback sees the response before the base class
                            // dispatches it to the data callbacks above.
                            override fun onResponse(call: Call<Map<String, Any?>>, response: Response<Map<String, Any?>>) {
                                HandleMessageCallback(this@HomeActivity).onResponse(call, response)
                                super.onResponse(call, response)
                            }
                        })
                    }
                }
                // Recommended icons record the click under INDEX_ZXTJ with their own text before
                // the page opens.
                2 ->{
                    //保存点击记录

                    var bufferUrl="%7CA%7C%25B%25%5EC%5EQWER"
                    saveClickFunPoint(bufferUrl,"INDEX_ZXTJ","",item.getText())

                    showWebPage(item.getUrl())
                }
            }

            return true
        }
        return false
    }

    /**
     * Shows BindedCommunitiesFragment under TAG_BIND_COMMUNITY through changeFragment.
     */
    @Deprecated("已过时, 相应功能由CommunitiesActivity实现")
    fun displayBindCommunities() {
        changeFragment(TAG_BIND_COMMUNITY, BindedCommunitiesFragment())
    }

    /**
     * Starts the unlock screen with the community code, wuye code, name, user name and SSO key as
     * extras; a null value is put as a null extra. The key spellings, such as username and ssokey,
     * are the ones Unlock2MainActivity is given.
     */
    fun oneKeyUnlock() {

        var intent = Intent(this, Unlock2MainActivity::class.java)
        intent.putExtra("communityCode", getCurrentCommunity()?.getCode())
        intent.putExtra("wuyeCode", getCurrentCommunity()?.getWuyeCode())
        intent.putExtra("username", getAccount()?.getUserName())
        intent.putExtra("ssokey", getAccount()?.getSsoKey())
        intent.putExtra("communityName", getCurrentCommunity()?.getName())
        startActivity(intent)
        return
    }

    fun purifyWater() {
    }

    /**
     * Exposed through getHandler; it turns SimpleCallback.ERROR_REQUEST into a long toast and
     * leaves every other message unhandled.
     */
    private val handler = Handler(object : Handler.Callback {

            override fun handleMessage(msg: android.os.Message): Boolean {
                when {
                    SimpleCallback.ERROR_REQUEST == msg.what -> {
                        showLongToast("通信错误!")
                        return true
                    }
                    else -> return false // Event was *not* handled
                }
            }

        })

    fun smartHome() {
    }

    /**
     * Opens the fees screen. Its user key is userName, unlike the username key that oneKeyUnlock
     * sends, so each target must be given the key it reads.
     */
    fun fee() {
        var intent = Intent(this, FeesMainActivity::class.java)
        intent.putExtra("communityCode", getCurrentCommunity()?.getCode())
        intent.putExtra("wuyeCode", getCurrentCommunity()?.getWuyeCode())
        intent.putExtra("userName", getAccount()?.getUserName())
        intent.putExtra("ssokey", getAccount()?.getSsoKey())
        startActivity(intent)
    }

    private val moduleList = ArrayList<Module>()

    /**
     * Attaches the module click listener; the ?. call skips this when the layout has no such grid.
     */
    fun initViewModule() {
        val view = findViewById<CustomGridView>(R.id.gvModule)
        view?.setOnItemClickListener(moduleGridView_OnItemClickListener)
    }

    /**
     * Rebuilds the six fixed home modules in display order. The third argument is 1 for 缴费 and 开锁
     * and 2 for the web entries; 开锁 has an empty URL and code KM0101, and the last argument is the
     * click point code, such as INDEX_JF.
     */
    fun setModuleList() {
        moduleList.clear()
        val module_zs = Module(R.drawable.home_icon_hkeeper, "专属", 2, "ZS0101", "http://wx.vendor.example/rLife/hKeeper.aspx?", "INDEX_ZS")
        moduleList.add(module_zs)
        val module_lr = Module(R.drawable.home_icon_life, "懒人", 2, "LR0101", "http://www.vendor-shop.example/main/superKey/m_index.aspx?project=rlife", "INDEX_LR")
        moduleList.add(module_lr)
        val module_jf = Module(R.drawable.home_icon_pay, "缴费", 1, "JF0101", "http://wx.vendor.example/rLife/jfPage.aspx?", "INDEX_JF")
        moduleList.add(module_jf)
        val module_pg = Module(R.drawable.home_icon_pg, "拼购", 2, "PG0101", "http://www.vendor-shop.example/main/superKey/m_moreTg1.aspx?project=rlife", "INDEX_PG")
        moduleList.add(module_pg)
        val module_ks = Module(R.drawable.home_icon_ks, "开锁", 1, "KM0101", "", "INDEX_MJ")
        moduleList.add(module_ks)
        val module_ts = Module(R.drawable.home_icon_ts, "投诉", 2, "TS0101", "http://wx.vendor.example/rlife/tspage.aspx?", "INDEX_TS")
        moduleList.add(module_ts)
    }

    /**
     * Creates the adapter on the first call and attaches it to the grid; later calls hand the same
     * list back to the existing adapter.
     */
    fun bindModuleGridView() {
        if (mAdapter == null) {
            mAdapter = ModuleGridViewAdapter(this, moduleList)
            findViewById<CustomGridView>(R.id.gvModule).setAdapter(mAdapter)
        } else {
            mAdapter?.notifyDataSetChanged(moduleList)
        }
    }

    /**
     * Module taps go to handlerModule, not mHandler, so ModuleHandlerCallback rather than
     * handleMessage decides what a module does.
     */
    private val moduleGridView_OnItemClickListener = AdapterView.OnItemClickListener {
        adapterView: AdapterView<*>, view: View, position: Int, l: Long ->
        Message.obtain(handlerModule,
                WHAT_ICON,
                adapterView.getAdapter().getItem(position)).sendToTarget()
    }

    fun getModuleGridView_OnItemClickListener(): AdapterView.OnItemClickListener {
        return moduleGridView_OnItemClickListener
    }

    private val handlerModule = Handler(ModuleHandlerCallback(this))

    fun getHandlerModule(): Handler {
        return handlerModule
    }

    /**
     * sipService and ssoService come from the bindService delegate; wyService is created lazily,
     * on first use, with its fixed base address.
     */
    private val sipService: ISipManager by bindService()
    private val ssoService: ISingleSignOn by bindService()
    internal val wyService: IWYService by lazy {
        getWKeyApp().getWebRequest(IWYService::class.java, "http://wy.vendor.example/superkeyserver.ashx/")
    }

    /**
     * Shared across instances: isForeground is set by onResume and onPause, and mMessageReceiver
     * holds the receiver registered last.
     */
    companion object {
        /**
         * The what code that mHandler and handlerModule share for grid and icon taps.
         */
        val WHAT_ICON = 1
        val TAG_BIND_COMMUNITY = "TAG_BIND_COMMUNITY"
        var isForeground = false
        var mMessageReceiver: MessageReceiver? = null
        /**
         * The only action the push receiver's filter accepts; KEY_MESSAGE and KEY_EXTRAS name its
         * extras.
         */
        val MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION"
        val KEY_TITLE = "title"
        val KEY_MESSAGE = "message"
        val KEY_EXTRAS = "extras"
    }
}
