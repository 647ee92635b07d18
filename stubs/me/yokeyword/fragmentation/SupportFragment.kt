// Stand-in for Fragmentation's me.yokeyword.fragmentation.SupportFragment (library not served by
// the registry): a plain androidx Fragment that takes part in SupportActivity's back routing.
package me.yokeyword.fragmentation

import androidx.fragment.app.Fragment

open class SupportFragment : Fragment(), ISupportFragment {

    /** Not handled here by default, so the activity's onBackPressedSupport runs. */
    override fun onBackPressedSupport(): Boolean = false
}
