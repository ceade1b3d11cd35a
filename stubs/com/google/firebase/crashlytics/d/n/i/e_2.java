// Stand-in for an obfuscated Firebase Crashlytics type that the app's Firebase sources refer to
// (written for this app, not Google's code). Empty: nothing uses its members.
package com.google.firebase.crashlytics.d.n.i;

public class e_2 {
}
