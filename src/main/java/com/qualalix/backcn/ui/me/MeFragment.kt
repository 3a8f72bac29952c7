/*
 * A fragment that shows a web page in a WebView and exposes a JavaScript bridge to it.
 * onViewCreated configures the WebView and then picks what to show: saved state if there is any,
 * otherwise a one-time redirect URL from Const, otherwise the default page, sending the token map
 * with the request. MeWebViewClient keeps links on the portal's host inside the WebView and sends
 * others to another app. Around each load it switches between the progress bar, the page and a
 * network-error view, and a tap on the error view reloads. The lifecycle overrides save and
 * restore the page state, resume timers and tear the WebView down.
 */
package com.qualalix.backcn.ui.me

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
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.ui.BaseFragment
import com.qualalix.backcn.util.ExternalJS
import com.qualalix.backcn.util.Utils

class MeFragment : BaseFragment(), View.OnClickListener {
    /**
     * All four views are lateinit and set in onViewCreated, so reading them before that point
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var meConstrLot: ConstraintLayout
    private lateinit var mwebView: WebView
    private lateinit var meProgressBar: ProgressBar
    private lateinit var meNetworkErrorView: ConstraintLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    /**
     * Hands the base class the same WebView, so callers get a valid value only after onViewCreated
     * has run.
     */
    override fun getWebView(): WebView {
        return mwebView;
    }

