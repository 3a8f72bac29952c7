/*
 * Shows a fixed page from one web host in a WebView inside a fragment, and hands links to other
 * hosts or schemes to outside apps. onViewCreated binds the views, configures the WebView, exposes
 * an ExternalJS object to page scripts as "backcn" and loads the page with headers from
 * Utils.getTokenMap. The inner ProductWebViewClient decides what is visible. Each page start shows
 * the progress bar and hides the page and error view, a main-frame error reveals the error view,
 * and page finish shows the page only if no error was flagged. Tapping the error view reloads and
 * starts that cycle again, and onDestroy tears the WebView down.
 */
package com.qualalix.backcn.ui.product

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.qualalix.backcn.R
import com.qualalix.backcn.ui.BaseFragment
import com.qualalix.backcn.util.ExternalJS
import com.qualalix.backcn.util.Utils

class ProductFragment : BaseFragment(), View.OnClickListener {

    /**
     * All four views are lateinit and bound in onViewCreated, so any member that touches them
     * before then throws UninitializedPropertyAccessException.
     */
    private lateinit var prodConstrLot: ConstraintLayout
    private lateinit var prodProgressBar: ProgressBar
    private lateinit var prodWebView: WebView
    private lateinit var prodNetworkErrorView: ConstraintLayout


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prodConstrLot = view.findViewById(R.id.prodConstrLot)
        prodProgressBar = view.findViewById(R.id.prodProgressBar)
        prodWebView = view.findViewById(R.id.productWebView)
        prodNetworkErrorView = view.findViewById(R.id.networkErrorView)
        prodNetworkErrorView.setOnClickListener(this)


        val webSet = prodWebView.settings
        prodWebView.requestFocusFromTouch()

