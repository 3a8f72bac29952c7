/*
 * Stops the VPN without a toast, but only while the fragment is attached.
 */
package com.qualalix.backcn.ui.speed

import com.qualalix.backcn.util.Utils

fun SpeedFragment.stopVpnNoToastIfAdded() {
    if (isAdded) {
        Utils.stopVPNNoToast(requireContext())
    }
}
