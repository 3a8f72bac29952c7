/*
 * Confirms the stored token with a heartbeat before line selection. A valid response is cached,
 * synced over AIDL, and SelectLineActivity is started for a result on the main thread. A null
 * response, an invalid token or a missing account sends a change-to-login message to MainActivity
 * instead. Other service errors appear as a short toast.
 */
package com.qualalix.backcn.ui.speed

import android.content.Intent
import android.widget.Toast
import com.qualalix.backcn.MainActivity
import com.qualalix.backcn.SelectLineActivity
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.exception.BackCNException
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.HttpUtil
import com.qualalix.backcn.util.MessageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SpeedFragment.isLogin() {
    try {
        val heartBeatResp = HttpUtil.heartBeat(BackCNConfigManager.INSTANCE.token ?: "")
        if (null == heartBeatResp) {
            MessageUtil.sendMsg2MainActivity(requireContext(), Const.MSG_STATE_CHANGE_TO_LOGIN, "")
            return
        }
        BackCNConfigManager.INSTANCE.addUserInfo(heartBeatResp)
        // 通过 aidl 同步用户信息
        (requireActivity() as MainActivity).aidlInterface?.addUserInfo(
            heartBeatResp
        )
        withContext(Dispatchers.Main) {
            // The fragment may have been detached while the heartbeat ran, and requireActivity
            // would then throw.
            if (isAdded) {
                val intent = Intent(
                    requireActivity(),
                    SelectLineActivity::class.java
                )
                startActivityForResult(intent, Const.REQUEST_CODE_SELECTLINE_ACTIVITY)
            }
        }
    } catch (e: BackCNException) {
        if (e.errorCode.equals("USER_INVALID_TOKEN")
            || e.errorCode.equals("USER_NOT_EXISTS")
        ) {
            MessageUtil.sendMsg2MainActivity(requireContext(), Const.MSG_STATE_CHANGE_TO_LOGIN, "")
        } else {
            withContext(Dispatchers.Main) {
                if (isAdded)
                    Toast.makeText(
                        requireContext(),
                        e.errorMsg,
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }
}
