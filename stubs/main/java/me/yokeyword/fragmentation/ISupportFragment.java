// A small replacement of Fragmentation's fragment type as this app uses it: implemented by androidx Fragments that SupportActivityDelegate shows.
package me.yokeyword.fragmentation;

/** Marks a fragment the delegate can show; implementations are androidx.fragment.app.Fragment subclasses. */
public interface ISupportFragment {
}
