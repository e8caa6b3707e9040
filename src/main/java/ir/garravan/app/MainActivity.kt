/*
 * Hosts the panel web app in a full-screen WebView, keeping main-frame panel navigation inside it
 * and handing other links, including the payment start page, to outside apps. A retry button
 * replaces the WebView when a panel page fails to load. File uploads and a page-triggered contact
 * picker both go through startActivityForResult, and onActivityResult tells them apart by request
 * code. One pending contact request is held at a time in contactReply and answered with JSON by
 * finishContactPick. Payment results come back as panel deep links, read from the launch intent or
 * from onNewIntent.
 */
package ir.garravan.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Serves as the first page, the retry fallback and the only origin allowed to post to the
     * contact bridge.
     */
    private val home = "https://app.panel.example"
    private lateinit var web: WebView
    private lateinit var retry: Button
    /**
     * Set by onReceivedError and cleared by onPageStarted, so the retry button reloads the page
     * that failed, or home if none is recorded.
     */
    private var failedUrl: String? = null
    /**
     * Pending file-chooser callback. It is answered with null when a newer chooser replaces it or
     * when no picker can be launched.
     */
    private var upload: ValueCallback<Array<Uri>>? = null
    /**
     * Non-null while a contact pick is in progress. Further "select" messages are ignored until
     * finishContactPick clears it.
     */
    private var contactReply: JavaScriptReplyProxy? = null

    @Suppress("DEPRECATION")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val root = FrameLayout(this).apply { fitsSystemWindows = true }
        web = WebView(this).also(root::addView)
        retry = Button(this).apply {
            text = "اتصال برقرار نشد؛ تلاش دوباره"
            visibility = View.GONE
            setOnClickListener { web.loadUrl(failedUrl ?: home) }
        }
        root.addView(retry, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
        setContentView(root)
        // JavaScript and DOM storage are on for the web app, while file and content URLs and mixed
        // HTTP content are blocked.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val uri = r.url
                // Subframe navigations always stay in the WebView.
                if (!r.isForMainFrame) return false
                val payment = isPaymentPage(uri)
                if (isPanel(uri) && !payment) return false
                // Schemes other than http(s), mailto and tel return true, which cancels the
                // navigation without launching anything.
                val action = when (uri.scheme) {
                    "https", "http" -> Intent.ACTION_VIEW
                    "mailto" -> Intent.ACTION_VIEW
                    "tel" -> Intent.ACTION_DIAL
                    else -> return true
                }
                try {
                    val intent = Intent(action, uri)
                    // Payment pages try Chrome first, then any handler.
                    if (payment) {
                        try {
                            // Sets the package on a copy, so the plain intent stays usable as the
                            // fallback.
                            startActivity(Intent(intent).setPackage("com.android.chrome"))
                            return true
                        } catch (_: ActivityNotFoundException) {
                        }
                    }
                    startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this@MainActivity, "برنامه‌ای برای باز کردن لینک پیدا نشد", Toast.LENGTH_SHORT).show()
                }
                // Returning true stops the WebView from loading the URL itself.
                return true
            }

            // Every new page load hides the retry screen and forgets the earlier failure.
            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                retry.visibility = View.GONE
                web.visibility = View.VISIBLE
                failedUrl = null
            }

            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                // Subresource errors and errors on non-panel pages are ignored, so the retry
                // screen only appears when a panel page itself fails.
                if (!r.isForMainFrame || !isPanel(r.url)) return
                failedUrl = r.url.toString()
                web.visibility = View.INVISIBLE
                retry.visibility = View.VISIBLE
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                v: WebView,
                callback: ValueCallback<Array<Uri>>,
                parameters: FileChooserParams
            ): Boolean {
                // The earlier callback is answered with null before it is replaced.
                upload?.onReceiveValue(null); upload = callback
                try {
                    startActivityForResult(
                        parameters.createIntent().addCategory(Intent.CATEGORY_OPENABLE),
                        1
                    )
                } catch (_: ActivityNotFoundException) {
                    // The callback is answered here, so the method still returns true.
                    upload = null
                    callback.onReceiveValue(null)
                }
                return true
            }
        }
        installContactPicker()
        // restoreState returns null when nothing is restored, which triggers a fresh load. A
        // payment-result deep link takes precedence over home.
        if (state == null || web.restoreState(state) == null) web.loadUrl(paymentResult(intent) ?: home)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent so it reflects the newest launch.
        setIntent(intent)
        paymentResult(intent)?.let(web::loadUrl)
    }

    private fun paymentResult(intent: Intent): String? =
        intent.data?.takeIf { isPanel(it) && it.path == "/subscription/payment-result" }
            ?.toString()

    private fun isPaymentPage(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host in listOf("app.panel.example", "panel.example") &&
            uri.userInfo == null && uri.port in listOf(-1, 443) && uri.path == "/payment/start.html"

    private fun isPanel(uri: Uri): Boolean =
        uri.scheme == "https" && uri.host == "app.panel.example" &&
            uri.userInfo == null && uri.port in listOf(-1, 443)

    @Suppress("DEPRECATION")
    override fun onActivityResult(code: Int, status: Int, data: Intent?) {
        super.onActivityResult(code, status, data)
        // If no reply proxy is waiting, a contact result falls through to the code != 1 check and
        // is dropped.
        if (code == PICK_CONTACT && contactReply != null) {
            val source = data?.data
            if (status == RESULT_OK && source != null) {
                // The contacts query runs off the UI thread. The reply is posted back on the UI
                // thread, and only if the activity still exists.
                Thread {
                    val result = runCatching {
                        JSONObject().put("contacts", readPickedContacts(source))
                    }.getOrElse {
                        // Only the exception class name is logged, not contact data.
                        Log.w("GarravanContacts", "Could not read picker result: ${it.javaClass.simpleName}")
                        JSONObject().put("error", "contact_read_failed")
                    }
                    runOnUiThread { if (!isDestroyed) finishContactPick(result) }
                }.start()
            }
            else finishContactPick(JSONObject().put("contacts", JSONArray()))
            return
        }
        if (code != 1) return
        // Non-content URIs are dropped from the result. A cancelled chooser yields null.
        upload?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(status, data)?.filter {
            it.scheme == "content"
        }?.toTypedArray())
        upload = null
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        // Pairs with restoreState in onCreate to keep the browsing history across recreation.
        web.saveState(state)
    }

    private fun installContactPicker() {
        // Without WEB_MESSAGE_LISTENER support, no garravanContacts object is injected into the page.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        // The origin set limits which pages get the object. The listener also requires a
        // main-frame panel source, the string "select" and no pick already in progress.
        WebViewCompat.addWebMessageListener(web, "garravanContacts", setOf(home)) { _, message, source, mainFrame, reply ->
            if (!mainFrame || !isPanel(source) || message.type != WebMessageCompat.TYPE_STRING ||
                message.data != "select" || contactReply != null) return@addWebMessageListener
            // Stored before launching, so the result can be routed back to this page.
            contactReply = reply
            val multiple = Intent(PICK_CONTACTS_ACTION)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            val requestedFields = arrayListOf(Phone.CONTENT_ITEM_TYPE)
            // On SDK 37 and above, the multi-select picker is tried first and asked for phone
            // fields.
            if (Build.VERSION.SDK_INT >= 37)
                multiple.putStringArrayListExtra(CONTACT_FIELDS, requestedFields)
            val candidates = mutableListOf<Intent>()
            if (Build.VERSION.SDK_INT >= 37) candidates.add(multiple)
            // Candidates are tried in order, and the first one that launches wins.
            candidates.addAll(listOf(
                Intent(Intent.ACTION_PICK, Phone.CONTENT_URI),
                Intent(Intent.ACTION_PICK).setType(Phone.CONTENT_TYPE),
                Intent(Intent.ACTION_GET_CONTENT).setType(Phone.CONTENT_ITEM_TYPE)
            ))
            for (intent in candidates) {
                try { startActivityForResult(intent, PICK_CONTACT); return@addWebMessageListener }
                catch (_: ActivityNotFoundException) { Log.w("GarravanContacts", "Picker unavailable for ${intent.action}") }
                catch (_: SecurityException) { Log.w("GarravanContacts", "Picker rejected launch for ${intent.action}") }
            }
            // Reached only when every candidate threw.
            finishContactPick(JSONObject().put("error", "picker_unavailable"))
        }
    }

    private fun finishContactPick(result: JSONObject) {
        // Cleared before posting, so a new request can start even if posting fails.
        val reply = contactReply
        contactReply = null
        reply?.postMessage(result.toString())
    }

    private fun readPickedContacts(uri: Uri): JSONArray {
        // A non-content URI throws here, which the caller's runCatching turns into
        // contact_read_failed.
        require(uri.scheme == "content")
        // Keyed by lookup key, so rows of the same contact merge, and insertion order is kept.
        val contacts = linkedMapOf<String, JSONObject>()
        when (uri.authority) {
            CONTACT_SESSION_AUTHORITY -> checkNotNull(contentResolver.query(
                uri,
                arrayOf(Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME_PRIMARY, Phone.NUMBER),
                null, null, null
            )).use { cursor ->
                while (cursor.moveToNext()) {
                    val key = cursor.getString(0) ?: continue
                    // Two rows with the same key and numbers A and B become one object with tel
                    // [A, B].
                    val contact = contacts.getOrPut(key) {
                        JSONObject()
                            .put("name", JSONArray().put(cursor.getString(1).orEmpty()))
                            .put("tel", JSONArray())
                    }
                    cursor.getString(2)?.let(contact.getJSONArray("tel")::put)
                }
            }
            // The single-pick URI points at one phone row, so only the first row is read.
            ContactsContract.AUTHORITY -> checkNotNull(contentResolver.query(
                uri, arrayOf(Phone.DISPLAY_NAME_PRIMARY, Phone.NUMBER), null, null, null
            )).use { cursor ->
                if (cursor.moveToFirst()) {
                    // Uses a fixed key because there is only one entry.
                    contacts["selected"] = JSONObject()
                        .put("name", JSONArray().put(cursor.getString(0).orEmpty()))
                        .put("tel", JSONArray().put(cursor.getString(1).orEmpty()))
                }
            }
            else -> error("Unexpected contacts URI")
        }
        // Yields objects shaped {name: [..], tel: [..]}.
        return JSONArray(contacts.values)
    }

    private companion object {
        /**
         * Differs from the file chooser's request code 1.
         */
        const val PICK_CONTACT = 2
        @Suppress("DEPRECATION") const val PICK_CONTACTS_ACTION = "android.provider.action.PICK_CONTACTS"
        @Suppress("DEPRECATION") const val CONTACT_FIELDS = "android.provider.extra.PICK_CONTACTS_REQUESTED_DATA_FIELDS"
        const val CONTACT_SESSION_AUTHORITY = "com.android.contacts.picker.sessions"
    }
}
