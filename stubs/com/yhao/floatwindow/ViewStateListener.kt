// Stand-in for FloatWindow's com.yhao.floatwindow.ViewStateListener (library not served by the
// registry).
package com.yhao.floatwindow

interface ViewStateListener {
    fun onPositionUpdate(x: Int, y: Int)

    fun onShow()

    fun onHide()

    fun onDismiss()

    fun onMoveAnimStart()

    fun onMoveAnimEnd()

    fun onBackToDesktop()
}
