/*
 * Runs the account settings screen, which shows the stored avatar (a Base64 image string) and
 * nickname and opens the nickname and password screens through MeActivity. Tapping the avatar row
 * opens a bottom popup. The camera path may first ask for the CAMERA permission (request 202),
 * then captures into the capture file (request 1); the gallery path picks an image (request 2).
 * Both sources go to cropPhoto, whose result (request 3) is read from uritempFile, re-encoded as
 * Base64 PNG and uploaded through ssoService. When the server answers with code 1, the account and
 * MeActivity get the new avatar.
 */
package com.torroto.citylife

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.torroto.citylife.common.SimpleCallback
import com.torroto.citylife.web.ISingleSignOn
import com.torroto.citylife.web.model.JsonResult
import com.torroto.citylife.widget.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException

import retrofit2.Call
import retrofit2.Response

class MySettingsFragment : WKeyFragment(), View.OnClickListener {

    /**
     * The popup last shown, kept so its button listeners can close it; it is assigned only after
     * showAtLocation.
     */
    private var pop: PopupWindow? = null
    /**
     * The camera writes the full photo here; it is deleted once the upload is enqueued.
     */
    private val capture: File by lazy { File(Environment.getExternalStorageDirectory(), "capture.jpg") }

    private val ssoService: ISingleSignOn by lazy {
        wKeyApp.getWebRequest(ISingleSignOn::class.java, "https://open.service.example/SuperKeySSOServiceManage/")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.item_avatar -> showPopupWindow()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_my_settings, container, false)
        // Removes this fragment from the activity's back stack at once, returning to the screen
        // below.
        v.findViewById<ImageView>(R.id.back).setOnClickListener {
            activity!!.supportFragmentManager.popBackStackImmediate()
        }
        v.findViewById<View>(R.id.item_avatar).setOnClickListener(this)

        val avatarView = v.findViewById<ImageView>(R.id.avatar)
        val ava = wKeyApp.account.avatar
        if (ava != null) {
            // Malformed Base64 makes decode throw and lands in the catch; bytes that are not an
            // image make decodeByteArray return null. Both cases show the launcher icon.
            try {
                val bytes = Base64.decode(ava, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null)
                    avatarView.setImageBitmap(bitmap)
                else
                    avatarView.setImageResource(R.mipmap.ic_launcher)
            } catch (e: Exception) {
                Log.e("avar", e.message, e)
                avatarView.setImageResource(R.mipmap.ic_launcher)
            }
            if (ava == null)
                avatarView.setImageResource(R.mipmap.ic_launcher)
        } else {
            avatarView.setImageResource(R.mipmap.ic_launcher)
        }
        v.findViewById<View>(R.id.item_nickname).setOnClickListener {
            (activity as MeActivity).changeFragment("nickname", NicknameFragment())
        }
        val nicknameView = v.findViewById<TextView>(R.id.nickname)
        val nickname = wKeyApp.account.nickname
        // Shows a placeholder label when the account has no nickname.
        nicknameView.text = nickname ?: "昵称"

