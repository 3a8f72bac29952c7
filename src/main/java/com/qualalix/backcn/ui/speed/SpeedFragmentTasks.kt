package com.qualalix.backcn.ui.speed

import android.view.View
import com.qualalix.backcn.MainActivity
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.aidl.UserInfo
import com.qualalix.backcn.util.BackCNConfigManager
import org.jetbrains.anko.AnkoAsyncContext

// The speed tab's background work, started by SpeedFragment's coroutines and doAsync calls.

internal suspend fun IsLoginTask(fragment: SpeedFragment) = fragment.isLogin()

internal suspend fun CheckLoginTask(fragment: SpeedFragment) = fragment.checkLoginBody()

/**
 * A null view skips the update, so a fragment whose view is gone is left alone.
 */
internal suspend fun SetCurrentLineTask(storeSelectLine: SelectLineVO?, view: View?) {
    if (view != null) {
        setCurrentLine(storeSelectLine, view)
    }
}

internal suspend fun CheckUserTask(fragment: SpeedFragment, storeUser: UserInfo) = fragment.checkUser(storeUser)

/**
 * Loads the chosen line's flag and shows it in the fragment.
 */
internal fun AnkoAsyncContext<SpeedFragment>.LoadLineFlagTask(selectLine: SelectLineVO?) {
    // doAsync holds the fragment weakly. If it has been collected, nothing loads.
    val fragment = weakRef.get() ?: return
    LineFlagLoader(fragment, selectLine).invoke(this)
}

/**
 * The token or account is no longer valid: the stored token, user and line go in both processes,
 * and the VPN stops without a toast.
 */
internal fun SpeedFragment.resetUserOnMain() {
    // The VPN process keeps its own copy. That copy is cleared only when the activity is a
    // MainActivity with a live aidlInterface; otherwise only this process is cleared.
    BackCNConfigManager.INSTANCE.clearSPData()
    (activity as? MainActivity)?.aidlInterface?.clearSPData()
    stopVpnNoToastIfAdded()
}
