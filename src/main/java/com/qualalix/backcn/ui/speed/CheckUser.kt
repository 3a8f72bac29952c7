/*
 * Refreshes the user's status under Const.LOCK. A heartbeat's user info is cached, synced over
 * AIDL and shown through showValidTime with storeUser. When estatus is 1, the selected line's free
 * flag is rechecked, saved if it changed, and stopVpnIfAdded runs if the line is not free. Token
 * or account errors reset the user, other service errors show a login error, and any other
 * exception is ignored.
 */
package com.qualalix.backcn.ui.speed

import android.util.Log
import com.qualalix.backcn.MainActivity
import com.qualalix.backcn.aidl.UserInfo
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.exception.BackCNException
import com.qualalix.backcn.util.BackCNConfigManager
import com.qualalix.backcn.util.HttpUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun SpeedFragment.checkUser(storeUser: UserInfo) {
    // The lock is held across the whole body, main-thread steps included, so a second caller waits
    // until this refresh ends.
    Const.LOCK.withLock {
        try {
            val token = BackCNConfigManager.INSTANCE.token ?: ""
            // A null heartbeat ends the check with cache and UI untouched; a missing token is sent
            // as an empty string.
            val userInfo = HttpUtil.heartBeat(token) ?: return

            // 更新缓存
            BackCNConfigManager.INSTANCE.addUserInfo(userInfo)
            // 通过 aidl 同步用户信息
            (requireActivity() as MainActivity).aidlInterface?.addUserInfo(
                userInfo
            )

            // ui 必须保证在主线程中修改
            withContext(Dispatchers.Main) {
                // 主线程修改 ui 信息
                showValidTime(userInfo, storeUser)
            }

            if (userInfo.estatus == 1) {
                val line = BackCNConfigManager.INSTANCE.selectLineActivity ?: return
                val free = HttpUtil.checkNodeFree(
                    BackCNConfigManager.INSTANCE.token ?: "", line
                )
                if (free != null) {
                    if (line.isFree != free) {
                        line.isFree = free
                        BackCNConfigManager.INSTANCE.addSelectLineActivity(line)
                    }

                    // A null answer from checkNodeFree leaves both the cached line and the VPN as
                    // they are.
                    if (!free) {
                        withContext(Dispatchers.Main) {
                            stopVpnIfAdded()
                        }
                    }
                }
            }


            Log.d("BackCN", String.format("Pkg expire date %s", userInfo.etime))
        } catch (e: BackCNException) {
            Log.d("BackCN", "invoke user info exception")
            // Only these two codes reset the user; every other BackCNException code is passed to
            // showLoginError.
            if (e.errorCode.equals("USER_INVALID_TOKEN")
                || e.errorCode.equals("USER_NOT_EXISTS")
            ) {
                // 代表token无效或者账号无效.

                withContext(Dispatchers.Main) {
                    resetUserOnMain()

                }

            } else {
                withContext(Dispatchers.Main) {
                    showLoginError(e)

                }
            }
        } catch (e: Exception) {
            // 其他异常忽略

        }
    }
}
