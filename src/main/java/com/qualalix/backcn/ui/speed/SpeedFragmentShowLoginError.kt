/*
 * Shows the exception's message in a short toast, but only while the fragment is attached.
 */
package com.qualalix.backcn.ui.speed

import android.widget.Toast
import com.qualalix.backcn.exception.BackCNException

fun SpeedFragment.showLoginError(e: BackCNException) {
    if (isAdded) {
        Toast.makeText(requireContext(), e.errorMsg, Toast.LENGTH_SHORT).show()
    }
}
