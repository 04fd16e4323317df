/*
 * Shows the user's profile screen. onCreate starts two requests, on new threads: user info from
 * the property service and the head portrait from the SSO service. Their results are applied on
 * the main thread to the rating bar, the score and count labels, and the avatar. onPostResume
 * redraws the nickname, avatar and mobile number, and wires the menu items. Most items log a click
 * point before opening a fragment, a dialog or an activity. onClick handles the web-page items:
 * each view's tag holds a page path that is built into a URL and displayed.
 */
package com.torroto.citylife

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.torroto.citylife.my.view.MyCustomDialog
import com.torroto.citylife.unlock.activity.AuthManageActivity
import com.torroto.citylife.web.IPropertyService
import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.widget.CircleImageView
import com.torroto.citylife.widget.WIconicsDrawableTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class MeActivity : WKeyActivity(), View.OnClickListener {
    /**
     * The two services use different app references and base URLs. Both are lazy, so they are
     * created on their first use in onCreate.
     */
    val ssoService: ISingleSignOn by lazy {
        mWKeyApp.getWebRequest(ISingleSignOn::class.java, "https://open.sso-service.example/SuperKeySSOServiceManage/")
    }
    val propertyService: IPropertyService by lazy {
        wKeyApp.getWebRequest(IPropertyService::class.java, "https://www.property-service.example/")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me)

        propertyService.getUserInfo("getUserInfo", wKeyApp.account.userName, wKeyApp.account.ssoKey)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // A missing or null status counts as false, and then the screen is left
                    // unchanged.
                    if (it["status"] as Boolean? ?: false) {
                        val ratingBar: RatingBar = findViewById(R.id.ratingBar)
                        // The same memberLevel sets both the star count and the rating, so all
                        // stars are filled. For example, 3.0 gives 3 stars with rating 3. A
                        // missing memberLevel gives 1 and 1.
                        ratingBar.numStars = (it["memberLevel"] as Number?)?.toInt() ?: 1
                        ratingBar.rating = (it["memberLevel"] as Number?)?.toFloat() ?: 1f
                        val scores: TextView = findViewById(R.id.scores)
                        // toInt drops any fraction, so a score of 12.0 is shown as "12".
                        scores.text = ((it["scores"] as Number?)?.toInt()).toString()
                        val hbCount: TextView = findViewById(R.id.hbCount)
                        hbCount.text = ((it["hbCount"] as Number?)?.toInt()).toString()
                    }
                }, Consumer {
                    Log.e("propertyService", "获取用户信息失败", it)
                    showLongToast("获取用户信息失败！")
                })

        ssoService.getHeadPortrait(wKeyApp.account.userName)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Only a Double equal to 1.0 passes. A missing result becomes the Int 0, which
                    // never equals 1.0.
                    if ((it["result"] as Double? ?: 0) == 1.0) {
                        val account = mWKeyApp.account
                        // The account is assigned back after its avatar is changed, so the account
                        // setter runs with the new value.
                        account.avatar = it["headportrait"] as String?
                        mWKeyApp.account = account
                        // A null or empty avatar shows the launcher icon.
                        if (account.avatar.isNullOrEmpty()) {
                            findViewById<CircleImageView>(R.id.avatar).setImageResource(R.mipmap.ic_launcher)
                        } else {
                            // Any exception while decoding the text or building the bitmap falls
                            // back to the launcher icon.
                            try {
                                val bytes = Base64.decode(account.avatar, Base64.DEFAULT)
                                findViewById<CircleImageView>(R.id.avatar).setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                            } catch (e: Exception) {
                                e.printStackTrace()
                                findViewById<CircleImageView>(R.id.avatar).setImageResource(R.mipmap.ic_launcher)
                            }
                        }
                    }
                }, Consumer {
                    Log.e("getHeadPortrait", "获取用户头像失败", it)
                    showLongToast("获取用户头像失败！")
                })

        // onCreate handles the launching intent here, and onNewIntent handles an intent delivered
        // to an instance that is already running. In both cases houses is opened before add_house.
        if (intent?.getStringExtra("sourceFlag") == "htmlGotoBindFC") {
            changeFragment("houses", MyHousesFragment())
            changeFragment("add_house", AddHouseFragment())
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // This uses the parameter, because the activity's stored intent is not replaced here.
        if (intent?.getStringExtra("sourceFlag") == "htmlGotoBindFC") {
            changeFragment("houses", MyHousesFragment())
            changeFragment("add_house", AddHouseFragment())
        }
    }

    /**
     * This runs after every resume, so the header and all listeners are rebuilt each time the
     * screen returns and pick up any change to the nickname or avatar.
     */
    override fun onPostResume() {
        super.onPostResume()
        // The header reads its account from OxmManager, while the mobile number below is read from
        // the activity's account.
        val user = OxmManager.getInstance().account
        findViewById<WIconicsDrawableTextView>(R.id.me).setSelected(true)
        // An empty nickname leaves the text that the layout already shows.
        if (!user.nickname.isNullOrEmpty()) {
            findViewById<TextView>(R.id.nickname).text = user.nickname
        }
        if (user.avatar.isNullOrEmpty()) {
            findViewById<CircleImageView>(R.id.avatar).setImageResource(R.mipmap.ic_launcher)
        } else {
            try {
                val bytes = Base64.decode(user.avatar, Base64.DEFAULT)
                findViewById<CircleImageView>(R.id.avatar).setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            } catch (e: Exception) {
                e.printStackTrace()
                findViewById<CircleImageView>(R.id.avatar).setImageResource(R.mipmap.ic_launcher)
            }
        }
        findViewById<TextView>(R.id.mobile).text = account?.userName
        findViewById<RelativeLayout>(R.id.item_me).setOnClickListener {
            // The first argument is the same in every saveClickFunPoint call. The code and the
            // module label identify which item was clicked.
            saveClickFunPoint("%7CA%7C%25B%25%5EC%5EQWER", "MY_INFO", "", "我的－个人信息")
            changeFragment("mysettings", MySettingsFragment())
        }
        findViewById<TextView>(R.id.item_my_house).setOnClickListener {
            saveClickFunPoint("%7CA%7C%25B%25%5EC%5EQWER", "MY_FC", "", "我的－我的房产")
            changeFragment("houses", MyHousesFragment())
        }
        findViewById<TextView>(R.id.item_qrCode).setOnClickListener {
            saveClickFunPoint("%7CA%7C%25B%25%5EC%5EQWER", "MY_EWM", "", "我的－APP下载二维码")
            val alertDialogBuilder = MyCustomDialog.Builder(this)
            alertDialogBuilder.setMessage("APP二维码下载")
            val alertDialog = alertDialogBuilder.create()
            // Because the dialog is not cancelable, the back key does not close it.
            alertDialog.setCancelable(false)
            alertDialog.show()
        }
        // The app's own package is always installed, so the version name is read directly.
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.item_about).text = "版本: ${pInfo.versionName}"
        findViewById<TextView>(R.id.logout).setOnClickListener {
            // The logout broadcast is sent before navigation. CLEAR_TASK with NEW_TASK empties the
            // task, so the back key cannot return to this screen after finish.
            wKeyApp.localBroadcastManager.sendBroadcast(Intent("com.torroto.citylife.ACTION_LOGOUT"))
            val intent = Intent(this, WelcomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
        findViewById<TextView>(R.id.exit).setOnClickListener {
            val intent = Intent(this, ExitActivity::class.java)
            // EXCLUDE_FROM_RECENTS keeps ExitActivity's task out of the recent-apps list.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            startActivity(intent)
        }
        findViewById<TextView>(R.id.item_authManage).setOnClickListener {
            saveClickFunPoint("%7CA%7C%25B%25%5EC%5EQWER", "MY_MJSQ", "", "我的－门禁授权")
            itemAuthMangeClick()
        }
    }

    /**
     * The when block only chooses a log code. Ids it does not list skip logging but still open
     * their page.
     */
    override fun onClick(view: View) {
        var logCode = ""
        var logModulename = ""
        when (view.id) {
            R.id.my_fw -> {
                logCode = "MY_FW"
                logModulename = "我的－我的服务"
            }
            R.id.my_zx -> {
                logCode = "MY_ZX"
                logModulename = "我的－我的咨询"
            }
            R.id.my_dd -> {
                logCode = "MY_DD"
                logModulename = "我的－我的订单"
            }
            R.id.my_pl -> {
                logCode = "MY_PL"
                logModulename = "我的－我的评论"
            }
            R.id.my_shdz -> {
                logCode = "MY_SHDZ"
                logModulename = "我的－收货地址"
            }
            R.id.my_yjfk -> {
                logCode = "MY_YJFK"
                logModulename = "我的－意见反馈"
            }
            R.id.my_gwc -> {
                logCode = "MY_GWC"
                logModulename = "我的－购物车"
            }
            R.id.my_help -> {
                logCode = "MY_HELP"
                logModulename = "我的－帮助"
            }
            R.id.my_hyk -> {
                logCode = "MY_HYK"
                logModulename = "我的－会员卡"
            }
        }
        if (logCode != "") {
            saveClickFunPoint("%7CA%7C%25B%25%5EC%5EQWER", logCode, "", logModulename)
        }
        // Every view routed here must carry a String tag, or this cast throws.
        val pageUrl = view.tag as String
        val url = buildWebPageUrl(pageUrl, currentCommunity?.wuyeCode, account?.userName, account?.ssoKey)
        Log.i("handleMessage", url)
        val bundle = Bundle()
        // The parameter is appended with "&", so the built URL is expected to already contain a
        // query part.
        bundle.putString("Url", url + "&project=rlife")
        displayWebPage(bundle)
    }

    /**
     * The extras are null when there is no current community or account.
     */
    fun itemAuthMangeClick() {
        val intent = Intent(this, AuthManageActivity::class.java)
        intent.putExtra("community", currentCommunity?.wuyeCode)
        intent.putExtra("username", account?.userName)
        intent.putExtra("ssokey", account?.ssoKey)
        startActivity(intent)
    }

    /**
     * This only changes the displayed image. The stored account avatar is left as it is.
     */
    fun updateAvatar(bitmap: Bitmap) {
        val avatar = findViewById<CircleImageView>(R.id.avatar)
        avatar.setImageBitmap(bitmap)
    }
}