        // The media autoplay setting exists only from API 17, so older devices skip it and keep
        // their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSet.mediaPlaybackRequiresUserGesture = false
        }
        webSet.cacheMode = WebSettings.LOAD_NO_CACHE
        webSet.javaScriptEnabled = true
        webSet.pluginState = WebSettings.PluginState.ON
        webSet.useWideViewPort = true
        webSet.loadWithOverviewMode = true
        webSet.setSupportZoom(true)

        webSet.builtInZoomControls = true
        webSet.displayZoomControls = false
        webSet.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSet.supportMultipleWindows()
        webSet.setSupportMultipleWindows(true)
        webSet.domStorageEnabled = true
        webSet.databaseEnabled = true
        // This later assignment replaces the LOAD_NO_CACHE set above, so pages follow normal HTTP
        // cache rules.
        webSet.cacheMode = WebSettings.LOAD_DEFAULT
        webSet.setAppCacheEnabled(true)
        // If the context is null, the cache path passed here is null too.
        webSet.setAppCachePath(prodWebView.context?.cacheDir?.absolutePath)
        webSet.allowFileAccess = false // disable access local files
        webSet.setNeedInitialFocus(true)
        webSet.loadsImagesAutomatically = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        webSet.setNeedInitialFocus(true);//when open the webview, focus in it automatically
        webSet.defaultTextEncodingName = "UTF-8";
        // Overrides the version-dependent value set above, so images load automatically on every
        // API level.
        webSet.loadsImagesAutomatically = true;
        webSet.javaScriptCanOpenWindowsAutomatically = true //Set true for JS window open

        // Set the theme web view background color
        prodWebView.setBackgroundColor(resources.getColor(R.color.themBackground))
        // The client must be set before loadUrl so the first page already drives the progress and
        // error views.
        prodWebView.webViewClient = ProductWebViewClient()
        // Page scripts reach the ExternalJS object as window.backcn.
        prodWebView.addJavascriptInterface(ExternalJS(), "backcn")

        val settingWebChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }
        }

        prodWebView.webChromeClient = settingWebChromeClient

        // The token map goes out as extra HTTP headers on this initial request.
        prodWebView.loadUrl("https://go.shop-portal.example/setMeal.html", Utils.getTokenMap())

        Log.d("BackCN", "==========   on create web view product url ${prodWebView.url}=================")
    }

    /**
     * Returns the lateinit WebView, so calling it before onViewCreated throws.
     */
    override fun getWebView(): WebView {
        return prodWebView
    }

    override fun onStart() {
        super.onStart()
        Log.d("BackCN", "=======   on start product ================")
    }

    /**
     * Views are emptied and the WebView is blanked before destroy(), because a destroyed WebView
     * must not be used again.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("BackCN", "============  product destroy ==========")
        prodConstrLot.removeAllViews()
        prodWebView.clearHistory()
        prodWebView.clearCache(true)
        prodWebView.loadUrl("about:blank")
        prodWebView.removeAllViews()
        prodWebView.destroy()
    }

    override fun onPause() {
        super.onPause()
        Log.d("BackCN", "============  product onPause ==========")
    }

    /**
     * The WebView is resumed before super.onResume. resumeTimers is process-wide, so it restarts
     * JavaScript timers for every WebView in the app.
     */
    override fun onResume() {
        prodWebView.onResume()
        prodWebView.resumeTimers()

        super.onResume()

        Log.d("BackCN", "============  product onResume ==========")
    }

    /**
     * Only the error view is registered, so a tap hides it, shows the progress bar and reloads.
     * The page client then repeats the start/error/finish cycle.
     */
    override fun onClick(view: View?) {
        view?.let {
            when (it.id) {
                R.id.networkErrorView -> {
                    prodProgressBar.visibility = ViewGroup.VISIBLE
                    it.visibility = ViewGroup.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.networkErrorView)?.visibility = View.GONE
                    prodWebView.reload()
                }
            }
        }
    }

    override fun getFragmentName(): String {
        return  "Product Fragment"
    }

    /**
     * Inner so it can reach the fragment's progress bar, requireView and startActivity.
     */
    inner class ProductWebViewClient : WebViewClient() {
        /**
         * Cleared in onPageStarted, set by main-frame errors and read in onPageFinished. A failed
         * load therefore leaves the page hidden and the error view showing.
         */
        private var loadError = false

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            Log.d(
                "BackCN",
                "=======   product request  ================" + request.url.scheme + "\n url : " + request.url.toString()
            )

            // Non-web schemes and other sites are handed to another app, so that only the shop's
            // own pages reach the "backcn" bridge
            if (!("https" == request.url.scheme || "http" == request.url.scheme) || "go.shop-portal.example" != request.url.host) {
                try {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse(request.url.toString()))
                    startActivity(intent)
                } catch (ignored: Exception) {}
                return true
            }

            return false
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.d("BackCN", "=======   product url : $url")
            if (!(url!!.startsWith("https") || url.startsWith("http")) || "go.shop-portal.example" != Uri.parse(url).host) {
                try {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                    startActivity(intent)
                } catch (ignored: Exception) {}
                return true
            }
            return false

        }

        /**
         * Also reached on newer APIs, because the base request-based onReceivedError forwards
         * main-frame errors to this method.
         */
        @SuppressLint("Deprecated")
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            val msg = "Product receive error : %s. Error code : %d: Failing url : %s".format(description, errorCode, failingUrl)
            Log.d("BackCN", msg)
            // Hiding the page here keeps onPageFinished from showing a broken page, because
            // loadError blocks it there.
            view?.visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.networkErrorView).visibility = View.VISIBLE
            loadError = true
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            val msg = "Product receive error : %s. Error code : %d Request url : %s".format(error?.description?.toString(), error?.errorCode, request?.url)
            Log.d("BackCN", msg)
            // A failed image or script leaves the page that loaded
            if (request?.isForMainFrame == false) {
                return
            }
            view?.visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.networkErrorView).visibility = View.VISIBLE
            loadError = true
        }

        /**
         * The page stays hidden while loading, so a half-drawn or failed page is never shown.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.d("BackCN", "Load url : %s".format(url))
            super.onPageStarted(view, url, favicon)
            prodProgressBar.visibility = View.VISIBLE
            view?.visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.networkErrorView)?.visibility = View.GONE
            loadError = false
        }

        /**
         * The progress bar is hidden in every case. Page and error view switch only when no error
         * was flagged since the last start.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            Log.d("BackCN", "Finished url product : %s".format(url))
            super.onPageFinished(view, url)
            prodProgressBar.visibility = View.GONE
            if (!loadError) {
                view?.visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.networkErrorView)?.visibility = View.GONE
            }
        }
    }
}
