/*
 * Opens a banner's URL through HomeActivity when clicked, ignoring null, empty and "#" URLs so
 * placeholder banners do nothing.
 */
package com.torroto.citylife

import android.view.View

import com.torroto.citylife.web.model.BannerImageView

class BannerClickListener(private val banner: BannerImageView, private val activity: HomeActivity,
private val items: ArrayList<*>):View.OnClickListener{
    override fun onClick(v: View) {
        val url = banner.url
        if (url != null && url != "" && url != "#") {
            activity.showWebPage(url)
        }
    }
}
