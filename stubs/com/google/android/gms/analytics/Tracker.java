// Stand-in for Google Analytics' Tracker, which is not served here: it sends nothing anywhere.
package com.google.android.gms.analytics;

public class Tracker {
}
