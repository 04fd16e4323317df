package com.torroto.citylife.unlock2.view;

import android.content.Context;

import com.torroto.citylife.unlock.view.CustomDialog;

/**
 * Asks to confirm the opening of a door: the door's name with "unlock" and "cancel".
 */
public class CustomDialog_unlock extends CustomDialog {

    public CustomDialog_unlock(Context context) {
        super(context);
    }

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        protected CustomDialog newDialog(Context context) {
            return new CustomDialog_unlock(context);
        }

        @Override
        public CustomDialog_unlock create() {
            return (CustomDialog_unlock) super.create();
        }
    }
}
