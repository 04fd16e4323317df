/*
 * Builds title-less dialogs from the custom_dialog layout. The Builder collects a message and the
 * text and listener of a positive and a negative button. create() gets the instance from newDialog
 * and sets its content. It then has bind either hide each button whose text was never set, or wire
 * its click to the listener, falling back to dismiss.
 */
package com.torroto.citylife.unlock.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torroto.citylife.R;

/**
 * The app's message dialog: a message and up to two buttons, each shown only when set.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(int message) {
            // The resource is resolved at once, so a bad id throws here rather than in create().
            this.message = context.getText(message);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            // The resource text is turned into a String, so any styling in it is lost before the
            // String overload stores it.
            return setPositiveButton(context.getText(text).toString(), listener);
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(text).toString(), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * The dialog that create() fills; builders of other dialogs of this look give their own.
         */
        protected CustomDialog newDialog(Context context) {
            return new CustomDialog(context);
        }

        public CustomDialog create() {
            // Each create() builds a new dialog from the Builder's current values, so calling it
            // twice gives two dialogs.
            final CustomDialog dialog = newDialog(context);
            // Must come before setContentView, since the platform accepts window features only
            // before content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            ((TextView) dialog.findViewById(R.id.message)).setText(message);
            bind(dialog, (Button) dialog.findViewById(R.id.positiveButton), positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            bind(dialog, (Button) dialog.findViewById(R.id.negativeButton), negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private void bind(final CustomDialog dialog, Button button, CharSequence text,
                          final DialogInterface.OnClickListener listener, final int which) {
            // Only null hides the button. An empty string still shows it, with no text.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener, the dialog stays open unless the listener dismisses it.
                    // Without one, the click just dismisses it. which is BUTTON_POSITIVE or
                    // BUTTON_NEGATIVE, so one listener can serve both buttons.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
