package android.support.v7.app;

/** Stand-in for the support library's AppCompatActivity (obfuscated name in the app): a plain framework Activity. */
public class e extends android.app.Activity {
}
