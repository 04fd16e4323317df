/*
 * Base fragment giving subclasses toast helpers and the app-wide IWKeyApp and account, reached
 * through the host activity.
 */
package com.torroto.citylife

import android.support.v4.app.Fragment
import android.view.View
import android.widget.Toast

import com.torroto.citylife.web.model.Account
import com.torroto.citylife.web.model.Community

open class WKeyFragment : Fragment(), IWKey {

    override fun getWKeyApp(): IWKeyApp {
        // Throws if the fragment is detached (activity is null) or the application does not
        // implement IWKeyApp.
        return activity!!.application as IWKeyApp
    }

    override fun showShortToast(text: String?) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    override fun showLongToast(text: String?) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Fetched on first access only, which must happen while attached; later reads return that same
     * object.
     */
    val account: Account by lazy {
        getWKeyApp().account
    }

    /** The fragment's view; support-fragment 28 has no requireView(). */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    var currentCommunity: Community? = null
        get
        set
}
