// A small replacement of Fragmentation's ISupportActivity as this app uses it: what an activity hands to its SupportActivityDelegate.
package me.yokeyword.fragmentation;

import android.view.MotionEvent;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportActivity {

    SupportActivityDelegate getSupportDelegate();

    ExtraTransaction extraTransaction();

    FragmentAnimator getFragmentAnimator();

    void setFragmentAnimator(FragmentAnimator fragmentAnimator);

    FragmentAnimator onCreateFragmentAnimator();

    void post(Runnable runnable);

    /** Back, as the app decides it; the delegate's onBackPressed() comes here. */
    void onBackPressedSupport();

    boolean dispatchTouchEvent(MotionEvent ev);
}
