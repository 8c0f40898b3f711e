/*
 * Hosts an admin web page inside a WebView, with navigation gated by an AdminPolicy built from the
 * stored server and workspace settings. Once an allowed page finishes loading, a message-channel
 * bridge is installed. An injected script exposes a frozen DCTrackAdmin object to the page, and
 * handleMessage answers its JSON requests for the clipboard, CSV saving, PNG logo picking and
 * session events with id-tagged replies. A generation counter, bumped by closeBridge, works with
 * pageReady to invalidate ports and pending picker results whenever a page starts, fails or the
 * activity is destroyed. Picked documents are read or written on a single worker thread, and the
 * reply is posted on the UI thread only if the generation still matches.
 */
package com.telmerel.dctrack

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.autofill.AutofillManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs the admin pages in a WebView with a small header of its own; every page, picker result and
 * reply is checked against the current bridge generation before it is acted on.
 */
class AdminActivity : Activity() {
    companion object {
        /**
         * Request codes passed to startActivityForResult and matched in onActivityResult to tell
         * the CSV save picker from the logo picker.
         */
        private const val CSV_REQUEST = 41
        private const val LOGO_REQUEST = 42
    }

    /**
     * A CSV export in flight between launching the save-document picker and its result. The
     * generation and port tie the eventual reply to the page that asked for it.
     */
    private data class CsvExport(
        val id: String,
        val filename: String,
        val text: String,
        val generation: Int,
        val port: WebMessagePort
    )

    /**
     * A logo pick in flight. It plays the same role as CsvExport, but the content comes from the
     * document the user picks rather than from the page.
     */
    private data class LogoPick(
        val id: String,
        val generation: Int,
        val port: WebMessagePort
    )

    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errorPanel: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var policy: AdminPolicy
    /**
     * The native end of the current message channel. handleMessage ignores messages arriving on
     * any other port, and closeBridge closes and clears it.
     */
    private var nativePort: WebMessagePort? = null
    /**
     * Becomes true only after the bridge script has run and the handshake was posted for the
     * current generation; closeBridge resets it.
     */
    private var pageReady = false
    /**
     * Incremented by every closeBridge. Callbacks capture its value and drop their work if it has
     * changed. For example, a picker launched at generation 3 gets no reply once a reload moves
     * the count to 4.
     */
    private var pageGeneration = 0
    /**
     * Set by showError and cleared when the next page starts. While set, it keeps the progress bar
     * hidden and stops the bridge from being installed.
     */
    private var pageFailed = false
    private var backCallback: OnBackInvokedCallback? = null
    /**
     * One thread, so document reads and writes run off the UI thread one at a time; onDestroy
     * shuts it down.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * At most one of pendingCsv and pendingLogo is non-null at a time, because each picker action
     * is refused while either one is pending.
     */
    private var pendingCsv: CsvExport? = null
    private var pendingLogo: LogoPick? = null

