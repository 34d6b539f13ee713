/*
 * Hosts the website in a full-screen WebView and handles what the page cannot do alone: OS camera
 * and microphone grants, file picking, outside links, deep links and an offline page. ours and
 * staysInApp split navigation: https pages on HOST, its www form and Stripe hosts load in the
 * WebView, and all other links go to other apps. A capture request is held in pendingPerm,
 * askPerms asks the OS only when needed, and answerPermission grants only what the OS allows. The
 * page reports meeting state through Bridge, which toggles CallService and keep-screen-on and
 * changes how back and new links behave.
 */
package com.caltafen.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    /**
     * Set only by Bridge.meeting. While true, back moves the task behind others and onNewIntent
     * ignores links to HOME, so the meeting page stays loaded.
     */
    private var inMeeting = false

    // ---------- permissions ----------
    private var pendingPerm: PermissionRequest? = null
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The callback ignores the result map and lets answerPermission recheck each
     * permission itself.
     */
    private val askPerms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { answerPermission() }

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /** Resolve the pending WebRTC request by granting only allowed capability resources. */
    private fun answerPermission() {
        val req = pendingPerm ?: return
        // Cleared before answering, so a request is answered at most once.
        pendingPerm = null
        // Example: a video plus audio request with only RECORD_AUDIO granted yields just the audio
        // resource. No other resource type is ever granted.
        val granted = req.resources.filter {
            (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && has(Manifest.permission.CAMERA)) ||
            (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && has(Manifest.permission.RECORD_AUDIO))
        }
        try { if (granted.isEmpty()) req.deny() else req.grant(granted.toTypedArray()) }
        catch (_: Exception) { }
    }

    // ---------- file upload (<input type=file>) ----------
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * An empty selection, as on cancel, is passed as null, which tells the WebView no files were
     * chosen.
     */
    private val pickFile = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        fileCb?.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
        // Cleared so each callback is invoked only once.
        fileCb = null
    }

    // ---------- navigation ----------
    private fun ours(u: Uri?): Boolean {
        if (u == null) return false
        val h = u.host?.lowercase() ?: return false
        return u.scheme == "https" && (h == HOST || h == "www.$HOST")
    }
    // Hosts that must stay INSIDE the WebView to work (payment checkout/redirect).
    private fun staysInApp(u: Uri?): Boolean {
        if (u == null) return false
        val h = u.host?.lowercase() ?: return false
        // Stripe matches its bare host and any subdomain, but only over https.
        return ours(u) || (u.scheme == "https" && (h == "stripe.com" || h.endsWith(".stripe.com")))
    }
    private fun openOutside(u: Uri) {
        // A link that no installed app can handle is dropped silently.
        try { startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: ActivityNotFoundException) { }
    }
    /** Map an intent (custom-scheme or own-site link) to a location to load. */
    private fun linkFrom(i: Intent?): String? {
        // An intent without data yields null, so onCreate falls back to HOME and onNewIntent loads
        // nothing.
        val d = i?.data ?: return null
        if (d.scheme == "caltafen") {
            // scheme://meeting/ABC → HOME + meeting/ABC
            val rest = d.toString().substringAfter("caltafen://").trimStart('/')
            return if (rest.isEmpty()) HOME else "$HOME$rest"
        }
        // Own-site https links load unchanged. Every other link yields null.
        if (ours(d)) return d.toString()
        return null
    }

    // ---------- lifecycle ----------
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this)
        // Wrap in a FrameLayout so we can reserve space under the status bar (edge-to-edge).
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#F5F6F8"))
            addView(web, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setContentView(root)
        // Pads the root by system bars, cutout and keyboard so the page never sits under them.
        // Returning CONSUMED keeps the insets from also reaching the WebView.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val s = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
            )
            v.setPadding(s.left, s.top, s.right, s.bottom)
            WindowInsetsCompat.CONSUMED
        }

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true                 // localStorage
            mediaPlaybackRequiresUserGesture = false // let remote meeting audio/video autoplay
            // https pages may not load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            // The suffix lets the site detect the app and its version.
            userAgentString = "$userAgentString CaltafenAndroid/$VERSION"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Exposes Bridge to page scripts as window.CaltafenApp.
        web.addJavascriptInterface(Bridge(), "CaltafenApp")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                // Returning false lets the WebView load the URL itself.
                if (staysInApp(u)) return false   // our own pages + Stripe checkout → in WebView
                openOutside(u)                    // genuine external links → system browser
                return true
            }
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Failed subresources are ignored. Only a failed top-level page is replaced by
                // OFFLINE.
                if (!req.isForMainFrame) return
                // Double quotes are removed so the URL cannot close the href attribute it is
                // placed in.
                val url = req.url.toString().replace("\"", "")
                v.loadDataWithBaseURL(
                    null,
                    OFFLINE.replace("%URL%", if (ours(req.url)) url else HOME),
                    "text/html", "utf-8", null
                )
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // getUserMedia() from the page → answer with the needed OS permissions.
            override fun onPermissionRequest(req: PermissionRequest) {
                // Keeps pendingPerm and the launcher on the main thread.
                runOnUiThread {
                    // Capture requests from any other origin, including Stripe pages, are denied
                    // without prompting.
                    if (!ours(req.origin)) { req.deny(); return@runOnUiThread }
                    val needed = mutableListOf<String>()
                    if (req.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && !has(Manifest.permission.CAMERA))
                        needed.add(Manifest.permission.CAMERA)
                    if (req.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && !has(Manifest.permission.RECORD_AUDIO))
                        needed.add(Manifest.permission.RECORD_AUDIO)
                    // never strand a previous in-flight request
                    pendingPerm?.let { try { it.deny() } catch (_: Exception) {} }
                    pendingPerm = req
                    // If every needed OS permission is already held, the request is answered at
                    // once.
                    if (needed.isEmpty()) answerPermission()
                    else {
                        // also ask to notify so the meeting foreground service is visible (no-op result fine)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !has(Manifest.permission.POST_NOTIFICATIONS))
                            // Added only when a prompt happens anyway. Its answer never affects
                            // the grant, since answerPermission checks only camera and microphone.
                            needed.add(Manifest.permission.POST_NOTIFICATIONS)
                        askPerms.launch(needed.toTypedArray())
                    }
                }
            }
            override fun onPermissionRequestCanceled(req: PermissionRequest) {
                // The identity check keeps a newer request from being dropped by a stale cancel.
                if (pendingPerm === req) pendingPerm = null
            }

            // <input type="file"> → system picker
            override fun onShowFileChooser(
                v: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // An earlier chooser still waiting is answered with null first, so its callback is
                // not left pending.
                fileCb?.onReceiveValue(null)
                fileCb = cb
                val type = params.acceptTypes.firstOrNull { it.contains("/") } ?: "*/*"
                // true promises the WebView a later callback. If the picker cannot launch, the
                // callback is dropped and false is returned.
                return try { pickFile.launch(type); true }
                catch (_: Exception) { fileCb = null; false }
            }
        }

        // Downloads → hand off to the OS handler.
        web.setDownloadListener { url, _, _, _, _ ->
            if (url.startsWith("http")) openOutside(Uri.parse(url))
        }

        // Always enabled, so back never finishes the activity. moveTaskToBack keeps the page and
        // any call alive.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // During a live meeting, back should NOT pop the meeting page.
                if (!inMeeting && web.canGoBack()) web.goBack() else moveTaskToBack(true)
            }
        })

        // After recreation the saved history is restored. Otherwise a deep link or HOME is loaded.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else web.loadUrl(linkFrom(intent) ?: HOME)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of intent see the newest one.
        setIntent(intent)
        // Example: while inMeeting, a link resolving to HOME is ignored, but one to meeting/ABC
        // still loads.
        linkFrom(intent)?.let { if (it != HOME || !inMeeting) web.loadUrl(it) }
    }

    /**
     * Writes the WebView's back-forward history into the bundle for restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    override fun onDestroy() {
        // Stops the keep-alive service so it does not outlive the page.
        CallService.stop(this)
        // Detached from its parent before being destroyed.
        try { (web.parent as? ViewGroup)?.removeView(web); web.destroy() } catch (_: Exception) {}
        super.onDestroy()
    }

    // ---------- JS → native bridge ----------
    inner class Bridge {
        /** Called by the website when a meeting starts (true) or ends (false). */
        @JavascriptInterface
        fun meeting(on: Boolean) = runOnUiThread {
            // JavascriptInterface methods run off the main thread, hence runOnUiThread. A repeated
            // call with the same value changes nothing and does not restart the service.
            if (on == inMeeting) return@runOnUiThread
            inMeeting = on
            if (on) {
                CallService.start(this@MainActivity)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                CallService.stop(this@MainActivity)
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        @JavascriptInterface fun version(): String = VERSION
    }

    companion object {
        /**
         * Must end with a slash, since linkFrom appends deep-link paths directly to it.
         */
        private const val HOME = "https://meetlane.example/"
        private const val HOST = "meetlane.example"
        private const val VERSION = "2.0.0"
        /**
         * %URL% is filled by onReceivedError with the target of the Try again link.
         */
        private const val OFFLINE = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n<style>body{font-family:sans-serif;background:#f5f6f8;color:#1b1d24;display:flex;min-height:92vh;align-items:center;justify-content:center;margin:0}\ndiv{text-align:center;padding:24px}h2{margin:0 0 8px}p{color:#6a7180;margin:0 0 20px}a{display:inline-block;background:#0e6bff;color:#fff;padding:12px 22px;border-radius:12px;text-decoration:none;font-weight:600}</style></head>\n<body><div><h2>Can't reach Meetlane</h2><p>Check your internet connection and try again.</p><a href=\"%URL%\">Try again</a></div></body></html>"
    }
}
