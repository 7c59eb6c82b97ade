// A small replacement of Fragmentation's ExtraTransaction type as this app uses it (the app only hands it on).
package me.yokeyword.fragmentation;

/** The app only returns it from extraTransaction(); it offers nothing more here. */
public class ExtraTransaction {

    ExtraTransaction() {
    }
}
