// Stand-in for AndroidAutoSize's me.jessyan.autosize.unit.UnitsManager (library not served by the
// registry): which units are adapted and the design height, with the fluent setters App calls.
package me.jessyan.autosize.unit

class UnitsManager {
    var isSupportDP = true
        private set
    var isSupportSP = true
        private set
    var designHeight = 0f
        private set
    var supportSubunits = Subunits.NONE
        private set

    fun setSupportDP(supportDP: Boolean): UnitsManager = apply { isSupportDP = supportDP }

    fun setSupportSP(supportSP: Boolean): UnitsManager = apply { isSupportSP = supportSP }

    fun setDesignHeight(designHeight: Float): UnitsManager = apply { this.designHeight = designHeight }

    fun setSupportSubunits(subunits: Subunits): UnitsManager = apply { supportSubunits = subunits }
}
