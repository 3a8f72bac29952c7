/*
 * Base for fragments that, on each start, announce themselves to the hosting activity, which must
 * implement BackHandledInterface or onStart throws.
 */
package com.qualalix.backcn.ui

import android.webkit.WebView

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    val backHandledInterface: BackHandledInterface?
        get() = activity as? BackHandledInterface

    override fun onStart() {
        super.onStart()
        backHandledInterface!!.selectedFragment(this)
    }

    abstract fun getFragmentName(): String

    open fun getWebView(): WebView? = null
}
