/*
 * Callable that shows the given bitmap in the flag image view, looked up on the captured outer
 * fragment rather than its argument.
 */
package com.qualalix.backcn.ui.speed

import android.graphics.Bitmap
import android.widget.ImageView
import com.qualalix.backcn.R

internal class NationalFlagUpdater(
    private val outer: SpeedFragment,
    private val selectLinePic: Bitmap
) : (SpeedFragment) -> Unit {
    override fun invoke(it: SpeedFragment) {
        val v = outer.view!!.findViewById<ImageView>(R.id.nationalFlagImgView)
        v?.setImageBitmap(selectLinePic)
    }
}
