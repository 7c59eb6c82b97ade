/*
 * Opens the Play Store details page for a fixed package id, using the current activity or, when
 * there is none, the App context. It switches to the given download URL when no app can handle the
 * market link. Any exception is only printed.
 */
package com.jalrovo.proj.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.jalrovo.proj.App
import com.jalrovo.proj.manager.AppManager

/**
 * Google Play包名
 */
const val googlePlay = "com.android.vending"

/**
 * 跳转到Google应用商店升级应用
 */
fun transferToGooglePlay(downUrl: String) {
    try {
        val context = AppManager.get().run {
            currentActivity ?: App.get()
        }
        val googlePlayUrl = "market://details?id=com.example.app"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl))
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (intent.resolveActivity(context.packageManager) == null) {
            intent.setData(Uri.parse(downUrl))
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
