/*
 * Builds a device identifier by hashing the Android ID joined with the build serial into MD5 hex.
 */
package com.torroto.citylife.common

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.security.MessageDigest

object WKeyUtils {

    fun uniqueId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
        return toMD5(androidId + Build.SERIAL)
    }

    fun toMD5(text: String): String {
        val instance = MessageDigest.getInstance("MD5")
        val md5s = instance.digest(text.toByteArray()).map {
            // Masking turns byte -1 into 255, "ff", so each byte gives two digits and the digest
            // 32.
            String.format("%02x", it.toInt() and 0xff)
        }
        return md5s.joinToString(separator = "")
    }
}