        v.findViewById<View>(R.id.item_password).setOnClickListener {
            (activity as MeActivity).changeFragment("password", PasswordFragment())
        }
        return v
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    fun showPopupWindow() {
        // A new popup is built on every tap: full width, with the height of its content.
        val pop = PopupWindow(activity)
        pop.width = ViewGroup.LayoutParams.MATCH_PARENT
        pop.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // An empty background drawable together with focusable and outside-touchable lets a tap
        // outside the popup or the back key close it.
        pop.setBackgroundDrawable(BitmapDrawable())
        pop.isFocusable = true
        pop.isOutsideTouchable = true

        var mPopView: View = LayoutInflater.from(activity).inflate(R.layout.window_avatar, null)
        mPopView.findViewById<Button>(R.id.camera).setOnClickListener {
            // Without the permission, the capture is started later by onRequestPermissionsResult
            // under code 202; with it, the camera writes straight into the capture file under code
            // 1.
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 202)
            else
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capture)), 1)
            // The popup is closed in both branches, so the window's dim is undone by the dismiss
            // listener.
            this@MySettingsFragment.pop?.dismiss()
        }
        mPopView.findViewById<Button>(R.id.gallery).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2)
            this@MySettingsFragment.pop?.dismiss()
        }
        mPopView.findViewById<Button>(R.id.cancel).setOnClickListener {
            this@MySettingsFragment.pop?.dismiss()
        }
        pop.contentView = mPopView
        // dim the activity window while the popup is shown
        var lp = activity!!.window.attributes
        // At 0.7 the screen behind the popup dims; onDismiss puts it back to 1 however the popup
        // closes.
        lp.alpha = 0.7f
        activity!!.window.attributes = lp
        pop.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                lp = activity!!.window.attributes
                lp.alpha = 1f
                activity!!.window.attributes = lp
            }
        })
        //设置popupwindow显示位置（从底部弹出）       
        pop.showAtLocation(view!!.findViewById<RelativeLayout>(R.id.item_avatar), Gravity.BOTTOM, 0, 0)
        this@MySettingsFragment.pop = pop
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            202 -> {
                // Only CAMERA is asked for, so one granted entry is enough; a denial does nothing.
                if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                    startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capture)), 1)
                }
            }
        }
    }

    /**
     * The same fixed path that cropPhoto assigns; case 3 of onActivityResult reads the cropped
     * image from it.
     */
    var uritempFile: Uri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().path + "/" + "small.jpg")

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.e("activityResult", "$requestCode,  $resultCode, $intent, ${intent?.extras}")
        // Cancelled or failed steps end the flow silently.
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                1 -> {
                    // The camera returns no data of its own; the photo is already in the capture
                    // file.
                    cropPhoto(Uri.fromFile(capture))
                }
                2 -> {
                    // The picked image's URI comes in the result intent; a null intent passes null
                    // on to the crop step.
                    cropPhoto(intent?.data)
                }
                3 -> {
                    // No file (the crop app ignored the output extra) or no image in it: the upload fails.
                    val bitmap = try {
                        BitmapFactory.decodeStream(activity!!.contentResolver.openInputStream(uritempFile))
                    } catch (e: FileNotFoundException) {
                        null
                    }
                    if (bitmap == null) {
                        showLongToast("修改头像失败！")
                        return
                    }
                    Log.e("Bitmap", "${bitmap.width},  ${bitmap.height}")
                    val avatarImage = bitmap
                    val stream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value 100 has no effect; the resulting
                    // Base64 string is both uploaded and stored as the account avatar.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val imageByte = stream.toByteArray()
                    val imageString = Base64.encodeToString(imageByte, Base64.DEFAULT)
                    val call = ssoService.updateLoginPersonelInfo(wKeyApp.account.userName, "", imageString)
                    // The answer may come after the user has left this screen (the fragment is then
                    // detached), so it goes to the Me screen that asked.
                    val ac = activity as MeActivity
                    call.enqueue(object : SimpleCallback<JsonResult>() {
                        override fun onResponse(call: Call<JsonResult>, response: Response<JsonResult>) {
                            super.onResponse(call, response)
                            val body = response.body()
                            // A missing body or code 0 shows the failure toast, code 1 applies the
                            // new avatar, and any other code gives no feedback.
                            if (body == null || body.code == 0) {
                                ac.showLongToast("修改头像失败！")
                            } else if (body.code == 1) {
                                // Sets the avatar on the current account object and assigns that
                                // object back to the application.
                                ac.wKeyApp.account = ac.wKeyApp.account.apply {
                                    avatar = imageString
                                }
                                // With the fragment's view already gone, view is null and only the
                                // activity's avatar is updated.
                                view?.findViewById<CircleImageView>(R.id.avatar)?.setImageBitmap(avatarImage)
                                ac.updateAvatar(avatarImage)
                            }
                        }

                        override fun onFailure(call: Call<JsonResult>, t: Throwable) {
                            super.onFailure(call, t)
                            ac.showLongToast("修改头像失败！")
                        }
                    })

                    // Runs right after the upload is enqueued, whatever its outcome; after a
                    // gallery pick there may be no such file, and then delete just returns false.
                    capture.delete()
                }

            }
        }
    }

    fun cropPhoto(uri: Uri?) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 192)
        intent.putExtra("outputY", 192)
        // Resets the shared output path that case 3 reads; the output extra asks the crop app to
        // write there instead of returning the image in the intent.
        uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().path + "/" + "small.jpg")
        intent.putExtra("output", uritempFile)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        // Request code 3 sends the cropped result to the upload branch of onActivityResult.
        startActivityForResult(intent, 3)
    }
}
