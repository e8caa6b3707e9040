/*
 * Tests MainActivity under Robolectric by calling its WebView client, chrome client and message
 * listener directly, then checking the loaded URL, the intents started and the replies the page
 * receives. Every test must call start, or build the controller itself, before using a view
 * getter, because the getters read through the lateinit controller. The getters find views by
 * position: the content root's first child must be the WebView and its second the retry button.
 * Contact tests post through ShadowWebViewCompat and read PageReply messages. noActivities makes
 * activity starts fail, which reaches the app's fallback branches.
 */
package ir.garravan.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.Intent.ACTION_DIAL
import android.content.Intent.ACTION_VIEW
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import contacts.ContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import webview.ShadowWebViewCompat
import webview.ShadowWebViewCompat.PageReply

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The panel's origin. Variants that differ only in scheme, user info or port must still count
     * as leaving the panel.
     */
    private val home = "https://app.panel.example"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The getters below are re-read on each use, so they follow a replaced controller after
     * recreate or a rebuild.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val web get() = root.getChildAt(0) as WebView
    private val retry get() = root.getChildAt(1) as Button
    /**
     * The URL most recently passed to the WebView's load call, as recorded by its Robolectric
     * shadow, compared in full including the query.
     */
    private val loaded get() = shadowOf(web).lastLoadedUrl

    /** Starts the activity that the given intent resolves to, the launcher's by default. */
    private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) {
        // Fails first if the manifest routes the intent to another activity, so a payment-result
        // VIEW intent is also proven to reach MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        // setup runs the lifecycle through resume, so the WebView and its clients exist before any
        // test touches them.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Asks the app as the WebView would before navigating: true means the app took the link and
     * the WebView must not load it.
     */
    private fun override(url: String, mainFrame: Boolean = true) =
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url, mainFrame))

    /**
     * Robolectric then throws on any start that no activity resolves, and this stays on for the
     * rest of the test.
     */
    private fun noActivities() = shadowOf(app).checkActivities(true)

    @Test
    fun launchShowsPanelWithSafeSettings() {
        start()
        assertEquals(home, loaded)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
    }

    @Test
    fun panelAndSubframeLinksStay() {
        start()
        // Main-frame panel links and subframe loads of any host stay in the WebView (false) and
        // start nothing.
        assertFalse(override("$home/orders"))
        assertFalse(override("https://other.example/ad", mainFrame = false))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linksOutOpenInOtherAppsOrAreCancelled() {
        start()
        // Each http, user-info and 8443 variant differs from home's origin, so each must open
        // outside like a foreign host; tel gets ACTION_DIAL.
        val out = listOf("https://other.example/" to ACTION_VIEW, "http://app.panel.example/" to ACTION_VIEW,
            "https://u@app.panel.example/" to ACTION_VIEW, "https://app.panel.example:8443/" to ACTION_VIEW,
            "mailto:a@b.example" to ACTION_VIEW, "tel:+98123" to ACTION_DIAL)
        for ((url, action) in out) {
            assertTrue(override(url))
            val started = shadowOf(activity).nextStartedActivity
            // The URL is the failure message, so a failing case names itself.
            assertEquals(url, action, started.action)
            assertEquals(url, started.dataString)
        }
        // An intent URL is taken (true) but starts nothing.
        assertTrue(override("intent://scan#Intent;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
        noActivities()
        // With no handler the app must still return true and show its no-handler toast rather than
        // crash.
        assertTrue(override("https://other.example/"))
        assertEquals("برنامه‌ای برای باز کردن لینک پیدا نشد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun paymentPageGoesToChromeThenAnyBrowser() {
        start()
        // A payment page is first started with its package pinned to com.android.chrome.
        assertTrue(override("https://panel.example/payment/start.html"))
        assertEquals("com.android.chrome", shadowOf(activity).nextStartedActivity.`package`)
        noActivities()
        val plain = Intent(ACTION_VIEW, Uri.parse("$home/payment/start.html"))
        // Chrome now fails to resolve. A browser is registered only for the unpinned intent, so
        // success shows the app retries without a package but with the same URI.
        shadowOf(app.packageManager).addResolveInfoForIntent(plain, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        assertTrue(override("$home/payment/start.html"))
        val started = shadowOf(activity).nextStartedActivity
        assertNull(started.`package`)
        assertEquals(plain.data, started.data)
    }

    @Test
    fun panelLoadErrorShowsRetryThatReloads() {
        start()
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // Neither a subresource error nor a main-frame error on another origin shows retry.
        client.onReceivedError(web, request("$home/app.js", mainFrame = false), error)
        client.onReceivedError(web, request("https://other.example/"), error)
        assertEquals(View.GONE, retry.visibility)
        client.onReceivedError(web, request("$home/orders"), error)
        // The WebView is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, web.visibility)
        assertEquals(View.VISIBLE, retry.visibility)
        retry.performClick()
        // Retry reloads the URL that failed, /orders here, not home.
        assertEquals("$home/orders", loaded)
        // A started page restores the WebView and hides retry. The next click, fired even on the
        // hidden button, loads home, so the failed URL no longer applies.
        client.onPageStarted(web, "$home/orders", null)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, retry.visibility)
        retry.performClick()
        assertEquals(home, loaded)
    }

    @Test
    fun fileChooserGivesPageOnlyContentUris() {
        start()
        val chrome = shadowOf(web).webChromeClient
        val answers = mutableMapOf<String, List<Uri>?>()
        // Stores each callback's answer under a name, keeping null as null, and asserts the app
        // returns true for every request.
        fun choose(name: String) = assertTrue(chrome.onShowFileChooser(web, ValueCallback { answers[name] = it?.toList() },
            object : FileChooserParams() {
                override fun getMode() = MODE_OPEN_MULTIPLE
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            }))
        choose("replaced")
        choose("picked")
        // A second request answers the pending first with null at once, while the second stays
        // open.
        assertEquals(mapOf("replaced" to null), answers)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The app adds CATEGORY_OPENABLE to the GET_CONTENT intent from the params.
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE))
        val photo = Uri.parse("content://media/photo/1")
        val result = Intent().setData(photo)
        // The clip holds the content URI and a file URI, and ShadowFileChooserParams returns both.
        // The single-photo answer shows the file URI is dropped.
        result.clipData = ClipData.newRawUri(null, photo).apply { addItem(ClipData.Item(Uri.parse("file:///sdcard/a.png"))) }
        shadowOf(activity).receiveResult(started.intent, RESULT_OK, result)
        assertEquals(listOf(photo), answers["picked"])
        choose("cancelled")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        // The picker cannot start, so the app answers null at once yet still returns true.
        noActivities()
        choose("no picker")
        assertEquals(mapOf("replaced" to null, "picked" to listOf(photo), "cancelled" to null, "no picker" to null), answers)
    }

    /**
     * Posts as the page on garravanContacts; !! asserts its origin was accepted.
     */
    private fun select(page: String = "$home/account", mainFrame: Boolean = true, message: String = "select") =
        ShadowWebViewCompat.post(web, "garravanContacts", page, mainFrame, message)!!

    /**
     * Delivers the result, then idles the main looper up to 500 times, 10 ms apart (about five
     * seconds), for a reply that may arrive later. It returns only on exactly one message.
     */
    private fun PageReply.answer(intent: Intent, status: Int, data: Uri?): String {
        shadowOf(activity).receiveResult(intent, status, data?.let { Intent().setData(it) })
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            messages.singleOrNull()?.let { return it }
            Thread.sleep(10)
        }
        error("the page got no answer")
    }

    /**
     * Asserts a select request started ACTION_PICK on Phone.CONTENT_URI and returns that intent
     * for answer.
     */
    private fun pickIntent(): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        assertEquals(Phone.CONTENT_URI, started.intent.data)
        return started.intent
    }

    @Test
    fun contactPickGivesPageTheContact() {
        val contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Registers the provider under both authorities, so single-row URIs and session URIs both
        // resolve.
        ShadowContentResolver.registerProviderInternal(ContactsProvider.SESSIONS, contacts)
        val a = contacts.addPhone("sara", "Sara", "A")
        val b = contacts.addPhone("sara", "Sara", "B")
        start()
        // Both rows share lookup key sara, so the session yields one contact with two numbers; a
        // single-row pick of b yields only B.
        assertEquals("""{"contacts":[{"name":["Sara"],"tel":["A","B"]}]}""",
            select().answer(pickIntent(), RESULT_OK, contacts.session(a, b)))
        assertEquals("""{"contacts":[{"name":["Sara"],"tel":["B"]}]}""", select().answer(pickIntent(), RESULT_OK, b))
    }

    @Test
    fun contactPickFailuresAnswerThePage() {
        start()
        // Cancelling gives an empty list, not an error.
        assertEquals("""{"contacts":[]}""", select().answer(pickIntent(), RESULT_CANCELED, null))
        // A URI that no provider serves gives contact_read_failed.
        assertEquals("""{"error":"contact_read_failed"}""",
            select().answer(pickIntent(), RESULT_OK, Uri.parse("content://other.example/1")))
        noActivities()
        // When the picker cannot start, the reply arrives synchronously, without answer.
        assertEquals(listOf("""{"error":"picker_unavailable"}"""), select().messages)
    }

    @Test
    fun contactRequestsThatMustNotStartAPick() {
        start()
        // A foreign-origin page is not given the object.
        assertNull(ShadowWebViewCompat.post(web, "garravanContacts", "https://other.example/", true, "select"))
        // A subframe post and an unknown message start no pick.
        select(mainFrame = false)
        select(message = "pick")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        select()
        pickIntent()
        // While a pick is pending, another select starts nothing and gets no reply.
        assertTrue(select().messages.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun paymentResultLinksLoadAtLaunchAndWhileRunning() {
        val result = "$home/subscription/payment-result?status=ok"
        start(Intent(ACTION_VIEW, Uri.parse(result)))
        assertEquals(result, loaded)
        // Running intents for other panel paths, or for payment-result on another host, leave the
        // page unchanged.
        controller.newIntent(Intent(ACTION_VIEW, Uri.parse("$home/orders")))
        controller.newIntent(Intent(ACTION_VIEW, Uri.parse("https://other.example/subscription/payment-result")))
        assertEquals(result, loaded)
        val failed = "$home/subscription/payment-result?status=failed"
        controller.newIntent(Intent(ACTION_VIEW, Uri.parse(failed)))
        assertEquals(failed, loaded)
        // A fresh launch with an ordinary panel link loads home instead.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(ACTION_VIEW, Uri.parse("$home/orders"))).setup()
        assertEquals(home, loaded)
    }

    // The page's own navigations, as the WebView records them in its history.
    private fun visit(vararg urls: String) = urls.forEach { shadowOf(web).pushEntryToHistory(it) }

    @Test
    fun backWalksHistoryThenFinishes() {
        start()
        visit(home, "$home/orders")
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After the one goBack there is no history left, so this press finishes.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationKeepsHistory() {
        start()
        visit(home, "$home/orders")
        // The rebuilt WebView shows /orders with its history, not home, so state survives
        // recreation.
        controller.recreate()
        assertEquals("$home/orders", loaded)
        assertTrue(web.canGoBack())
        assertEquals("$home/orders", web.copyBackForwardList().currentItem!!.url)
    }
}
