/*
 * Hosts a web page for payments and links it to native features. Page scripts get this activity as
 * a JavaScript object named "android", whose methods start WeChat payments or open community and
 * shopping pages. The WebViewClient shows a loading dialog, replaces failed loads with a local
 * error page, sends tel: links to the dialer and passes other URLs to the Alipay SDK. File inputs
 * go through take(), which stores the page's callback in one of two fields and opens a chooser;
 * onActivityResult later returns the picked or captured Uri and clears that field. A layout
 * listener hides the module bar while the soft keyboard covers more than a third of the window.
 */
package com.torroto.citylife.fees.activity

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.alipay.sdk.util.H5PayResultModel
import com.torroto.citylife.CommunityActivity
import com.torroto.citylife.IWKeyApp
import com.torroto.citylife.R
import com.torroto.citylife.ShoppingActivity
import com.torroto.citylife.WKeyActivity
import com.torroto.citylife.web.model.Community
import com.torroto.citylife.wxapi.Config
import com.torroto.citylife.wxapi.WXAction
import com.torroto.citylife.fees.Config as FeesConfig

import java.io.File

import kotlin.text.Charsets

/**
 * The class is also the WebView's key listener, so back presses while the page has focus reach
 * onKey rather than going straight to the activity.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.KITKAT)
open class AlipayWebViewActivity : WKeyActivity(), View.OnKeyListener {

    /**
     * Loading dialog, non-null only between a page start and its finish, so a redirect that starts
     * another page reuses the dialog already showing instead of stacking a second one.
     */
    var dialog: ProgressDialog? = null

    /**
     * Callback of the single-Uri openFileChooser forms; set by those forms and cleared after one
     * answer in onActivityResult.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null

    /**
     * Callback of onShowFileChooser, which expects an array; answered by onActivityResultAboveL,
     * or with null when the chooser is cancelled.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null

    /**
     * Local page that onReceivedError loads in place of any page that fails.
     */
    val ERROR = "file:///android_asset/html/ERROR.html"

    /**
     * File Uri that take() reserves for a camera photo; it is sent to the page when a result
     * carries no data, since the camera writes into this file instead.
     */
    private var imageUri: Uri? = null

    /**
     * Request code for the location permission; only results with this code answer the stored
     * geolocation callback.
     */
    private val REQUEST_FINE_LOCATION = 1

    /**
     * Kept, together with the origin below, while the permission dialog is open, so the user's
     * answer can be passed to the page afterwards.
     */
    private var mGeolocationCallback: GeolocationPermissions.Callback? = null

    private var mGeolocationOrigin: String? = null

    /**
     * Request code of the chooser started by take(); results with other codes are ignored by
     * onActivityResult.
     */
    private val FILECHOOSER_RESULTCODE = 1

    /** Told when the user cancels a WeChat payment, from onCreate to onDestroy. */
    private val wxPayCancelled = object : BroadcastReceiver() {
        // Only shows a toast; the page itself is not reloaded or changed.
        override fun onReceive(context: Context, intent: Intent) {
            Toast.makeText(this@AlipayWebViewActivity, "您已取消微信支付!", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Sets up the WebView, loads the Url extra, then registers the WeChat cancel receiver and the
     * keyboard listener. A missing Url calls finish(), but the rest of this method still runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        val webView = findViewById<WebView>(R.id.webView)
        webView.setWebViewClient(webViewClient)
        webView.setWebChromeClient(object : WebChromeClient() {
            // Grants at once below Android M or when the permission is already held. Otherwise it
            // asks for the permission and keeps origin and callback for
            // onRequestPermissionsResult. When a rationale should be shown, no request or answer
            // is made here.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                val perm = Manifest.permission.ACCESS_FINE_LOCATION
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this@AlipayWebViewActivity, perm) ==
                        PackageManager.PERMISSION_GRANTED) {
                    // The last argument false means the grant is not retained for later visits by
                    // this origin.
                    callback.invoke(origin, true, false)
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this@AlipayWebViewActivity, perm)) {
                        ActivityCompat.requestPermissions(this@AlipayWebViewActivity, arrayOf(perm), REQUEST_FINE_LOCATION)
                        mGeolocationOrigin = origin
                        mGeolocationCallback = callback
                    }
                }
            }

            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {

                // Kept until onActivityResult; returning true tells the WebView this activity will
                // answer the callback.
                mUploadCallbackAboveL = filePathCallback

                take()
                return true
            }

            // Single-Uri forms: each stores its callback in mUploadMessage and opens the same
            // chooser, ignoring accept type and capture.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                mUploadMessage = uploadMsg
                take()
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                mUploadMessage = uploadMsg
                take()
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                mUploadMessage = uploadMsg
                take()
            }

        })
        // Routes key events from the WebView to onKey below.
        webView.setOnKeyListener(this)

        val settings = webView.getSettings()
        // JavaScript must be on for the "android" interface and the pages' own scripts to run.
        settings.setJavaScriptEnabled(true)
        settings.setUseWideViewPort(true)
        settings.setLoadWithOverviewMode(true)
        settings.setDomStorageEnabled(true)
        settings.setDatabaseEnabled(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        settings.setAppCacheEnabled(true)
        settings.setSupportZoom(true)

        // Exposes every @JavascriptInterface method of this activity to page scripts as
        // window.android.
        webView.addJavascriptInterface(this, "android")


        val url = intent.getStringExtra("Url")
        if (url == null) {
            finish()
        } else {
            Log.d(webView.javaClass.simpleName, url)
            findViewById<WebView>(R.id.webView).loadUrl(url)
        }

        val lbm = LocalBroadcastManager.getInstance(this)
        // Listens for local broadcasts with this action until onDestroy unregisters the receiver.
        lbm.registerReceiver(wxPayCancelled, IntentFilter("WXPayEntryActivity_-2"))

        findViewById<WebView>(R.id.webView).getViewTreeObserver().removeOnGlobalLayoutListener(myGlobalLayoutListener)

        // Built once per instance; the null check keeps a second listener from being attached.
        if (myGlobalLayoutListener == null) {
            myGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    //判断窗口可见区域大小
                    try {
                        val r = Rect()
                        //r将减去状态栏高度，获取到的是内容可见高度
                        window.decorView.getWindowVisibleDisplayFrame(r)
                        //获取屏幕的高度
                        val screenHeight = window.decorView.rootView.height
                        //如果两次高度不一致
                        if (oldBottom == null || r.bottom != oldBottom) {
                            //将当期的底部坐标赋给全局变量
                            oldBottom = r.bottom
                            //键盘高度
                            val height = screenHeight - r.bottom
                            // The keyboard counts as shown when the hidden part exceeds a third of
                            // the screen. Screen 1920 with visible bottom 1100 gives 820 > 640, so
                            // the bar is hidden; bottom 1800 gives 120, so it is shown again.
                            val isShown = height > screenHeight / 3
                            if (isShown) {
                                //键盘显示
                                val mgrid: LinearLayout
                                mgrid = findViewById(R.id.module_bar)
                                if (mgrid.getVisibility() == View.VISIBLE) mgrid.setVisibility(View.GONE)
                            } else {
                                val mgrid: LinearLayout
                                mgrid = findViewById(R.id.module_bar)
                                if (mgrid.getVisibility() == View.GONE) mgrid.setVisibility(View.VISIBLE)
                            }
                        }
                    } catch (ex: Exception) {
                    }

                }
            }
            findViewById<WebView>(R.id.webView).getViewTreeObserver().addOnGlobalLayoutListener(myGlobalLayoutListener)
        }

    }

    /**
     * Last visible bottom seen by the layout listener; it starts at 0, so the first layout with a
     * non-zero bottom always counts as a change.
     */
    private var oldBottom: Int?=0
    private var myGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Loads a new URL into the same WebView, as onNewIntent does after a WeChat payment; a null
     * URL finishes the activity instead.
     */
    fun loadURL(url: String?) {
        if (url == null) {
            finish()
        } else {
            Log.d(this.javaClass.simpleName, url)
            findViewById<WebView>(R.id.webView).loadUrl(url)
        }
    }


    /**
     * Location is allowed if any result is granted, and the callback kept by the prompt gets that
     * answer along with its origin.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_FINE_LOCATION) {
            var allow = false
            for (result in grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    allow = true
                    break
                }
            }
            if (mGeolocationCallback != null)
                mGeolocationCallback!!.invoke(mGeolocationOrigin, allow, false)
        }
    }

    protected override fun onPostResume() {
        super.onPostResume()
    }

    /**
     * Undoes the receiver and layout listener registrations made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wxPayCancelled)
        findViewById<WebView>(R.id.webView).getViewTreeObserver().removeOnGlobalLayoutListener(myGlobalLayoutListener)
    }

    /**
     * Only an intent flagged wxPaySuccess reloads the page. The flag is then removed, so the same
     * intent object does not match a second time.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)


        val url = intent?.getStringExtra("Url")
        val sourceFlag = intent?.getStringExtra("sourceFlag")
        if (sourceFlag == "wxPaySuccess") {
            loadURL(url)
            intent!!.removeExtra("sourceFlag")
        }


    }

    /**
     * Consumes back key events while the WebView has history, so the activity stays open.
     * Otherwise it returns false and normal back handling runs.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

        Log.e("setOnKeyListener", String.format("%d  canBack:%s", keyCode, findViewById<WebView>(R.id.webView).canGoBack()));

        if ((keyCode == KeyEvent.KEYCODE_BACK) && findViewById<WebView>(R.id.webView).canGoBack()) {
            // a press sends a down and an up: the page goes back once, on the down
            if (event?.action == KeyEvent.ACTION_DOWN) {
                // goBack runs as a message callback on wKeyApp.handler, not inside the key
                // dispatch itself.
                Message.obtain(wKeyApp.handler, { findViewById<WebView>(R.id.webView).goBack() }).sendToTarget()
            }
            return true
        }
        return false
    }

    /**
     * Answers whichever upload callback is pending; the array callback goes to
     * onActivityResultAboveL. For the single-Uri callback, a returned Uri is turned into a file
     * Uri when getPath finds a path. If no data came back, the camera was used, so imageUri is
     * sent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        var result: Uri? = null

        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (resultCode == Activity.RESULT_OK) {

                if (mUploadMessage == null && mUploadCallbackAboveL == null) {
                    return
                }
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.data
                }
                if (mUploadCallbackAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, intent)
                } else if (mUploadMessage != null) {
                    if (result != null) {
                        var path = getPath(applicationContext, result)
                        // a file the provider gives no path for goes on as its own Uri
                        val uri = if (path != null) Uri.fromFile(File(path)) else result
                        mUploadMessage?.onReceiveValue(uri)
                    } else {
                        mUploadMessage?.onReceiveValue(imageUri)
                    }
                    mUploadMessage = null
                }

            } else {
                // A cancelled chooser answers the array callback with null, which lets the page
                // open the chooser again later.
                mUploadCallbackAboveL?.onReceiveValue(null)
                mUploadCallbackAboveL = null
            }
        }
    }

    /**
     * Builds the array for the array callback. A result with no data means a camera photo, so
     * [imageUri] is used; several picks fill it from clipData. If nothing is found, imageUri is
     * sent, so the callback is answered once and cleared on every path.
     */
    @TargetApi(Build.VERSION_CODES.BASE)
    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return;
        }
        var results: Array<Uri>? = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                results = arrayOf(imageUri!!);
            } else {
                val dataString = data.dataString;
                val clipData = data.clipData;

                if (clipData != null) {
                    results = Array(clipData.getItemCount(), {
                        num -> clipData.getItemAt(num).getUri()
                    });
                }

                // Checked after clipData, so a result carrying both ends up as the single data
                // Uri.
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString));
                }
            }
        }
        if (results != null)
        {
            mUploadCallbackAboveL?.onReceiveValue(results)
            mUploadCallbackAboveL = null
        }
        else
        {
            results = arrayOf(imageUri!!)
            mUploadCallbackAboveL?.onReceiveValue(results)
            mUploadCallbackAboveL = null
        }

    }

    /**
     * Opens a chooser whose main entry picks an image and whose extra entries are each camera app.
     * Each camera is told to write to a new timestamped JPEG under Pictures/MyApp, and imageUri
     * keeps that file for onActivityResult.
     */
    private fun take() {
        // Asks for storage write access without waiting for the answer; the chooser is started
        // right away.
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)

        val imageStorageDir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyApp")

        if (!imageStorageDir.exists())
        {
            imageStorageDir.mkdirs()
        }
        // A name such as IMG_1500000000000.jpg, so each call reserves a new file.
        val file = File(imageStorageDir.toString() + File.separator + "IMG_" + System.currentTimeMillis().toString() + ".jpg")

        imageUri = Uri.fromFile(file)

        val cameraIntents = ArrayList<Intent>()
        val captureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        val listCam = packageManager.queryIntentActivities(captureIntent, 0)
        for (res in listCam) {
            val packageName = res.activityInfo.packageName
            // One copy of the capture intent per camera app, pinned to that component, so each
            // appears as its own chooser entry.
            val i = Intent(captureIntent)
            i.setComponent(ComponentName(res.activityInfo.packageName, res.activityInfo.name))
            i.setPackage(packageName)
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            cameraIntents.add(i)
        }

        // Filesystem
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.setType("image/*")

        // Chooser of filesystem options
        val chooserIntent = Intent.createChooser(i, "请选择图片")

        // Add the camera options
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toTypedArray<Parcelable>())

        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE)
    }

    /**
     * Turns a Uri into a file system path, or null. Document Uris are resolved by their provider,
     * other content Uris by the _data column, and file Uris by their path.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun getPath(context: Context, uri: Uri): String? {

        val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // An id like primary:DCIM/a.jpg splits into primary and DCIM/a.jpg, giving the
                // external storage directory plus /DCIM/a.jpg; other volume types fall through to
                // null.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }

            } else if (isDownloadsDocument(uri)) {
                // DownloadsProvider
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id))

                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                // MediaProvider
                val docId = DocumentsContract.getDocumentId(uri)
                // An id like image:17 selects the images table and row _id 17; a type other than
                // image, video or audio leaves contentUri null.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                var contentUri: Uri? = null
                if ("image" == type) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else if ("video" == type) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else if ("audio" == type) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                val selection = "_id=?"
                val selectionArgs = arrayOf(split[1])

                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // MediaStore (and general)
            return getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // File
            return uri.path
        }

        return null
    }


    /**
     * Reads the _data column of the first matching row. It returns null when the query gives no
     * cursor or no rows, and the cursor is closed either way.
     */
    fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(column)
        var result: String? = null
        try {
            cursor = context.getContentResolver().query(uri!!, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val column_index = cursor.getColumnIndexOrThrow(column)
                result = cursor.getString(column_index)
            }
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Each of these checks compares the Uri authority with one system document provider.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }


    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }


    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    @JavascriptInterface
    public fun htmlCallMainView() {
        if (this is WKeyActivity)
            this.mainActivity()
    }

    @JavascriptInterface
    fun htmlGotoBindFC() {
        Log.d("htmlGotoBindFC", "htmlGotoBindFC")
        if (this is WKeyActivity)
            this.gotoBindFC()
    }

    /**
     * Checks that WeChat is installed, then that it supports payment. Only then does it record the
     * payment type and call prepay with the page's parameters; each failed check shows its own
     * toast.
     */
    @JavascriptInterface
    fun btnWXPayClick(parameters: String): Unit {
        if (WXAction.getInstance(this).isWebchatAvaliable()) { //是否装了微信
            if (WXAction.getInstance(this).isSupportWXPay()) { //判断当前版本是否支持微信支付
                Config.setWXPayType(this, "ShopPayment");
                WXAction.getInstance(this).prepay(this, parameters)
            } else {
                Toast.makeText(this, R.string.wx_error_lowVersion2,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.wx_error_uninstalled,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the shop home in ShoppingActivity with community and account in the query. The intent
     * carries sourceFlag wxPaySuccess, the flag that onNewIntent here checks.
     */
    @JavascriptInterface
    fun htmlCallHome() {
        val com:Community = (this.application as IWKeyApp).getCurrentCommunity()
        val account = (this.application as IWKeyApp).account

        val url = "http://www.shop.example/main/superKey/m_index.aspx?project=rlife&isReturnHome=1&community="+com.code+"&wuyeCode="+com.wuyeCode+"&username="+account.userName+"&ssoKey="+account.ssoKey


        // Logs only the part before &ssoKey=, so the key and anything after it stay out of the
        // log.
        Log.i("handleMessage", url.substringBefore("&ssoKey="))

        val intent = Intent(this, ShoppingActivity::class.java)
        intent.putExtra("Url", url)
        intent.putExtra("sourceFlag", "wxPaySuccess")

        startActivity(intent)


    }

    // 物业缴费UI
    @JavascriptInterface
    fun btnWXPayClick_propertyPayment(parameters: String,returnURL: String) {
        // Unlike btnWXPayClick, the parameters arrive Base64-encoded and are decoded as UTF-8
        // first. The return URL is stored along with the payment type.
        var data = Base64.decode(parameters, android.util.Base64.DEFAULT)
        var parameters = String(data, Charsets.UTF_8)
        if (WXAction.getInstance(this).isWebchatAvaliable()) { //是否装了微信
            if (WXAction.getInstance(this).isSupportWXPay()) { //判断当前版本是否支持微信支付
                Config.setWXPayType(this, "RYPropertyPayment")
                Config.setReturnURL(this, returnURL)
                WXAction.getInstance(this).prepay(this, parameters)
            } else {
                Toast.makeText(this, R.string.wx_error_lowVersion2,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.wx_error_uninstalled,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    fun htmlCallHome_propertyPayment() {
        val com:Community = (this.application as IWKeyApp).getCurrentCommunity()
        val account = (this.application as IWKeyApp).account

        val url = "http://wx.community.example/rlife/index.aspx?isReturnHome=1&community="+com.code+"&wuyeCode="+com.wuyeCode+"&username="+account.userName+"&ssoKey="+account.ssoKey


        Log.i("handleMessage", url.substringBefore("&ssoKey="))

        val intent = Intent(this, CommunityActivity::class.java)
        intent.putExtra("Url", url)
        intent.putExtra("sourceFlag", "wxPaySuccess")

        startActivity(intent)


    }

    val webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Only the first start of a load creates and shows the dialog; later starts before
            // onPageFinished leave it as it is.
            if (dialog == null) {
                dialog = ProgressDialog(
                    this@AlipayWebViewActivity,
                    R.style.loading_dialog
                )
                dialog?.show()
                dialog?.setContentView(R.layout.view_progress)
                // The view is disabled while loading; onPageFinished enables it again when it
                // dismisses the dialog.
                view.isEnabled = false
            }
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
                view.isEnabled = true
            }
            // Cleared even when the dialog was not showing, so the next page start creates a new
            // one.
            dialog = null
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            var string = String.format("%d  %s  %s", errorCode,  description, failingUrl)
            Log.e("onReceivedError", string);
            // Loads the local error page into the same view; the failing URL only appears in the
            // log.
            view.loadUrl(ERROR);
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // tel: links open the dialer and are kept out of the WebView. Any other URL goes to
            // the Alipay SDK interceptor, and its return value is passed back as the answer.
            val isIntercepted= if (url.startsWith("tel:")) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                this@AlipayWebViewActivity.startActivity(intent)
                true
            } else {
                PayTask(this@AlipayWebViewActivity)
                    .payInterceptorWithUrl(url,
                        true,
                        object:H5PayCallback {
                            // Every pay result finishes the activity; a non-empty return URL first
                            // sets the fees refresh flag to "1".
                            override fun onPayResult(result:H5PayResultModel) {
                                val returnUrl = result.returnUrl

                                if (!TextUtils.isEmpty(returnUrl)) {
                                    FeesConfig.setIsRefresh(this@AlipayWebViewActivity, "1")
                                    finish()
                                } else {
                                    finish()
                                }
                            }
                        })// 支付宝支付结果的判定
            }
            return isIntercepted
        }
    }
}
