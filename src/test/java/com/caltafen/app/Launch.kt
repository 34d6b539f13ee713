/*
 * Provides the launch helpers that the tests share, plus a runnable test that starts MainActivity
 * once and prints the address its WebView loaded. launch builds the intent with launchIntent, then
 * runs the activity through setup; webOf then finds the WebView two view levels below the content
 * root. Each call to launch creates a new activity.
 */
package com.caltafen.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The launcher's intent, or a link's (ACTION_VIEW). */
fun launchIntent(link: String? = null): Intent =
    if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, Uri.parse(link))

/** Starts MainActivity as Android does for that intent. */
fun launch(link: String? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, launchIntent(link)).setup()

/** The WebView that MainActivity shows inside its root FrameLayout. */
fun webOf(activity: Activity): WebView =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/**
 * The start: plays the host's part, starting MainActivity as the launcher does, or from the link
 * given as -Dlink=..., and prints the address that the WebView loaded.
 * Run with `mvn test -Dtest=Launch [-Dlink=caltafen://meeting/ABC]`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // With no link property set, System.getProperty returns null, so the launcher intent is
        // used.
        val activity = launch(System.getProperty("link")).get()
        // Prints rather than asserts, so this test passes whatever address was loaded.
        println("MainActivity loaded: " + shadowOf(webOf(activity)).lastLoadedUrl)
    }
}
