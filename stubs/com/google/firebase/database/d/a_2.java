// Stand-in for an obfuscated Firebase Realtime Database type that the app's Firebase sources
// refer to (written for this app, not Google's code). Empty: nothing uses its members.
package com.google.firebase.database.d;

public interface a_2 {
}
