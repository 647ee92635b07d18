// Stand-in for Fragmentation's me.yokeyword.fragmentation.SupportActivity (library not served by
// the registry): root fragments added to a container and switched by show/hide through the
// androidx FragmentManager, and back routed to the visible fragment before the activity.
package me.yokeyword.fragmentation

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

open class SupportActivity : AppCompatActivity() {

    /**
     * Adds every fragment to the container with its class name as tag; only the one at
     * showPosition stays visible, the others are added hidden.
     */
    fun loadMultipleRootFragment(containerId: Int, showPosition: Int, vararg toFragments: ISupportFragment) {
        val transaction = supportFragmentManager.beginTransaction()
        toFragments.forEachIndexed { index, item ->
            val fragment = item as Fragment
            transaction.add(containerId, fragment, fragment.javaClass.name)
            if (index != showPosition) transaction.hide(fragment)
        }
        transaction.commitAllowingStateLoss()
    }

    /** Shows the given fragment and hides every other fragment of this activity's manager. */
    fun showHideFragment(showFragment: ISupportFragment) {
        val show = showFragment as Fragment
        val transaction = supportFragmentManager.beginTransaction().show(show)
        supportFragmentManager.fragments
            .filter { it !== show && !it.isHidden }
            .forEach { transaction.hide(it) }
        transaction.commitAllowingStateLoss()
    }

    /** The visible fragment handles back first; when none does, onBackPressedSupport runs. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val top = supportFragmentManager.fragments.lastOrNull { it is ISupportFragment && it.isAdded && !it.isHidden }
        if ((top as ISupportFragment?)?.onBackPressedSupport() == true) return
        onBackPressedSupport()
    }

    /** Pops this activity's fragment back stack, or finishes the activity when it is empty. */
    open fun onBackPressedSupport() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }
}
