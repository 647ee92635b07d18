// Stand-in for FloatWindow's com.yhao.floatwindow.Screen (library not served by the registry):
// which screen side a position ratio refers to.
package com.yhao.floatwindow

object Screen {
    const val width = 0
    const val height = 1
}
