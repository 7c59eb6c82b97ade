/*
 * Base activity that runs each screen's setup in a fixed order and hands all Fragmentation work to
 * one SupportActivityDelegate. onCreate starts the delegate, inflates the layout through the
 * overridable setContent, styles the status bar, subscribes to the optional view model's state
 * events, binds the shared title bar and finally calls initEvent. Back presses, touch dispatch,
 * animators and fragment navigation forward to the delegate, while topFragment, activeFragment and
 * findFragment query the support fragment manager directly.
 */
package com.jalrovo.core.base

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.jalrovo.core.R
import com.jalrovo.core.ext.observe
import com.jalrovo.core.viewmodel.BaseViewModel
import com.jalrovo.core.viewmodel.StateEvent
import com.jalrovo.core.widget.CommonTitleView
import me.yokeyword.fragmentation.ExtraTransaction
import me.yokeyword.fragmentation.ISupportActivity
import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SupportActivityDelegate
import me.yokeyword.fragmentation.SupportHelper
import me.yokeyword.fragmentation.anim.FragmentAnimator

abstract class BaseActivity : AppCompatActivity(), ISupportActivity, CommonTitleView.OnTitleItemClickListener {

    /**
     * Lazily reads the runtime class, so each subclass gets its own simple name rather than
     * BaseActivity.
     */
    val TAG by lazy { this.javaClass.simpleName }
    /**
     * Stays null when the inflated layout has no view with id title_view; only onCreate assigns
     * it.
     */
    var commTitleView: CommonTitleView? = null
        private set
    private val delegate: SupportActivityDelegate by lazy { SupportActivityDelegate(this) }

    abstract fun getLayoutId(): Int

    /**
     * Returning null skips state observation entirely; for a non-null model, each value from its
     * mStateLiveData is passed to onNewStateEvent.
     */
    open fun getViewModel(): BaseViewModel? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The delegate's onCreate runs before the superclass's, while in onPostCreate super runs
        // first and the delegate second, so keep both orders when adding lifecycle code.
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        // Must come before initBarStatus and findViewById, since both look up views by id in the
        // inflated layout.
        setContent(getLayoutId())
        initBarStatus()
        getViewModel()?.let { viewModel ->
            observe(this, viewModel.mStateLiveData) {
                onNewStateEvent(it)
            }
        }

        // Looked up after the view model subscription but before initEvent, so subclass initEvent
        // code can already use commTitleView.
        commTitleView = findViewById(R.id.title_view)
        commTitleView?.setOnTitleItemClickListener(this)
        initEvent()
    }


    open fun setContent(layoutId: Int){
        setContentView(layoutId)
    }

    /**
     * Default ignores state events; BaseLceActivity overrides it to switch displayed content.
     */
    open fun onNewStateEvent(stateEvent: StateEvent) {

    }

    /**
     * 初始化状态栏
     */
    protected open fun initBarStatus(){
        // Adds a top margin to the view with id fit_window_view so it clears the status bar, and
        // turns dark status bar text off.
        ImmersionBar.with(this)
            .titleBarMarginTop(R.id.fit_window_view)
            .statusBarDarkFont(false, 0.3f)
            .init()
    }

    protected open fun initEvent() {

    }

    override fun setFragmentAnimator(fragmentAnimator: FragmentAnimator?) {
        delegate.fragmentAnimator = fragmentAnimator
    }

    override fun getFragmentAnimator(): FragmentAnimator {
        return delegate.fragmentAnimator
    }

    override fun onBackPressed() {
        delegate.onBackPressed()
    }

    override fun onBackPressedSupport() {
        delegate.onBackPressedSupport()
    }

    override fun extraTransaction(): ExtraTransaction {
        return delegate.extraTransaction()
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return delegate.onCreateFragmentAnimator()
    }

    override fun getSupportDelegate(): SupportActivityDelegate {
        return delegate
    }

    override fun post(runnable: Runnable?) {
        delegate.post(runnable)
    }

    /**
     * The delegate sees each touch first; when it returns true the short-circuit skips super, so
     * views never receive that event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return delegate.dispatchTouchEvent(ev)||super.dispatchTouchEvent(ev)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    open fun loadRootFragment(containerId: Int, toFragment: ISupportFragment?) {
        delegate.loadRootFragment(containerId, toFragment)
    }

    open fun loadRootFragment(
        containerId: Int,
        toFragment: ISupportFragment?,
        addToBackStack: Boolean,
        allowAnimation: Boolean
    ) {
        delegate.loadRootFragment(containerId, toFragment, addToBackStack, allowAnimation)
    }

    open fun loadMultipleRootFragment(
        containerId: Int,
        showPosition: Int,
        vararg toFragments: ISupportFragment?
    ) {
        delegate.loadMultipleRootFragment(containerId, showPosition, *toFragments)
    }

    open fun showHideFragment(showFragment: ISupportFragment?) {
        delegate.showHideFragment(showFragment)
    }

    open fun showHideFragment(showFragment: ISupportFragment?, hideFragment: ISupportFragment?) {
        delegate.showHideFragment(showFragment, hideFragment)
    }

    open fun start(toFragment: ISupportFragment?) {
        delegate.start(toFragment)
    }

    open fun start(toFragment: ISupportFragment?, launchMode: Int) {
        delegate.start(toFragment, launchMode)
    }

    open fun startForResult(toFragment: ISupportFragment?, requestCode: Int) {
        delegate.startForResult(toFragment, requestCode)
    }

    open fun startWithPop(toFragment: ISupportFragment?) {
        delegate.startWithPop(toFragment)
    }

    open fun replaceFragment(toFragment: ISupportFragment?, addToBackStack: Boolean) {
        delegate.replaceFragment(toFragment, addToBackStack)
    }

    open fun pop() {
        delegate.pop()
    }

    open fun popTo(targetFragmentClass: Class<*>?, includeTargetFragment: Boolean) {
        delegate.popTo(targetFragmentClass, includeTargetFragment)
    }

    open fun popTo(
        targetFragmentClass: Class<*>?,
        includeTargetFragment: Boolean,
        afterPopTransactionRunnable: Runnable?
    ) {
        delegate.popTo(targetFragmentClass, includeTargetFragment, afterPopTransactionRunnable)
    }

    open fun popTo(
        targetFragmentClass: Class<*>?,
        includeTargetFragment: Boolean,
        afterPopTransactionRunnable: Runnable?,
        popAnim: Int
    ) {
        delegate.popTo(targetFragmentClass, includeTargetFragment, afterPopTransactionRunnable, popAnim)
    }

    open fun setDefaultFragmentBackground(backgroundRes: Int) {
        delegate.setDefaultFragmentBackground(backgroundRes)
    }

    /**
     * Both are recomputed from supportFragmentManager on every read, so they reflect the current
     * fragment stack and are never cached.
     */
    open val topFragment: ISupportFragment?
        get() = SupportHelper.getTopFragment(supportFragmentManager)
    open val activeFragment: ISupportFragment?
        get() = SupportHelper.getActiveFragment(supportFragmentManager)

    open fun <T : ISupportFragment?> findFragment(fragmentClass: Class<T>): T? {
        return SupportHelper.findFragment(supportFragmentManager, fragmentClass)
    }

    /**
     * The title bar's left button acts as a back press through the delegate; the other three title
     * callbacks do nothing unless overridden.
     */
    override fun onLeftClick() {
        onBackPressedSupport()
    }

    override fun onTitleClick() {

    }

    override fun onRightClick(view: View?) {

    }

    override fun onSubRightClick(headSubRightView: View?) {

    }

    private fun startLoginActivity() {
    }
}
