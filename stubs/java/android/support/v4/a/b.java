package android.support.v4.a;

/** Stand-in for the support library's FileProvider (obfuscated name in the app): the real one. */
public class b extends android.support.v4.content.FileProvider {
}
