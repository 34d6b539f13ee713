/*
 * Drives MainActivity and CallService through Robolectric and plays the page's side by calling the
 * WebView's clients, bridge and download listener directly. Each test launches a fresh activity
 * with the helpers from Launch.kt, then reads what the shadows recorded: the last loaded address,
 * started activities and services, and permission prompts. Fake requests, errors, media requests
 * and file-input parameters stand in for what the WebView would pass. The application shadow
 * queues started activities and services, and each read removes one, so the assertions must come
 * in the order the code starts them.
 */
package com.caltafen.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE as AUDIO
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE as VIDEO
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The home address that every rejected or empty link falls back to; the expected addresses are
 * built by appending paths to it.
 */
private const val HOME = "https://meetlane.example/"

/** One test for each job in ../shared/JOBS.md, then the rules they rest on. The page's part is played here. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * A getter, so each use takes the shadow of the current application, whose queues of started
     * activities and services the assertions drain.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * A main-frame GET with a gesture and no redirect; main = false models a subresource such as a
     * script, which the error handler must ignore.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A DNS failure, the kind of error a device without a network reports for a page load.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /** A getUserMedia request as the page makes it. */
    private class Media(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        /**
         * Stays null until the app calls grant, so null later means the request was never granted.
         */
        var granted: List<String>? = null
        /**
         * Set only by deny; false together with a null granted means the request was left
         * unanswered.
         */
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /** An <input type=file> with these accept types. */
    private class Accept(private vararg val types: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * Launches with the given link and returns the first address the WebView loaded.
     */
    private fun loaded(link: String?) = shadowOf(webOf(launch(link).get())).lastLoadedUrl
    private fun chrome(a: Activity) = shadowOf(webOf(a)).webChromeClient
    /**
     * Fetches the object registered on the WebView under the name the page calls; the cast fails
     * if another type is registered.
     */
    private fun bridge(a: Activity) = shadowOf(webOf(a)).getJavascriptInterface("CaltafenApp") as MainActivity.Bridge
    /**
     * The last loadDataWithBaseURL call, which is how the offline page is shown.
     */
    private fun offlinePage(a: Activity) = shadowOf(webOf(a)).lastLoadDataWithBaseURL

    /** The user answers the Android prompt; the app reads what is held now. */
    private fun answerPrompt(a: Activity) = shadowOf(a).lastRequestedPermission.let { asked ->
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map { a.checkSelfPermission(it) }.toIntArray())
    }

    /**
     * Takes the next started activity off the queue, so a repeated call checks the next outside
     * launch and none is checked twice.
     */
    private fun assertOpenedOutside(url: String) = app.nextStartedActivity.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        assertEquals(url, it.dataString)
    }

    /**
     * Fails with a null pointer if no start or stop was recorded, so it also proves the service
     * call happened.
     */
    private fun assertService(intent: Intent?) = assertEquals(CallService::class.java.name, intent!!.component!!.className)

    @Test
    fun job1_launcherShowsHomeInFullScreenWebView() {
        // Limits the query to this package; single() fails unless exactly one activity answers the
        // launcher intent.
        val launcher = launchIntent().setPackage(RuntimeEnvironment.getApplication().packageName)
        assertEquals(MainActivity::class.java.name,
            RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name)
        val web = webOf(launch().get())
        assertEquals(HOME, shadowOf(web).lastLoadedUrl)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.height)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && !mediaPlaybackRequiresUserGesture)
            // The same version string that bridge.version() returns in job 8.
            assertTrue(userAgentString.endsWith(" CaltafenAndroid/2.0.0"))
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun job2_linksOpenTheirPage() {
        assertEquals("${HOME}meeting/ABC", loaded("caltafen://meeting/ABC"))
        assertEquals(HOME, loaded("caltafen://"))
        // The www host is accepted as is, while plain http and other hosts fall back to home.
        assertEquals("https://www.meetlane.example/x", loaded("https://www.meetlane.example/x"))
        assertEquals(HOME, loaded("http://meetlane.example/x"))
        assertEquals(HOME, loaded("https://elsewhere.example/x"))

        val running = launch()
        val web = shadowOf(webOf(running.get()))
        running.newIntent(launchIntent("caltafen://meeting/XYZ"))
        assertEquals("${HOME}meeting/XYZ", web.lastLoadedUrl)
        running.newIntent(launchIntent(HOME))
        assertEquals(HOME, web.lastLoadedUrl)
        // Once the page reports a meeting, a later link to home must not replace the meeting page,
        // so the last load stays meeting/XYZ.
        running.newIntent(launchIntent("caltafen://meeting/XYZ"))
        bridge(running.get()).meeting(true)
        running.newIntent(launchIntent(HOME))
        assertEquals("${HOME}meeting/XYZ", web.lastLoadedUrl)
    }

    @Test
    fun job3_ownAndStripeLinksStayOthersAndDownloadsGoToBrowser() {
        val web = webOf(launch().get())
        val client = shadowOf(web).webViewClient
        // false means the WebView keeps the navigation in place; the home host, its www host and
        // the checkout host stay inside the app.
        for (url in listOf("${HOME}a", "https://www.meetlane.example/", "https://checkout.stripe.com/pay"))
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)))
        // Another subdomain, or the checkout domain over http, is handed to an ACTION_VIEW
        // activity and returns true.
        for (url in listOf("https://sub.meetlane.example/", "http://stripe.com/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
            assertOpenedOutside(url)
        }
        val downloads = shadowOf(web).downloadListener
        // Arguments are url, user agent, content disposition, MIME type and length; only the url
        // is checked here.
        downloads.onDownloadStart("https://files.example/a.pdf", "", "", "application/pdf", 1)
        assertOpenedOutside("https://files.example/a.pdf")
        downloads.onDownloadStart("blob:https://meetlane.example/1", "", "", "application/pdf", 1)
        // A blob address belongs to the page and cannot be opened outside, so nothing is started.
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun job4_failedPageShowsOfflinePage() {
        val activity = launch().get()
        val web = webOf(activity)
        val client = shadowOf(web).webViewClient
        // The quote characters in the failed address are expected to be gone from the retry link,
        // so the address cannot close the href attribute.
        client.onReceivedError(web, request("${HOME}meeting/\"A\""), offline)
        assertTrue(offlinePage(activity).data.contains("Can't reach Meetlane"))
        assertTrue(offlinePage(activity).data.contains("<a href=\"${HOME}meeting/A\">Try again</a>"))

        // A failed load on a foreign host offers home as the retry target instead of that host.
        client.onReceivedError(web, request("https://elsewhere.example/"), offline)
        val foreign = offlinePage(activity)
        assertTrue(foreign.data.contains("<a href=\"$HOME\">Try again</a>"))
        client.onReceivedError(web, request("${HOME}app.js", main = false), offline)
        // A subresource failure leaves the shown page untouched: the same loadDataWithBaseURL
        // record is still the last one.
        assertSame(foreign, offlinePage(activity))
    }

    @Test
    fun job5_mediaRequestAsksAndGrantsHeldResources() {
        val activity = launch().get()
        val media = Media(HOME, VIDEO, AUDIO)
        chrome(activity).onPermissionRequest(media)
        // The prompt asks for camera and microphone for video and audio, and also for
        // notifications, in this order.
        assertEquals(listOf(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        app.grantPermissions(CAMERA)
        // Only CAMERA is held when the prompt is answered, so only the video resource is granted
        // out of the two requested.
        answerPrompt(activity)
        assertEquals(listOf(VIDEO), media.granted)
    }

    @Test
    fun job5_mediaRequestRules() {
        // another origin: denied, no prompt
        val first = launch().get()
        val foreign = Media("https://elsewhere.example/", VIDEO)
        chrome(first).onPermissionRequest(foreign)
        assertTrue(foreign.denied)
        // A null last request proves no Android prompt was shown.
        assertNull(shadowOf(first).lastRequestedPermission)
        // a cancelled request is not answered
        val cancelled = Media(HOME, AUDIO)
        chrome(first).onPermissionRequest(cancelled)
        chrome(first).onPermissionRequestCanceled(cancelled)
        // The prompt is answered after the cancel, and the cancelled request must stay untouched.
        answerPrompt(first)
        assertFalse(cancelled.denied)
        assertNull(cancelled.granted)
        // nothing held after the prompt: denied
        val second = launch().get()
        val refused = Media(HOME, AUDIO)
        chrome(second).onPermissionRequest(refused)
        // No permission is held when the prompt returns, so the request is denied as a whole.
        answerPrompt(second)
        assertTrue(refused.denied)
        // a newer request denies the older pending one; all held: granted at once
        val third = launch().get()
        val older = Media(HOME, VIDEO)
        chrome(third).onPermissionRequest(older)
        // Both permissions are granted before the newer request arrives, so it is granted at once
        // without a prompt.
        app.grantPermissions(CAMERA, RECORD_AUDIO)
        val newer = Media(HOME, VIDEO, AUDIO)
        chrome(third).onPermissionRequest(newer)
        assertTrue(older.denied)
        assertEquals(listOf(VIDEO, AUDIO), newer.granted)
    }

    @Test
    fun job6_fileInputOpensPickerAndReturnsPicks() {
        val activity = launch().get()
        var picked: Array<Uri>? = null
        // true tells the WebView that the app took over the chooser and will call the callback.
        assertTrue(chrome(activity).onShowFileChooser(webOf(activity), ValueCallback { picked = it },
            Accept(".pdf", "application/pdf")))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // With a bare extension and a MIME type both given, the picker is typed with the MIME
        // type.
        assertEquals("application/pdf", picker.type)
        val file = Uri.parse("content://files/1")
        // A single pick comes back in the data field and reaches the callback as a one-element
        // array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked?.toList())
    }

    @Test
    fun job6_fileChooserRules() {
        val activity = launch().get()
        // Both start as non-null empty arrays, so a later null proves the callback ran with null,
        // which is how a cancel is reported.
        var first: Array<Uri>? = arrayOf()
        var second: Array<Uri>? = arrayOf()
        chrome(activity).onShowFileChooser(webOf(activity), ValueCallback { first = it }, Accept(".pdf"))
        // An extension alone has no MIME type, so the picker accepts any type.
        assertEquals("*/*", shadowOf(activity).nextStartedActivityForResult.intent.type)
        // a new chooser resolves the open one as cancelled
        chrome(activity).onShowFileChooser(webOf(activity), ValueCallback { second = it }, Accept())
        assertNull(first)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertNull(second)
    }

    @Test
    fun job7_backGoesBackElseToBackground() {
        val activity = launch().get()
        val web = shadowOf(webOf(activity))
        web.pushEntryToHistory(HOME)
        web.pushEntryToHistory("${HOME}settings")
        activity.onBackPressedDispatcher.onBackPressed()
        // With two history entries, back goes back in the WebView once and the task stays in
        // front.
        assertEquals(1, web.goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        web.pushEntryToHistory("${HOME}meeting/ABC")
        bridge(activity).meeting(true)
        // During a meeting back must not leave the page: goBack stays at one call and the task is
        // moved to the background.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        // A fresh activity has no history to go back to, so back moves the task to the background.
        val noHistory = launch().get()
        noHistory.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(noHistory).isTaskMovedToBack)
    }

    @Test
    fun job8_bridgeStartsAndStopsTheMeeting() {
        val activity = launch().get()
        val bridge = bridge(activity)
        bridge.meeting(true)
        assertService(app.nextStartedService)
        // Starting the meeting also keeps the screen on through the window flags.
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        // A second start while the meeting is already on starts no service.
        bridge.meeting(true)
        assertNull(app.nextStartedService)
        bridge.meeting(false)
        assertService(app.nextStoppedService)
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertEquals("2.0.0", bridge.version())
    }

    @Test
    fun job9_serviceRunsInForegroundWithMeetingNotification() {
        val context = RuntimeEnvironment.getApplication()
        // The service must declare both microphone and camera types in the manifest and use both
        // when it goes to the foreground.
        val types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        assertEquals(types, context.packageManager.getServiceInfo(ComponentName(context, CallService::class.java), 0).foregroundServiceType)
        val service = Robolectric.buildService(CallService::class.java).create().get()
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(), 0, 1))
        assertEquals(types, service.foregroundServiceType)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("meeting", notification.channelId)
        assertTrue(context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("meeting") != null)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Meetlane meeting in progress", notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification opens MainActivity through the notification's pending intent.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // the OS refuses the foreground start: the service stops itself
        val refused = Robolectric.buildService(CallService::class.java).create().get()
        // The shadow makes startForeground throw as the system does when a foreground start is not
        // allowed.
        shadowOf(refused).setThrowInStartForeground(IllegalStateException("not allowed"))
        refused.onStartCommand(Intent(), 0, 1)
        assertTrue(shadowOf(refused).isStoppedBySelf)
    }

    @Test
    fun job10_recreatedActivityKeepsHistoryAndClosingStopsService() {
        // Destroying the activity stops the service even though no meeting was started.
        launch().destroy()
        assertService(app.nextStoppedService)

        val controller = launch()
        shadowOf(webOf(controller.get())).pushEntryToHistory("${HOME}meeting/ABC")
        // After recreation the new WebView's last load is the entry that was current before, so
        // the page is restored.
        controller.recreate()
        assertEquals("${HOME}meeting/ABC", shadowOf(webOf(controller.get())).lastLoadedUrl)
    }
}
