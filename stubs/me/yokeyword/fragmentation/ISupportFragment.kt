// Stand-in for Fragmentation's me.yokeyword.fragmentation.ISupportFragment (library not served by
// the registry): only the members this app calls.
package me.yokeyword.fragmentation

interface ISupportFragment {

    /**
     * Back pressed while this fragment is the visible one. True when it handled the press; false
     * hands it on to the activity.
     */
    fun onBackPressedSupport(): Boolean
}
