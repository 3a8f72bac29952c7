package com.qualalix.backcn.ui

/**
 * Implemented by the host activity so it learns which fragment is currently shown.
 */
interface BackHandledInterface{
    /**
     * 当fragment被选中时调用
     * @param backHandledFragment 当前的fragment
     */
    fun selectedFragment(backHandledFragment: BaseFragment)
}
