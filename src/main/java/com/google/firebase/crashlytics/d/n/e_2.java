/*
 * Declares an interface whose a() delivers its result as a Task, while b() returns its value
 * directly.
 */
package com.google.firebase.crashlytics.d.n;

public interface e_2 {
  com.google.android.gms.tasks.Task<com.google.firebase.crashlytics.d.n.i.b_2> a();

  com.google.firebase.crashlytics.d.n.i.e_2 b();
}
