/*
 * A title bar view that inflates its layout into itself and keeps the back-arrow image and title
 * text found there. Of its public setters, only the left-icon click setter does anything, passing
 * the listener to the back image.
 */
package com.qualalix.backcn.ui.bar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.qualalix.backcn.R

class CustomTitleBar(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private lateinit var tvTitle: TextView
    private var ivBack: ImageView? = null
   init {
       initView(context, attrs);
    }

    /**
     * Passing this as the parent attaches the inflated views to the bar itself, so the lookups
     * below search the bar's own children.
     */
    private fun initView(context: Context, attributeSet: AttributeSet) {
        val rootView = LayoutInflater.from(context).inflate(R.layout.nav_actionbar, this)
        ivBack = rootView.findViewById(R.id.arrowLeftImgView)
        tvTitle = rootView.findViewById(R.id.titleTxtView)
        init(context, attributeSet)
    }

    fun init(context: Context?, attributeSet: AttributeSet?) {
    }

    fun setRightTextOnClickListener(l: View.OnClickListener?) {
    }

    fun setLeftIconOnClickListener(l: View.OnClickListener?) {
        ivBack!!.setOnClickListener(l)
    }



    fun setRightIconOnClickListener(l: View.OnClickListener?) {
    }
}
