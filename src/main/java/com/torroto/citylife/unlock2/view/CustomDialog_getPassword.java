/*
 * Builds the password dialog on top of the shared CustomDialog builder. The builder keeps the
 * door's name as a title, hands the password to the base message, and after the base create()
 * fills and shows the title view of the new dialog.
 */
package com.torroto.citylife.unlock2.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.unlock.view.CustomDialog;

/**
 * Shows a temporary password under the door's name, with the ways to send it on.
 */
public class CustomDialog_getPassword extends CustomDialog {

    public CustomDialog_getPassword(Context context) {
        super(context);
    }

    public static class Builder extends CustomDialog.Builder {
        private String title;

        public Builder(Context context) {
            super(context);
        }

        /**
         * The title is only kept here and applied in create(). If only the one-argument setMessage
         * is used, title stays null and the title view shows empty text.
         */
        public Builder setMessage(String title, String message) {
            this.title = title;
            setMessage(message);
            return this;
        }

        /**
         * create() casts the base result to this class, so this override must keep returning this
         * type or the cast throws ClassCastException.
         */
        @Override
        protected CustomDialog newDialog(Context context) {
            return new CustomDialog_getPassword(context);
        }

        @Override
        public CustomDialog_getPassword create() {
            CustomDialog_getPassword dialog = (CustomDialog_getPassword) super.create();
            // This runs after super.create(), so the dialog's layout must contain R.id.title, or
            // findViewById returns null and setText throws.
            TextView txvTitle = (TextView) dialog.findViewById(R.id.title);
            txvTitle.setText(title);
            txvTitle.setVisibility(View.VISIBLE);
            return dialog;
        }
    }
}
