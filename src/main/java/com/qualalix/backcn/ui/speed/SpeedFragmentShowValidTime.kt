/*
 * Writes the expiry time from one user record and the plan name from a second record into the
 * fragment's text views.
 */
package com.qualalix.backcn.ui.speed

import android.widget.TextView
import com.qualalix.backcn.R
import com.qualalix.backcn.aidl.UserInfo

fun SpeedFragment.showValidTime(userInfo: UserInfo, storeUser: UserInfo) {
    view!!.findViewById<TextView>(R.id.validTimeTxtView)?.text =
        "有效期至：${userInfo.etime}"
    // An empty plan name leaves the product text as it is.
    if ("" != storeUser.pname) {
        view!!.findViewById<TextView>(R.id.productTxtView)?.text =
            "套餐：${storeUser.pname}"
    }
}