    override fun getFragmentName(): String {
        return "Me Fragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mwebView = view.findViewById(R.id.mycenter);
        meConstrLot = view.findViewById(R.id.meConstrLot)
        meNetworkErrorView = view.findViewById(R.id.networkErrorView)
        // Taps on the error view go to onClick below, which retries the load.
        meNetworkErrorView.setOnClickListener(this)
        meProgressBar = view.findViewById(R.id.meProgressBar)
        val settings: WebSettings = mwebView.settings

        mwebView.requestFocusFromTouch()
        // Lets page audio and video start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false)
        }
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.javaScriptEnabled = true
        settings.pluginState = WebSettings.PluginState.ON
        // These two settings lay the page out at its declared viewport width and zoom out so the
        // whole width fits on screen.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        // Pinch zoom is enabled, but the on-screen zoom buttons stay hidden.
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.supportMultipleWindows()
        settings.setSupportMultipleWindows(true)
        // enable HTML5 support
        settings.setDomStorageEnabled(true)
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setAppCacheEnabled(true)
        settings.setAppCachePath(mwebView.context.cacheDir.absolutePath)
        settings.allowFileAccess = false
        settings.setNeedInitialFocus(true)
        settings.loadsImagesAutomatically = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        settings.setNeedInitialFocus(true)
        settings.defaultTextEncodingName = "UTF-8"
        settings.loadsImagesAutomatically = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Until a page paints, the empty WebView shows the theme's background colour.
        mwebView.setBackgroundColor(resources.getColor(R.color.themBackground))
        mwebView.webViewClient = MeWebViewClient()
        // Page scripts can reach the ExternalJS object as the global name backcn, so its methods
        // are open to whatever page is loaded.
        mwebView.addJavascriptInterface(ExternalJS(), "backcn")
        mwebView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }
        }
        // A non-null bundle holds what onSaveInstanceState wrote, so the back/forward list is
        // restored instead of loading a fresh URL.
        if (savedInstanceState != null) {
            Log.i(
                "BackCN",
                "Load url me restore."
            )
            mwebView.restoreState(savedInstanceState)
        } else if (Const.ME_REDIRECT_URL != null && "" != Const.ME_REDIRECT_URL) {
            Log.i(
                "BackCN",
                "Load url me url " + Const.ME_REDIRECT_URL + "."
            )
            // The map from Utils.getTokenMap is sent as extra HTTP request headers with this first
            // load.
            mwebView.loadUrl(Const.ME_REDIRECT_URL!!, Utils.getTokenMap())
            Const.ME_REDIRECT_URL = null
        } else {
            Log.i(
                "BackCN",
                "Load url me default url https://go.portal.example/me.html."
            )
            mwebView.loadUrl("https://go.portal.example/me.html", Utils.getTokenMap())
        }
        // Any download the page starts is not handled in the app. Its URL is handed to whichever
        // app opens it as a browsable link.
        mwebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            Log.d("BackCN", "download url $url")
            val i = Intent(Intent.ACTION_VIEW)
            i.addCategory(Intent.CATEGORY_BROWSABLE)
            i.data = Uri.parse(url)
            startActivity(i)
        }
        Log.d(
            "BackCN",
            "==========   on create web view me url " + mwebView.url + "================="
        )
    }

    /**
     * Stores the WebView's back/forward list in the bundle that onViewCreated reads back on
     * re-creation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mwebView.saveState(outState)
    }

    /**
     * Teardown order: the layout's child views are removed, the cache and history are cleared, and
     * a blank page is loaded to stop the current page before destroy() frees the WebView.
     */
    override fun onDestroy() {
        Log.i("BackCN", "Me destroy  --------")
        super.onDestroy()
        meConstrLot.removeAllViews()
        mwebView.clearCache(true)
        mwebView.clearHistory()
        mwebView.loadUrl("about:blank")
        mwebView.removeAllViews()
        mwebView.destroy()
    }

    override fun onResume() {
        Log.d("BackCN", "=======   on onResume me ================")
        mwebView.onResume()
        // resumeTimers restarts JavaScript timers for every WebView in the process, not just this
        // one.
        mwebView.resumeTimers()
        super.onResume()
    }

    override fun onPause() {
        Log.d("BackCN", "=======   on onPause me ================")
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        Log.d("BackCN", "=======   on start me ================")
    }

    /**
     * An inner class, so it can reach the fragment's progress bar, requireView() and
     * startActivity().
     */
    inner class MeWebViewClient : WebViewClient() {
        /**
         * Set by a main-frame error and cleared in onPageStarted. onPageFinished reads it so that
         * a failed load keeps the page hidden and the error view shown.
         */
        private var loadError = false
        /**
         * Returning false lets the WebView load portal-host URLs in place. For other hosts,
         * returning true drops the load here. If no app can open the link, the exception is
         * swallowed and the tap does nothing.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            Log.d("BackCN", "=======   me url object : " + request.url.toString())
            // Other sites are handed to another app, so that only the portal's own pages reach
            // the "backcn" bridge
            if ("go.portal.example" != request.url.host) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (ignored: Exception) {}
                return true
            }
            return false
        }

        /**
         * The older string-based overload applies the same host rule.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.d("BackCN", "=======   me url string : $url")
            if ("go.portal.example" != Uri.parse(url).host) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (ignored: Exception) {}
                return true
            }
            return false
        }

        /**
         * Acts only when the SDK level is below LOLLIPOP. A failing URL that ends in .apk leaves
         * the screen as it is, so a download link does not swap in the error view.
         */
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.d("BackCN", "On receiver error url : $failingUrl")
                if (failingUrl != null && failingUrl.endsWith(".apk")) {
                    return
                }
                view?.visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.networkErrorView).visibility =
                    View.VISIBLE
                loadError = true
            }
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Hides the page and shows the error view only for main-frame failures that are not
            // .apk URLs.
            super.onReceivedError(view, request, error)
            Log.d(
                "BackCN",
                "On receiver error object : " + request?.url?.toString()
            )
            // A failed image or script leaves the page that loaded
            if (request?.url?.toString()?.endsWith(".apk") == true || request?.isForMainFrame == false) {
                return
            }
            view?.visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.networkErrorView).visibility =
                View.VISIBLE
            loadError = true
        }

        /**
         * Every load, including a retry, starts hidden behind the progress bar, with the error
         * view hidden and loadError reset. Without the reset, one earlier failure would keep every
         * later page hidden.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.d("BackCN", String.format("Load url : %s", url))
            super.onPageStarted(view, url, favicon)
            meProgressBar.visibility = View.VISIBLE
            view?.visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.networkErrorView)?.visibility =
                View.GONE
            loadError = false
        }

        /**
         * For example, if a load failed, loadError is true here, so only the progress bar is
         * hidden and the error view stays on screen.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            Log.d("BackCN", String.format("Finished url : %s", url))
            super.onPageFinished(view, url)
            meProgressBar.visibility = View.GONE
            if (!loadError) {
                view?.visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout?>(R.id.networkErrorView)?.visibility =
                    View.GONE
            }
        }
    }

    /**
     * Tapping the error view hides it, shows the progress bar and reloads the current URL. The
     * client's onPageStarted and onPageFinished then decide what is shown.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.networkErrorView -> {
                this.meProgressBar.visibility = View.VISIBLE
                v.visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.networkErrorView)?.visibility =
                    View.GONE
                mwebView.reload()
            }
        }
    }
}
