package com.qualalix.backcn.util

import android.webkit.JavascriptInterface
import com.qualalix.backcn.constant.Const

/**
 * The bridge that the product and me pages call as "backcn": signing in and out, and moving
 * between the app's tabs.
 */
class ExternalJS {

    /**
     * The token that the page got at sign-in; every request to the API sends it.
     */
    @JavascriptInterface
    fun setToken(token: String) {
        // Stored in this process. The API sends it with every request.
        BackCNConfigManager.INSTANCE.addToken(token)
    }

    /**
     * Sign-out: the stored token, user and line are cleared and the VPN stops without a toast.
     */
    @JavascriptInterface
    fun logout() {
        BackCNConfigManager.INSTANCE.clearSPData()
        // Stopping comes after clearing, so the VPN cannot restart from the old line.
        Utils.stopVPNNoToast(BackCNConfigManager.INSTANCE.application)
    }

    @JavascriptInterface
    fun toProduct() {
        // JavaScript calls run on a WebView background thread. The broadcast hands the tab change
        // to MainActivity's receiver on the main thread.
        MessageUtil.sendMsg2MainActivity(BackCNConfigManager.INSTANCE.application, Const.MSG_MENU_CHANGE_TO_PROD, "")
    }

    @JavascriptInterface
    fun toSpeed() {
        MessageUtil.sendMsg2MainActivity(BackCNConfigManager.INSTANCE.application, Const.MSG_MENU_CHANGE_TO_SPEED, "")
    }

    /**
     * The me tab, showing url.
     */
    @JavascriptInterface
    fun toMe(url: String) {
        MessageUtil.sendMsg2MainActivity(BackCNConfigManager.INSTANCE.application, Const.MSG_MENU_CHANGE_TO_LOGIN, url)
    }

    @JavascriptInterface
    fun checkUpgrade() {
        MessageUtil.sendMsg2MainActivity(BackCNConfigManager.INSTANCE.application, Const.MSG_UPGRADE_CHANGE_TO_UPGRADE, "")
    }
}
