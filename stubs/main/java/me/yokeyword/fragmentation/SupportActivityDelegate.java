// A small replacement of Fragmentation's SupportActivityDelegate as this app uses it, over the activity's androidx FragmentManager.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Fragments are added under their class name as tag; started ones go on the back stack under that
 * name. Back pops the back stack while it has entries, else finishes the activity.
 */
public class SupportActivityDelegate {

    private final ISupportActivity support;
    private final FragmentActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FragmentAnimator fragmentAnimator;
    private int containerId;
    private int defaultBackground;
    private boolean backgroundWatched;

    public SupportActivityDelegate(ISupportActivity support) {
        this.support = support;
        this.activity = (FragmentActivity) support;
    }

    /** Nothing to set up or restore: all state lives in the FragmentManager. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public FragmentAnimator getFragmentAnimator() {
        if (fragmentAnimator == null) {
            fragmentAnimator = support.onCreateFragmentAnimator();
        }
        return fragmentAnimator;
    }

    public void setFragmentAnimator(FragmentAnimator fragmentAnimator) {
        this.fragmentAnimator = fragmentAnimator;
    }

    /** No transition animations by default. */
    public FragmentAnimator onCreateFragmentAnimator() {
        return new FragmentAnimator();
    }

    /** The system back: lets the activity decide through its onBackPressedSupport(). */
    public void onBackPressed() {
        support.onBackPressedSupport();
    }

    public void onBackPressedSupport() {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            ActivityCompat.finishAfterTransition(activity);
        }
    }

    public ExtraTransaction extraTransaction() {
        return new ExtraTransaction();
    }

    public void post(Runnable runnable) {
        if (runnable != null) {
            handler.post(runnable);
        }
    }

    /** Touches are never held back. */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    private FragmentManager manager() {
        return activity.getSupportFragmentManager();
    }

    private static Fragment fragment(ISupportFragment supportFragment) {
        return (Fragment) supportFragment;
    }

    private static String tag(ISupportFragment supportFragment) {
        return supportFragment.getClass().getName();
    }

    private int container() {
        ISupportFragment top = SupportHelper.getTopFragment(manager());
        return containerId != 0 || top == null ? containerId : fragment(top).getId();
    }

    private FragmentTransaction transaction(boolean animate) {
        FragmentTransaction transaction = manager().beginTransaction();
        FragmentAnimator animator = getFragmentAnimator();
        if (animate && animator != null) {
            transaction.setCustomAnimations(animator.getEnter(), animator.getExit(), animator.getPopEnter(), animator.getPopExit());
        }
        return transaction;
    }

    /** The root stays off the back stack, so back on it finishes the activity. */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        loadRootFragment(containerId, toFragment, false, false);
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment, boolean addToBackStack, boolean allowAnimation) {
        this.containerId = containerId;
        FragmentTransaction transaction = transaction(allowAnimation).replace(containerId, fragment(toFragment), tag(toFragment));
        if (addToBackStack) {
            transaction.addToBackStack(tag(toFragment));
        }
        transaction.commit();
    }

    public void loadMultipleRootFragment(int containerId, int showPosition, ISupportFragment... toFragments) {
        this.containerId = containerId;
        FragmentTransaction transaction = manager().beginTransaction();
        for (int i = 0; i < toFragments.length; i++) {
            transaction.add(containerId, fragment(toFragments[i]), tag(toFragments[i]));
            if (i != showPosition) {
                transaction.hide(fragment(toFragments[i]));
            }
        }
        transaction.commit();
    }

    /** Shows one fragment and hides all the others. */
    public void showHideFragment(ISupportFragment showFragment) {
        showHideFragment(showFragment, null);
    }

    /** Shows one fragment and hides the other (all the others when hideFragment is null). */
    public void showHideFragment(ISupportFragment showFragment, ISupportFragment hideFragment) {
        FragmentTransaction transaction = manager().beginTransaction().show(fragment(showFragment));
        if (hideFragment != null) {
            if (hideFragment != showFragment) {
                transaction.hide(fragment(hideFragment));
            }
        } else {
            for (Fragment other : manager().getFragments()) {
                if (other != showFragment && other instanceof ISupportFragment) {
                    transaction.hide(other);
                }
            }
        }
        transaction.commit();
    }

    /** Adds the fragment over the top one (hidden meanwhile), on the back stack. */
    public void start(ISupportFragment toFragment) {
        ISupportFragment top = SupportHelper.getTopFragment(manager());
        FragmentTransaction transaction = transaction(true).add(container(), fragment(toFragment), tag(toFragment));
        if (top != null) {
            transaction.hide(fragment(top));
        }
        transaction.addToBackStack(tag(toFragment)).commit();
    }

    /** A launch mode other than 0 (standard) returns to a fragment of the same class when there is one. */
    public void start(ISupportFragment toFragment, int launchMode) {
        if (launchMode != 0 && manager().findFragmentByTag(tag(toFragment)) != null) {
            popTo(toFragment.getClass(), false);
        } else {
            start(toFragment);
        }
    }

    /** Starts the fragment; no result comes back, as no fragment here offers a result callback. */
    public void startForResult(ISupportFragment toFragment, int requestCode) {
        start(toFragment);
    }

    /** Pops the top entry and puts the fragment in its place. */
    public void startWithPop(ISupportFragment toFragment) {
        int container = container();
        manager().popBackStack();
        transaction(true).replace(container, fragment(toFragment), tag(toFragment))
                .addToBackStack(tag(toFragment)).commit();
    }

    public void replaceFragment(ISupportFragment toFragment, boolean addToBackStack) {
        FragmentTransaction transaction = transaction(true).replace(container(), fragment(toFragment), tag(toFragment));
        if (addToBackStack) {
            transaction.addToBackStack(tag(toFragment));
        }
        transaction.commit();
    }

    public void pop() {
        manager().popBackStack();
    }

    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        popTo(targetFragmentClass, includeTargetFragment, null);
    }

    /** The runnable runs after the pop has been carried out. */
    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment, Runnable afterPopTransactionRunnable) {
        manager().popBackStack(targetFragmentClass.getName(), includeTargetFragment ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        post(afterPopTransactionRunnable);
    }

    /** The pop plays the pop animations of the transaction it undoes, so popAnim is not used. */
    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment, Runnable afterPopTransactionRunnable, int popAnim) {
        popTo(targetFragmentClass, includeTargetFragment, afterPopTransactionRunnable);
    }

    /** Fragment views created from now on without a background get this one. */
    public void setDefaultFragmentBackground(int backgroundRes) {
        if (!backgroundWatched) {
            backgroundWatched = true;
            manager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                    if (defaultBackground != 0 && f instanceof ISupportFragment && v.getBackground() == null) {
                        v.setBackgroundResource(defaultBackground);
                    }
                }
            }, true);
        }
        defaultBackground = backgroundRes;
    }
}
