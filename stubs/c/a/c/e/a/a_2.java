// Stand-in for an obfuscated Firebase type that the app's Firebase sources refer to
// (written for this app, not Google's code). Empty: nothing uses its members.
package c.a.c.e.a;

public interface a_2 {
}
