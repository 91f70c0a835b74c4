// Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics): a kit object that reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
