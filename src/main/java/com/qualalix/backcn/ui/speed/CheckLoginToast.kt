/*
 * Shows a fixed short toast saying the product supports only overseas access, only while the
 * fragment is attached.
 */
package com.qualalix.backcn.ui.speed

import android.widget.Toast

class CheckLoginToast(private val fragment: SpeedFragment) {

    fun show() {
        if(fragment.isAdded) {
            Toast.makeText(fragment.requireContext(), "本产品仅支持海外访问", Toast.LENGTH_SHORT).show()
        }
    }

}
