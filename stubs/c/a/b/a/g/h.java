// Stand-in for an obfuscated Firebase / Google Play services type that the app's Firebase
// sources refer to (written for this app, not Google's code). Empty: nothing uses its members.
package c.a.b.a.g;

public class h<T> {
}
