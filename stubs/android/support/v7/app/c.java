// Stand-in for an obfuscated support-library class that the app names: c.a is a dialog builder.
// It hands each call on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
    public static class a
    {
        private final AlertDialog.Builder builder;

        public a(Context context)
        {
            builder = new AlertDialog.Builder(context);
        }

        /** Title. */
        public a a(int titleId)
        {
            builder.setTitle(titleId);
            return this;
        }

        /** Message. */
        public a b(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        /** Content view. */
        public a a(View view)
        {
            builder.setView(view);
            return this;
        }

        /** Positive button. */
        public a a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative button. */
        public a b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog c()
        {
            return builder.create();
        }
    }
}
