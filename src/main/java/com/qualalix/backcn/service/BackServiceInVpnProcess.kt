/*
 * Bound service whose binder implements the VpnAidlInterface stub and forwards each call to
 * BackCNConfigManager.INSTANCE. This lets clients in other processes store the selected line, user
 * info and DNS map, clear stored data, and read the current line inside the process that runs this
 * service.
 */
package com.qualalix.backcn.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.aidl.UserInfo
import com.qualalix.backcn.aidl.VpnAidlInterface
import com.qualalix.backcn.constant.Const
import com.qualalix.backcn.util.BackCNConfigManager

class BackServiceInVpnProcess: Service() {

    /**
     * One binder instance is created with the service and returned to every bind.
     */
    private val mBind = BackCNBind()

    class BackCNBind: VpnAidlInterface.Stub() {

        override fun addVpnConfig(selectLine: SelectLineVO?): String {
            // A null argument is reported as FAILURE instead of being passed to the manager;
            // addDns has no such check and always answers OK.
            if(selectLine == null) {
                return Const.FAILURE
            }
            Log.d(Const.TAG, "Add vpn config service ....")
            BackCNConfigManager.INSTANCE.addSelectLineService(selectLine)
            return Const.OK
        }

        override fun addUserInfo(userInfo: UserInfo?): String {
            if(userInfo == null) {
                return Const.FAILURE
            }
            BackCNConfigManager.INSTANCE.addUserInfo(userInfo)
            return Const.OK
        }

        override fun clearSPData(): String {
            return BackCNConfigManager.INSTANCE.clearSPDataService()
        }

        override fun addDns(dnsmap: MutableMap<Any?, Any?>?): String {
            BackCNConfigManager.INSTANCE.addDns(dnsmap)
            return Const.OK
        }

        override fun getCurrentLine(): SelectLineVO? {
                Log.d(Const.TAG, "Get current config service ....")
                return BackCNConfigManager.INSTANCE.getSelectLineService()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return mBind
    }
}
