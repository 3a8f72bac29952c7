/*
 * Checks MainActivity's two WebView tabs, product and me, and the backcn JavaScript bridge, using
 * Robolectric's WebView shadow instead of a real page. openTab clicks a bottom-navigation item and
 * waits until that tab's WebView exists and has been asked to load a URL. The tests then call the
 * WebViewClient, the download listener and the bridge directly with hand-built requests. They read
 * the shadow's record of loads, reloads and started intents. Each
 * shadowOf(activity).nextStartedActivity call removes the intent it returns, so the checks read
 * started activities in order.
 */
package com.qualalix.backcn

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.ExternalJS
import com.qualalix.backcn.util.MessageUtil
import host.BackCNHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {

    @get:Rule
    val host = BackCNHost()

    /**
     * A minimal request: only the URL and the main-frame flag vary. The rest are the fixed values
     * of a plain GET with no headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun openTab(activity: MainActivity, tab: Int, web: Int): WebView {
        activity.findViewById<View>(tab).performClick()
        // The WebView may not exist until the tab's page is built, hence the null-safe lookup.
        // lastLoadedUrl stays null until a load is requested.
        assertTrue(host.runUntil(activity) { activity.findViewById<WebView>(web)?.let { shadowOf(it).lastLoadedUrl } != null })
        return activity.findViewById(web)
    }

    @Test
    fun productPageLoadsWithTheTokenAndRetriesAfterAnError() {
        // Stored before launch, so the first load carries it as the token header.
        BackCNConfigManager.INSTANCE.addToken("token-overseas")
        val activity = host.launch()
        val web = openTab(activity, R.id.navigation_product, R.id.productWebView)
        assertEquals("https://go.shop-portal.example/setMeal.html", shadowOf(web).lastLoadedUrl)
        assertEquals("token-overseas", shadowOf(web).lastAdditionalHttpHeaders["token"])

        val client = shadowOf(web).webViewClient
        val errorView = activity.findViewById<View>(R.id.networkErrorView)
        // A failed image leaves the page shown.
        client.onReceivedError(web, request("https://go.shop-portal.example/banner.png", mainFrame = false), null)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, errorView.visibility)
        // A DNS failure of the main frame swaps the page for networkErrorView.
        client.onReceivedError(web, request("https://go.shop-portal.example/setMeal.html"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(View.GONE, web.visibility)
        // Tapping the error view hides it and reloads the page exactly once.
        errorView.performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)

        // Other schemes go to the app that handles them.
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://wap/pay?id=1")))
        // Taking this intent off the queue leaves the queue empty for the check of the other site
        // below.
        assertEquals(Uri.parse("weixin://wap/pay?id=1"), shadowOf(activity).nextStartedActivity.data)
        // Same host as the page: false lets the WebView load the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://go.shop-portal.example/pay.html")))
        // Other sites open outside, away from the bridge.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://news.other.example/")))
        assertEquals(Uri.parse("https://news.other.example/"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun mePageUsesTheRedirectOnceAndHandsDownloadsToTheBrowser() {
        BackCNConfigManager.INSTANCE.addToken("token-overseas")
        var activity = host.launch()
        // Message 12 carries a URL that the me tab opens instead of its default page, still with
        // the token header.
        MessageUtil.sendMsg2MainActivity(activity, 12, "https://go.portal.example/order.html")
        assertTrue(host.runUntil(activity) {
            activity.findViewById<WebView>(R.id.mycenter)?.let { shadowOf(it).lastLoadedUrl } == "https://go.portal.example/order.html"
        })
        assertEquals("token-overseas", shadowOf(activity.findViewById<WebView>(R.id.mycenter)).lastAdditionalHttpHeaders["token"])

        // A new launch, which destroys the old activity, goes back to me.html, so the redirect was
        // used only by the first activity.
        activity = host.launch()
        val web = openTab(activity, R.id.navigation_me, R.id.mycenter)
        assertEquals("https://go.portal.example/me.html", shadowOf(web).lastLoadedUrl)

        // The arguments are URL, user agent, content disposition, MIME type and length. The
        // listener hands the URL to a browsable VIEW intent instead of downloading inside the app.
        shadowOf(web).downloadListener.onDownloadStart("https://go.portal.example/app.apk", "", "", "application/vnd.android.package-archive", 1)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals(Uri.parse("https://go.portal.example/app.apk"), browser.data)

        val client = shadowOf(web).webViewClient
        // The me page's client treats its own host as the product page's client does.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://go.portal.example/order.html")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://news.other.example/")))
        assertEquals(Uri.parse("https://news.other.example/"), shadowOf(activity).nextStartedActivity.data)
        // As on the product page, a failed sub-resource leaves the page visible.
        client.onReceivedError(web, request("https://go.portal.example/avatar.png", mainFrame = false), null)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.networkErrorView).visibility)
    }

    @Test
    fun backKeyGoesBackInThePageFirst() {
        val activity = host.launch()
        val web = openTab(activity, R.id.navigation_me, R.id.mycenter)
        // Two pushed entries give the WebView a page to go back to, so the back key goes to it.
        shadowOf(web).pushEntryToHistory("https://go.portal.example/me.html")
        shadowOf(web).pushEntryToHistory("https://go.portal.example/order.html")
        // onKeyDown returns true, consuming the key, after one goBack on the WebView.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun bridgeSignsInSwitchesTabsAndSignsOut() {
        val activity = host.launch()
        val web = openTab(activity, R.id.navigation_me, R.id.mycenter)
        val bridge = shadowOf(web).getJavascriptInterface("backcn") as ExternalJS

        // The token handed over is the one the next heartbeat sends.
        bridge.setToken("token-overseas")
        bridge.toSpeed()
        assertTrue(host.runUntil(activity) { activity.findViewById<View>(R.id.validTimeTxtView)?.let { activity.text(R.id.validTimeTxtView) } == "有效期至：2026-12-31" })

        bridge.toProduct()
        assertTrue(host.runUntil(activity) { activity.findViewById<WebView>(R.id.productWebView) != null })

        // A line is stored first, so that logout has one to clear.
        storeLine(freeLine())
        bridge.logout()
        // Read without waiting: logout has cleared the token, the selected line and etime by the
        // time it returns.
        assertEquals("", BackCNConfigManager.INSTANCE.token)
        assertNull(BackCNConfigManager.INSTANCE.selectLineActivity)
        assertEquals("", BackCNConfigManager.INSTANCE.userInfo.etime)
        val stop = shadowOf(activity.application).broadcastIntents.last()
        // Key 8 is the message that, in VpnServiceTest, makes the service stop itself.
        assertEquals(8, stop.getIntExtra("key", 0))

        bridge.checkUpgrade()
        // Key 16 is the message that, in UpgradeTest, makes MainActivity run the upgrade check
        // again.
        assertEquals(16, shadowOf(activity.application).broadcastIntents.last().getIntExtra("key", 0))
    }
}
