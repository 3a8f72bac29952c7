/*
 * Loads the stored line's flag bitmap in the caller's coroutine context, then switches to the main
 * dispatcher to show it in the line_flag ImageView, or the default line image when no bitmap comes
 * back.
 */
package com.qualalix.backcn.ui.speed

import android.view.View
import android.widget.ImageView
import com.qualalix.backcn.R
import com.qualalix.backcn.aidl.SelectLineVO
import com.qualalix.backcn.util.HttpUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setCurrentLine(storeSelectLine:SelectLineVO?, view:View){
    try {
        // A null line returns early and leaves the ImageView untouched.
        if(storeSelectLine == null)
            return
        val localBitmap = HttpUtil.getHttpBitmap(storeSelectLine.nationalFlag)
        if(null != localBitmap){
            // View updates go through Dispatchers.Main because the download runs in whatever
            // context the caller chose.
            withContext(Dispatchers.Main){
                // The ?. call skips the update when the view has no line_flag child.
                view.findViewById<ImageView>(R.id.line_flag)?.setImageBitmap(localBitmap)
            }
        }else{
            withContext(Dispatchers.Main){
                view.findViewById<ImageView>(R.id.line_flag)?.setImageResource(R.mipmap.default_line)
            }
        }
    }catch (e:Exception){
        // Errors while loading the flag are ignored.
    }
}
