/*
 * Builds a title-less dialog from the my_custom_dialog layout. The Builder collects the message
 * text, and create() sets the layout, fills its message view and makes its close view dismiss the
 * dialog.
 */
package com.torroto.citylife.my.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torroto.citylife.R;

/**
 * The app-download QR code with a message, closed by its button.
 */
public class MyCustomDialog extends Dialog {

    public MyCustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public MyCustomDialog create() {
            // Each create() call builds a fresh dialog, so one Builder can make several. A message
            // that was never set shows as empty text.
            final MyCustomDialog dialog = new MyCustomDialog(context);
            // The no-title feature has to be requested before setContentView, because the platform
            // rejects window features once content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.my_custom_dialog);
            ((TextView) dialog.findViewById(R.id.message)).setText(message);
            dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }
}
