/*
 * Shows a short toast with the exception's errorMsg, but only while the given SpeedFragment is
 * attached.
 */
package com.qualalix.backcn.ui.speed

import android.widget.Toast

import com.qualalix.backcn.exception.BackCNException

class CheckLoginErrorToast(private val fragment: SpeedFragment, private val e : BackCNException) {

    fun show() {
        if(fragment.isAdded) {
            Toast.makeText(fragment.requireContext(), e.errorMsg, Toast.LENGTH_SHORT).show()
        }
    }

}
