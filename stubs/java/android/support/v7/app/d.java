package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Stand-in for the support library's AlertDialog and its Builder (obfuscated names in the app): wraps a framework AlertDialog. */
public class d {
    private final AlertDialog dialog;

    d(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** The Builder. */
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Title. */
        public a_2 a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /** Message. */
        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Cancelable. */
        public a_2 a(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        /** Content view. */
        public a_2 b(View view) {
            builder.setView(view);
            return this;
        }

        /** Positive button. */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** Negative button. */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** Create. */
        public d b() {
            return new d(builder.create());
        }

        /** Create and show. */
        public d c() {
            d dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