    /**
     * Wraps the base context so resources resolve in the app's chosen language before any view or
     * string is created.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    /**
     * The theme is set before super.onCreate so the window is created with it. If AdminPolicy
     * cannot be built from the stored server and workspace, a toast is shown and the activity
     * finishes before any UI exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val config = ConfigStore(this)
        val brand = BrandTheme.resolve(
            config.theme,
            resources.configuration,
            config.brand
        )
        // Only this exact background value selects the light style; every other resolved
        // background gets the default style.
        setTheme(
            if (brand.background == Color.parseColor("#F4F5F3")) {
                R.style.AppThemeLight
            } else {
                R.style.AppTheme
            }
        )
        super.onCreate(savedInstanceState)
        try {
            policy = AdminPolicy(config.server, config.workspaceSlug)
        } catch (_: Exception) {
            Toast.makeText(
                this,
                R.string.check_server_url,
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        buildUi(brand)
        configureWeb()
        // On Android 13 and newer, back navigation goes through the dispatcher callback; older
        // versions use onBackPressed. Both end in navigateBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val callback = OnBackInvokedCallback { navigateBack() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback
            )
            backCallback = callback
        }
        // restoreState runs only when saved web state exists and the policy accepts the saved
        // scope and URL. If the restore returns null, or ends on a URL the policy rejects, the
        // start URL is loaded instead.
        val savedWeb = savedInstanceState?.getBundle("admin_web")
        val canRestore = policy.allowsRestore(
            savedInstanceState?.getString("admin_scope"),
            savedInstanceState?.getString("admin_url")
        )
        if (savedWeb == null || !canRestore ||
            web.restoreState(savedWeb) == null ||
            !policy.allowsNavigation(web.url)
        ) {
            web.loadUrl(policy.startUrl)
        }
    }

    /**
     * Builds a vertical layout: a header row with a back button and title, a thin progress bar,
     * then a frame that stacks the error panel over the WebView.
     */
    private fun buildUi(brand: BrandTheme) {
        window.statusBarColor = brand.background
        window.navigationBarColor = brand.background
        // Dark status and navigation bar icons are requested only for the same light background
        // that onCreate checks; otherwise the flags are cleared.
        window.decorView.systemUiVisibility = if (
            brand.background == Color.parseColor("#F4F5F3")
        ) {
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            0
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(brand.background)
            // Pads the root by the system bar and keyboard insets so content is not drawn beneath
            // them. API 30 and newer use typed insets; older versions use the deprecated
            // system-window insets.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val bars = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.ime()
                    )
                    view.setPadding(
                        bars.left,
                        bars.top,
                        bars.right,
                        bars.bottom
                    )
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                    )
                }
                // Returns the insets unconsumed so child views still receive them.
                insets
            }
        }
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), 0, dp(12), 0)
                val backLabel = getString(R.string.back_to_tracker)
                addView(
                    Button(context).apply {
                        text = backLabel
                        contentDescription = backLabel
                        isAllCaps = false
                        setTextColor(brand.accent)
                        setBackgroundColor(Color.TRANSPARENT)
                        // This button always closes the admin screen, unlike system back, which
                        // first steps through web history.
                        setOnClickListener { finish() }
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                addView(
                    TextView(context).apply {
                        text = getString(R.string.admin)
                        textSize = 16f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(brand.text)
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    },
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1f
                    )
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(48)
            )
        )
        // A horizontal bar with max 100, matching the range of WebChromeClient progress values.
        progress = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal
        ).apply {
            max = 100
        }
        root.addView(
            progress,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(2)
            )
        )
        val container = FrameLayout(this).apply {
            // The web, errorPanel and errorText lateinit fields are assigned here, so buildUi must
            // run before configureWeb and before any client callback.
            web = WebView(context).apply {
                setBackgroundColor(brand.background)
                importantForAutofill =
                    View.IMPORTANT_FOR_AUTOFILL_YES
            }
            addView(
                web,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            errorPanel = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(24), dp(24), dp(24), dp(24))
                setBackgroundColor(brand.background)
                visibility = View.GONE
                errorText = TextView(context).apply {
                    setTextColor(brand.text)
                    gravity = Gravity.CENTER
                    textSize = 16f
                }
                addView(
                    errorText,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                addView(
                    Button(context).apply {
                        text = getString(R.string.retry)
                        isAllCaps = false
                        setTextColor(brand.accent)
                        setOnClickListener {
                            // Retry always reloads the start URL, not the page that failed. The
                            // resulting onPageStarted hides the panel again.
                            web.loadUrl(policy.startUrl)
                        }
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(48)
                    ).apply {
                        topMargin = dp(16)
                    }
                )
            }
            addView(
                errorPanel,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
        // A height of zero with weight 1 makes the container fill whatever space the header and
        // progress bar leave.
        root.addView(
            container,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        setContentView(root)
    }

    /**
     * Turns on JavaScript and DOM storage, which the bridge script depends on. Turns off file and
     * content access, mixed content, popups and password saving, and blocks third-party cookies.
     * Then attaches the clients that enforce the policy on each navigation and error.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWeb() {
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, false)
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode =
                WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = true
            safeBrowsingEnabled = true
            savePassword = false
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(
                view: WebView,
                newProgress: Int
            ) {
                // The bar hides at 100 or while the error panel is showing, so late progress
                // events after a failure do not bring it back.
                progress.progress = newProgress
                progress.visibility =
                    if (newProgress == 100 || pageFailed) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Every subframe navigation is blocked.
                if (!request.isForMainFrame) {
                    return true
                }
                val url = request.url.toString()
                // Main-frame URLs the policy accepts load in place. All others are blocked, and
                // they are handed to another app only when the user tapped and allowsExternal
                // accepts the URL, so a redirect without a gesture never leaves the WebView.
                if (policy.allowsNavigation(url)) {
                    return false
                }
                if (request.hasGesture() &&
                    AdminPolicy.allowsExternal(url)
                ) {
                    openExternal(url)
                }
                return true
            }

            override fun onPageStarted(
                view: WebView,
                url: String?,
                favicon: Bitmap?
            ) {
                // Each page start first tears down the previous bridge and bumps the generation.
                // This invalidates old ports and pending picks before the new page can run any
                // script.
                closeBridge()
                pageFailed = false
                errorPanel.visibility = View.GONE
                // A page that starts outside the policy, for example after a server redirect, is
                // stopped and replaced by the error panel.
                if (!policy.allowsNavigation(url)) {
                    view.stopLoading()
                    showError(R.string.check_server_url)
                }
            }

            override fun onPageFinished(
                view: WebView,
                url: String?
            ) {
                // The bridge is installed only for a page that has not failed, is allowed, and
                // whose URL still equals the WebView's current URL. This skips finish events from
                // loads that were already superseded.
                if (!pageFailed && policy.allowsNavigation(url) &&
                    url == view.url
                ) {
                    installBridge()
                }
                // Cookies are flushed after every finish, whether or not the bridge was installed.
                flushCookies()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures show the panel; errors from images, scripts or
                // subframes are ignored.
                if (request.isForMainFrame) {
                    showError(R.string.unable_connect)
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                if (request.isForMainFrame) {
                    showError(
                        if (errorResponse.statusCode == 404) {
                            R.string.check_server_url
                        } else {
                            R.string.server_unavailable
                        }
                    )
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Certificate errors always cancel the load. The panel appears only when the
                // failing URL is within policy, so certificate failures on outside resources
                // produce no message.
                handler.cancel()
                if (policy.allowsNavigation(error.url)) {
                    showError(R.string.unable_connect)
                }
            }

            // Returning true reports the crash as handled so the app process keeps running. The
            // activity then finishes because this WebView can no longer be used.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                Toast.makeText(
                    this@AdminActivity,
                    R.string.unable_connect,
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return true
            }
        }
        // Downloads are routed to download(), which either queues a policy-approved APK or hands
        // the URL to another app.
        web.setDownloadListener { url, _, _, _, _ ->
            download(url)
        }
    }

    /**
     * Opens a fresh channel and keeps port 0 here. It injects a script that waits for a window
     * message equal to a random handshake string and carrying exactly one port. When the script
     * has run and the page is still current, it posts the handshake with port 1 to the policy
     * origin and marks the bridge ready.
     */
    private fun installBridge() {
        closeBridge()
        // Captured after closeBridge has incremented the counter, so this value identifies this
        // bridge alone.
        val generation = pageGeneration
        val ports = web.createWebMessageChannel()
        nativePort = ports[0]
        // Regenerated for every install. The script adopts a port only from a message whose data
        // equals this exact string, and ignores all other window messages.
        val handshake = "dctrack-admin-" + UUID.randomUUID()
        ports[0].setWebMessageCallback(
            object : WebMessagePort.WebMessageCallback() {
                override fun onMessage(
                    source: WebMessagePort,
                    message: WebMessage?
                ) {
                    // Messages are forwarded only while this bridge is current, ready, and the
                    // WebView still shows an allowed URL. handleMessage repeats these checks.
                    if (generation == pageGeneration &&
                        pageReady &&
                        policy.allowsNavigation(web.url)
                    ) {
                        handleMessage(
                            source,
                            message?.data,
                            generation
                        )
                    }
                }
            }
        )
        // The script accepts the first valid handshake and then removes its listener. It allows at
        // most 8 outstanding requests, numbered request-1, request-2 and so on. Replies are
        // matched by id: ok resolves with value, or true when value is missing; anything else
        // rejects with a generic error. A dctrackadminready event tells page code that
        // DCTrackAdmin now exists.
        val script = """
            (() => {
              const handshake = ${JSONObject.quote(handshake)};
              const receive = event => {
                if (event.data !== handshake || event.ports.length !== 1) return;
                window.removeEventListener('message', receive);
                const port = event.ports[0], pending = new Map();
                let sequence = 0;
                port.onmessage = event => {
                  let response;
                  try { response = JSON.parse(event.data); } catch { return; }
                  const request = pending.get(response.id);
                  if (!request) return;
                  pending.delete(response.id);
                  if (response.ok) request.resolve(response.value ?? true); else request.reject(new Error('Admin action failed'));
                };
                const send = (action, values) => new Promise((resolve, reject) => {
                  if (pending.size >= 8) { reject(new Error('Admin action busy')); return; }
                  const id = 'request-' + (++sequence);
                  pending.set(id, {resolve, reject});
                  port.postMessage(JSON.stringify({id, action, ...values}));
                });
                window.DCTrackAdmin = Object.freeze({
                  copyText: text => send('copyText', {text}),
                  chooseLogo: () => send('chooseLogo', {}),
                  loginComplete: () => send('loginComplete', {}),
                  sessionChanged: () => send('sessionChanged', {}),
                  saveCsv: (filename, text) => send('saveCsv', {filename, text})
                });
                window.dispatchEvent(new Event('dctrackadminready'));
              };
              window.addEventListener('message', receive);
            })();
        """.trimIndent()
        // The handshake is sent only after the script has run, and its target origin is
        // policy.origin, so WebView delivers it only to a page of that origin. If the page changed
        // meanwhile, both ports are closed instead.
        web.evaluateJavascript(script) { _ ->
            if (generation == pageGeneration && !pageFailed &&
                policy.allowsNavigation(web.url)
            ) {
                pageReady = true
                web.postWebMessage(
                    WebMessage(handshake, arrayOf(ports[1])),
                    Uri.parse(policy.origin)
                )
            } else {
                ports.forEach { runCatching { it.close() } }
            }
        }
    }

    /**
     * Drops messages without any reply when they are stale, come from a foreign port, arrive
     * before the bridge is ready or while the URL is outside policy, or have null, oversized,
     * non-JSON or badly formed ids. Once the id passes, every path replies exactly once, either
     * here or later in onActivityResult.
     */
    private fun handleMessage(
        port: WebMessagePort,
        raw: String?,
        generation: Int
    ) {
        if (generation != pageGeneration || port != nativePort ||
            !pageReady ||
            !policy.allowsNavigation(web.url)
        ) {
            return
        }
        // Text above this length is ignored before any JSON parsing is attempted.
        if (raw == null || raw.length > AdminPolicy.MAX_MESSAGE_CHARS) {
            return
        }
        val message = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return
        }
        val id = message.opt("id") as? String ?: return
        // The id must be 1 to 64 letters, digits, underscores or hyphens. "request-12" passes; an
        // id with a space or with 65 characters gets no reply at all.
        if (!Regex("[a-zA-Z0-9_-]{1,64}").matches(id)) return
        when (val action = message.opt("action") as? String) {
            "copyText" -> {
                val text = message.opt("text") as? String
                if (text == null || !AdminPolicy.allowsCopy(text)) {
                    reply(port, id, false)
                    return
                }
                // The reply reports whether setting the primary clip completed without throwing.
                reply(
                    port,
                    id,
                    runCatching {
                        getSystemService(ClipboardManager::class.java)
                            .setPrimaryClip(
                                ClipData.newPlainText(
                                    getString(R.string.app_name),
                                    text
                                )
                            )
                    }.isSuccess
                )
                return
            }
            "saveCsv" -> {
                val text = message.opt("text") as? String
                val filename = message.opt("filename") as? String
                // Only one picker may run at a time: a save request while either a CSV or a logo
                // pick is pending fails at once, as do a missing field or a filename or text that
                // AdminPolicy rejects.
                if (text == null || filename == null ||
                    pendingCsv != null ||
                    pendingLogo != null ||
                    !AdminPolicy.allowsFilename(filename) ||
                    !AdminPolicy.allowsCsv(text)
                ) {
                    reply(port, id, false)
                    return
                }
                // Stored before the picker launches so onActivityResult can find it. It is cleared
                // again if the launch throws, for example when no app handles
                // ACTION_CREATE_DOCUMENT.
                pendingCsv = CsvExport(
                    id,
                    filename,
                    text,
                    generation,
                    port
                )
                try {
                    val intent = Intent(
                        Intent.ACTION_CREATE_DOCUMENT
                    ).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "text/csv"
                        // The filename is only a suggested title; the user can change it in the
                        // picker.
                        putExtra(Intent.EXTRA_TITLE, filename)
                    }
                    startActivityForResult(
                        intent,
                        CSV_REQUEST
                    )
                } catch (_: Exception) {
                    pendingCsv = null
                    reply(port, id, false)
                }
                return
            }
            "chooseLogo" -> {
                if (pendingLogo != null || pendingCsv != null) {
                    reply(port, id, false)
                    return
                }
                // Stored before launch for the same reason as the CSV export, and cleared again if
                // the launch fails.
                pendingLogo = LogoPick(
                    id,
                    generation,
                    port
                )
                try {
                    startActivityForResult(
                        Intent(
                            Intent.ACTION_OPEN_DOCUMENT
                        ).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            // The picker only filters by the PNG MIME type; the bytes that come
                            // back are checked again by allowsLogo.
                            type = "image/png"
                        },
                        LOGO_REQUEST
                    )
                } catch (_: Exception) {
                    pendingLogo = null
                    reply(port, id, false)
                }
                return
            }
            "loginComplete", "sessionChanged" -> {
                // Hands the action and the full set of message keys to allowsSessionAction, so it
                // decides which fields these requests may carry.
                if (!AdminPolicy.allowsSessionAction(
                        action,
                        message.keys().asSequence().toSet()
                    )
                ) {
                    reply(port, id, false)
                    return
                }
                if (action == "loginComplete") {
                    runCatching {
                        // Commits the current autofill context once login completes; any failure
                        // or missing service is ignored.
                        getSystemService(AutofillManager::class.java)?.commit()
                    }
                }
                // Success means the cookie flush did not throw.
                reply(port, id, flushCookies())
                return
            }
            else -> {
                // An unknown or missing action is answered with failure.
                reply(port, id, false)
                return
            }
        }
    }

    /**
     * Each pending request is taken and cleared before anything else, so one picker result is
     * consumed only once. A null pending field means closeBridge already dropped the request, and
     * the result is ignored.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGO_REQUEST) {
            val request = pendingLogo ?: return
            pendingLogo = null
            // A pick that finishes after a reload or failure gets no reply, because the page that
            // asked is gone.
            if (request.generation != pageGeneration || !pageReady) {
                return
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling counts as success with an empty value, letting the page tell "no logo
                // chosen" apart from an error.
                reply(request.port, request.id, true, "")
                return
            }
            val uri = data?.data
            // Only content URIs are read; other schemes or result codes reply with failure.
            if (resultCode != Activity.RESULT_OK ||
                uri == null ||
                uri.scheme != "content"
            ) {
                reply(request.port, request.id, false)
                return
            }
            // Reads the image on the worker thread through AdminPolicy.readLogo and requires
            // allowsLogo to accept the bytes. Any exception or missing stream yields null, which
            // becomes a failed reply; otherwise the page gets a base64 PNG data URL.
            worker.execute {
                val value = runCatching {
                    val bytes = contentResolver
                        .openInputStream(uri)
                        ?.use { AdminPolicy.readLogo(it) }
                        ?: throw IllegalStateException()
                    check(AdminPolicy.allowsLogo(bytes))
                    "data:image/png;base64," +
                        Base64.encodeToString(
                            bytes,
                            Base64.NO_WRAP
                        )
                }.getOrNull()
                // The generation is checked again on the UI thread, because the page may have
                // reloaded while the file was being read.
                runOnUiThread {
                    if (request.generation == pageGeneration && pageReady) {
                        reply(
                            request.port,
                            request.id,
                            value != null,
                            value
                        )
                    }
                }
            }
            return
        }
        if (requestCode != CSV_REQUEST) return
        val export = pendingCsv ?: return
        pendingCsv = null
        // Unlike the logo path, cancellation is answered before the generation check; the reply is
        // success with no value.
        if (resultCode == Activity.RESULT_CANCELED) {
            reply(export.port, export.id, true)
            return
        }
        val uri = data?.data
        // Failed result codes, non-content URIs, a stale generation or a page that is not ready
        // are all answered with failure.
        if (resultCode != Activity.RESULT_OK ||
            uri == null ||
            uri.scheme != "content" ||
            export.generation != pageGeneration ||
            !pageReady
        ) {
            reply(export.port, export.id, false)
            return
        }
        worker.execute {
            val success = runCatching {
                // Mode "wt" truncates the target, so writing a short export over a longer existing
                // file leaves none of the old bytes behind. A null stream is turned into a
                // failure.
                contentResolver.openOutputStream(uri, "wt")
                    ?.use { output ->
                        output.write(
                            export.text.toByteArray(Charsets.UTF_8)
                        )
                    } ?: throw IllegalStateException(
                        "Export unavailable"
                    )
            }.isSuccess
            // As with the logo, the reply is posted only if the requesting page is still the
            // current one.
            runOnUiThread {
                if (export.generation == pageGeneration && pageReady) {
                    reply(export.port, export.id, success)
                }
            }
        }
    }

    /**
     * Sends a JSON object with id, ok and an optional value. For example, reply(port, "request-3",
     * true, "") sends {"id":"request-3","ok":true,"value":""}; the page's ?? keeps the empty
     * string rather than turning it into true. Posting errors, such as a closed port, are
     * swallowed.
     */
    private fun reply(
        port: WebMessagePort,
        id: String,
        success: Boolean,
        value: String? = null
    ) {
        runCatching {
            port.postMessage(
                WebMessage(
                    JSONObject().put("id", id)
                        .put("ok", success)
                        .apply {
                            if (value != null) put("value", value)
                        }.toString()
                )
            )
        }
    }

    /**
     * The single invalidation point, called on page start, before each bridge install, on error
     * and on destroy. It bumps the generation, drops pending picks so their results are ignored,
     * and closes the native port.
     */
    private fun closeBridge() {
        pageGeneration += 1
        pageReady = false
        pendingCsv = null
        pendingLogo = null
        nativePort?.let { runCatching { it.close() } }
        nativePort = null
    }

    /**
     * URLs that allowsApk accepts are queued in DownloadManager into the public Downloads folder.
     * Anything else is opened externally if allowsExternal agrees, and otherwise ignored.
     */
    private fun download(url: String) {
        if (!policy.allowsApk(url)) {
            if (AdminPolicy.allowsExternal(url)) {
                openExternal(url)
            }
            return
        }
        // The file is named after the last path segment; a URL with no path segment is dropped
        // silently.
        val filename = Uri.parse(url).lastPathSegment ?: return
        try {
            val manager = getSystemService(
                DownloadManager::class.java
            )
            val request = DownloadManager.Request(
                Uri.parse(url)
            ).apply {
                setTitle(filename)
                setMimeType(
                    "application/vnd.android.package-archive"
                )
                setNotificationVisibility(
                    DownloadManager.Request
                        .VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    filename
                )
            }
            manager.enqueue(request)
            Toast.makeText(
                this,
                R.string.download_started,
                Toast.LENGTH_SHORT
            ).show()
        } catch (_: Exception) {
            // If DownloadManager is unavailable or rejects the request, the URL is handed to
            // another app instead.
            openExternal(url)
        }
    }

    /**
     * Checks allowsExternal itself, so every caller is gated even without its own check. The
     * BROWSABLE category limits the target to activities that accept browsable intents. A failed
     * launch shows a toast.
     */
    private fun openExternal(url: String) {
        if (!AdminPolicy.allowsExternal(url)) return
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                ).addCategory(
                    Intent.CATEGORY_BROWSABLE
                )
            )
        } catch (_: Exception) {
            Toast.makeText(
                this,
                R.string.unable_connect,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * pageFailed is set first so later progress callbacks keep the bar hidden. closeBridge then
     * invalidates the bridge and any pending picker.
     */
    private fun showError(message: Int) {
        pageFailed = true
        closeBridge()
        progress.visibility = View.GONE
        errorText.setText(message)
        errorPanel.visibility = View.VISIBLE
    }

    @Deprecated("Use the registered callback on Android 13 and newer.")
    override fun onBackPressed() {
        navigateBack()
    }

    /**
     * Steps back through WebView history first and finishes only when there is none. The
     * isInitialized check covers back events when the WebView was never created.
     */
    private fun navigateBack() {
        if (this::web.isInitialized && web.canGoBack()) {
            web.goBack()
        } else {
            finish()
        }
    }

    /**
     * Called only for configuration changes the activity handles itself, so views are not
     * recreated. Fresh insets and a new layout pass are requested so padding and the WebView match
     * the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        window.decorView.requestApplyInsets()
        window.decorView.requestLayout()
        if (this::web.isInitialized) {
            web.requestLayout()
            web.invalidate()
        }
    }

    /**
     * Returns true when the flush did not throw. This value becomes the reply for session actions.
     */
    private fun flushCookies(): Boolean =
        runCatching {
            CookieManager.getInstance().flush()
        }.isSuccess

    override fun onResume() {
        super.onResume()
        // Resumes WebView timers and media together with the activity.
        if (this::web.isInitialized) web.onResume()
    }

    override fun onPause() {
        if (this::web.isInitialized) web.onPause()
        // Flushes cookies before the activity leaves the foreground.
        flushCookies()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        flushCookies()
        // State is saved only while an allowed URL is showing, together with the policy's restore
        // scope and that URL. onCreate passes both to allowsRestore; without them, the next start
        // loads startUrl.
        if (this::web.isInitialized && this::policy.isInitialized &&
            policy.allowsNavigation(web.url)
        ) {
            outState.putString(
                "admin_scope",
                policy.restoreScope
            )
            outState.putString("admin_url", web.url)
            outState.putBundle(
                "admin_web",
                Bundle().also(web::saveState)
            )
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Flushes cookies and unregisters the back callback. closeBridge then makes pending worker
     * callbacks fail their generation check, shutdownNow interrupts the worker, and the WebView is
     * stopped, detached from its parent and destroyed.
     */
    override fun onDestroy() {
        flushCookies()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback?.let {
                onBackInvokedDispatcher.unregisterOnBackInvokedCallback(
                    it
                )
            }
        }
        closeBridge()
        worker.shutdownNow()
        if (this::web.isInitialized) {
            web.stopLoading()
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }

    /**
     * Converts dp to pixels by truncating; for example, 12 dp at density 2.75 gives 33.0, so 33
     * px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density)
            .toInt()
}
