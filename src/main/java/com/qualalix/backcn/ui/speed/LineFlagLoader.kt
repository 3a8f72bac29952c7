/*
 * Downloads the selected line's flag bitmap inside an Anko async context and, if one comes back,
 * passes it to NationalFlagUpdater on the UI thread.
 */
package com.qualalix.backcn.ui.speed

import android.graphics.Bitmap
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.util.HttpUtil
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class LineFlagLoader(private val fragment: SpeedFragment,
                              private val selectLineVO: SelectLineVO?) : (AnkoAsyncContext<SpeedFragment>) -> Unit {
    override fun invoke(self: AnkoAsyncContext<SpeedFragment>) {
        val localBitmap: Bitmap? = HttpUtil.getHttpBitmap(selectLineVO?.nationalFlag)
        // A null bitmap leaves the view unchanged, since no fallback image is set here, unlike
        // setCurrentLine.
        if (null != localBitmap) {
            self.uiThread(NationalFlagUpdater(fragment, localBitmap))
        }
    }

}
