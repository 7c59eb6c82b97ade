// A small replacement of Fragmentation's FragmentAnimator as this app uses it: the animation resources for fragment transactions.
package me.yokeyword.fragmentation.anim;

public class FragmentAnimator {

    // No animations: every resource is 0.
    private int enter;
    private int exit;
    private int popEnter;
    private int popExit;

    public int getEnter() {
        return enter;
    }

    public int getExit() {
        return exit;
    }

    public int getPopEnter() {
        return popEnter;
    }

    public int getPopExit() {
        return popExit;
    }
}
