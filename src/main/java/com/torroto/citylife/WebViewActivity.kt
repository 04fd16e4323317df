package com.torroto.citylife

/** The web page screen (extra "Url", layout activity_web, bottom bar, JS bridge) is the fees part's. */
typealias WebViewActivity = com.torroto.citylife.fees.activity.AlipayWebViewActivity
