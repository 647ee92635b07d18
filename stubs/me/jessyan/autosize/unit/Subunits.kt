// Stand-in for AndroidAutoSize's me.jessyan.autosize.unit.Subunits (library not served by the
// registry): the secondary unit whose size is adapted besides dp and sp.
package me.jessyan.autosize.unit

enum class Subunits {
    NONE, PT, IN, MM
}
