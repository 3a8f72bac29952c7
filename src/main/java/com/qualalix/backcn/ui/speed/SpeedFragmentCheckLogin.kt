/*
 * Checks the saved token with a heartbeat call and acts on the result. A returned user is stored
 * in the config and in the bound service, then either reported to MainActivity as logged in or
 * shown a toast. Auth errors send the app back to login.
 */
package com.qualalix.backcn.ui.speed

import android.util.Log
import com.qualalix.backcn.MainActivity
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.exception.BackCNException
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.HttpUtil
import com.qualalix.backcn.util.MessageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SpeedFragment.checkLoginBody() {

    try {
        // A missing token is still sent, as an empty string, rather than skipping the call.
        val token = BackCNConfigManager.INSTANCE.token ?: ""
        val info = HttpUtil.heartBeat(token)
        // A null heartbeat result is handled like a rejected token.
        if (null == info) {
            MessageUtil.sendMsg2MainActivity(requireContext(), Const.MSG_STATE_CHANGE_TO_LOGIN, "")
        } else {
            BackCNConfigManager.INSTANCE.addUserInfo(info)
            (requireActivity() as MainActivity).aidlInterface?.addUserInfo(info)
            // Login is reported as OK for the two listed accounts or any user whose country is not
            // "cn". Everyone else gets a toast instead.
            if ("first.user@mail.example" == info.email || "second.user@mail.example" == info.email || info.country != "cn") {
                MessageUtil.sendMsg2MainActivity(requireContext(), Const.MSG_STATE_LOGIN_OK, "")
            } else {
                // The toast is shown on the main dispatcher because this suspend function may be
                // running on another dispatcher.
                withContext(Dispatchers.Main) {
                    CheckLoginToast(this@checkLoginBody).show()
                }
            }
        }
    } catch (e: BackCNException) {
        Log.d("BackCN", "invoke user info exception")
        // Only these two codes force a new login. Any other error leaves the state as it is and
        // shows the error.
        if (e.errorCode == "USER_INVALID_TOKEN" || e.errorCode == "USER_NOT_EXISTS") {
            MessageUtil.sendMsg2MainActivity(requireContext(), Const.MSG_STATE_CHANGE_TO_LOGIN, "")
        } else {
            withContext(Dispatchers.Main) {
                CheckLoginErrorToast(this@checkLoginBody, e).show()
            }
        }
    }

}
