/*
 * Inflates a page with a back button and a WebView that loads the fragment's "Url" argument. Back
 * pops the activity's fragment back stack, which undoes a tagged WKeyActivity.changeFragment.
 */
package com.torroto.citylife

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the page of its "Url" argument.
 */
class WebPageFragment : WKeyFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_web_page, container, false)
        v.findViewById<View>(R.id.back).setOnClickListener {
            activity!!.supportFragmentManager.popBackStackImmediate()
        }
        val webView = v.findViewById<WebView>(R.id.webView)
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(arguments!!.getString("Url"))
        return v
    }
}
