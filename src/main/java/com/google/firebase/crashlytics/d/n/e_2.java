package com.google.firebase.crashlytics.d.n;

public interface e_2 {
  c.a.b.a.g.h<com.google.firebase.crashlytics.d.n.i.b_2> a();

  com.google.firebase.crashlytics.d.n.i.e_2 b();
}
