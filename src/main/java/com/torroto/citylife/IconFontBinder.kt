/*
 * Binds an IconFontView to a cell: the item becomes the view tag and is handed to the text1
 * WIconicsTextView, which also gets a top icon drawable. The binder is an object with no state, so
 * one instance serves every cell, and it returns true.
 */
package com.torroto.citylife

import android.view.View

import com.torroto.citylife.web.model.IconFontView
import com.torroto.citylife.widget.SimpleObjectAdapter
import com.torroto.citylife.widget.WIconicsTextView

object IconFontBinder : SimpleObjectAdapter.ViewBinder<IconFontView> {
    override fun bindToView(adapter: SimpleObjectAdapter<Any>, view: View, data: IconFontView): Boolean {
        view.tag = data
        val iconText = view.findViewById<WIconicsTextView>(R.id.text1)
        iconText.setIconFontView(data)
        iconText.compoundTopIconicsDrawable(25)
        return true
    }
}
