/*
 * Gives fragments the same shell as the activity. onCreateView inflates fragment_base, and
 * onActivityCreated inflates the subclass layout into fl_base_content before calling initView. The
 * header helpers all go through requireView, so they throw IllegalStateException if called before
 * onCreateView returns. Screens pushed with startFragment land on the child back stack, and
 * onBackPressedSupport pops that stack first, then the parent's stack, before falling back to the
 * library default.
 */
package com.obratec.helper.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.obratec.helper.R
import com.elderix.libbase.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.LifecycleTransformer
import me.yokeyword.fragmentation.SupportFragment

/**
 * fragment基类
 */
abstract class BaseFragment : SupportFragment() {

    private var provider: LifecycleProvider<Lifecycle.Event>? = null

    protected abstract fun getLayout(): Int

    protected abstract fun initView()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A new provider is created each time the view is built; bindUntilDestroy creates one only
        // if this has not run yet.
        provider = AndroidLifecycle.createLifecycleProvider(this)
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return LayoutInflater.from(activity).inflate(R.layout.fragment_base, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LayoutInflater.from(activity)
            .inflate(getLayout(), requireView().findViewById(R.id.fl_base_content), true)
        initView()
    }

    fun <T> bindUntilDestroy(): LifecycleTransformer<T> {
        if (provider == null) {
            provider = AndroidLifecycle.createLifecycleProvider(this)
        }
        return provider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY)
    }


    fun setTitleRes(@StringRes resId: Int) {
        requireView().findViewById<AppCompatTextView>(R.id.tv_title)
            .text = resources.getString(resId)
    }

    fun setTitleRes(resStr: String) {
        requireView().findViewById<AppCompatTextView>(R.id.tv_title)
            .text = resStr
    }

    fun setTitleColor(color: Int) {
        requireView().findViewById<AppCompatTextView>(R.id.tv_title).setTextColor(color)
    }

    fun setIsShowHeader(isShow: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.cl_header)
            .visibility = if (isShow) View.VISIBLE else View.GONE
    }

    fun showRightBtn(title: String) {
        requireView().findViewById<TextView>(R.id.navi_bar_right).apply {
            text = title
            visibility = View.VISIBLE
        }
    }

    fun setHeaderColor(@ColorInt color: Int) {
        requireView().findViewById<ConstraintLayout>(R.id.cl_header)
            .setBackgroundColor(color)
    }

    fun setIsShowRight(isShow: Boolean) {
        // A ConstraintLayout Group applies this visibility to every view it references, so the
        // right-side controls toggle together.
        requireView().findViewById<Group>(R.id.group)
            .visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Exposes header views so callers can set images, text or listeners directly.
     */
    fun getRight(): AppCompatImageView {
        return requireView().findViewById<AppCompatImageView>(R.id.ac_iv_right)
    }

    fun getRightText(): TextView {
        return requireView().findViewById<TextView>(R.id.tv_toolbar_right)
    }

    fun getFloatSwitch(): AppCompatImageView {
        return requireView().findViewById<AppCompatImageView>(R.id.ac_iv_switch)
    }

    fun showBackBottom(isShow: Boolean) {
        requireView().findViewById<ImageView>(R.id.iv_back).apply {
            visibility = if (isShow){
                // The listener is set only when the icon is shown. It routes to
                // onBackPressedSupport, so it follows the same pop order as the back key.
                requireView().findViewById<ImageView>(R.id.iv_back)
                    .setOnClickListener { onBackPressedSupport() }
                View.VISIBLE
            }else{
                View.GONE
            }
        }
    }

    /**
     * Handles back in a fixed order: pop this fragment's child stack if it has entries, otherwise
     * pop the manager holding this fragment, otherwise defer to SupportFragment. For example,
     * after one startFragment call the child stack holds one entry, so the first back press
     * removes that child and returns true.
     */
    override fun onBackPressedSupport(): Boolean {
        val childFragmentManager = childFragmentManager
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        (fragmentManager)?.also {
            if (it.backStackEntryCount > 0) {
                it.popBackStack()
                return true
            }
        }
        return super.onBackPressedSupport()
    }


    fun startFragment(fragment: Fragment, tag: String?) {
        val transaction = childFragmentManager.beginTransaction()
        // The four animations are for enter, exit, pop enter and pop exit. The fragment is added
        // on top of whatever fl_content already holds rather than replacing it, and the back stack
        // entry is named by tag so onBackPressedSupport can pop it.
        transaction
            .setCustomAnimations(
                R.animator.slide_right_in,
                R.animator.slide_left_out,
                R.animator.slide_left_in,
                R.animator.slide_right_out
            )
            .add(requireView().findViewById<FrameLayout>(R.id.fl_content).id, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }
}
