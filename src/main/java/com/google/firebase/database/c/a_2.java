/*
 * Supplies two static factories, one taking a source argument and one taking none, that each
 * return a new anonymous implementation of com.google.firebase.database.d.a_2 with an empty body.
 */
package com.google.firebase.database.c;

public abstract class a_2 implements com.google.firebase.database.d.a_2 {
  public static com.google.firebase.database.d.a_2 a(c.a.c.e.a.a_2 source) {
    return new com.google.firebase.database.d.a_2() {};
  }

  public static com.google.firebase.database.d.a_2 a() {
    return new com.google.firebase.database.d.a_2() {};
  }
}
