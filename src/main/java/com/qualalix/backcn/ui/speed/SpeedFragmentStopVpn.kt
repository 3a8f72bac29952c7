/*
 * Stops the VPN through Utils, but only while the fragment is attached and has a context.
 */
package com.qualalix.backcn.ui.speed

import com.qualalix.backcn.util.Utils

fun SpeedFragment.stopVpnIfAdded() {
    if (isAdded) {
        Utils.stopVPN(requireContext())
    }
}
