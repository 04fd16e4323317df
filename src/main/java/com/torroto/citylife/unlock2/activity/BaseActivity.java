/*
 * Base activity offering a short generic view lookup, toast helpers, and a single modal tip dialog
 * that can be requested from any thread. It also keeps one static BaseActivity reference that
 * subclasses set and other code can read.
 */
package com.torroto.citylife.unlock2.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.torroto.citylife.R;
import com.torroto.citylife.unlock.view.CustomDialog;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shared across all subclasses and set only through setInstance, so getInstance returns null
     * until some subclass calls it, and afterwards the last one set.
     */
    private static BaseActivity instance;
    private CustomDialog customDialog;

    public static BaseActivity getInstance() {
        return instance;
    }

    public void setInstance(BaseActivity instance) {
        BaseActivity.instance = instance;
    }

    /**
     * The cast is unchecked: asking for the wrong view type fails with ClassCastException at the
     * caller's assignment, not here.
     */
    public <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void createTipDialog(final int resId) {
        // Building and showing the dialog is posted to the UI thread, so background callbacks can
        // call this method directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomDialog.Builder builder = new CustomDialog.Builder(
                        BaseActivity.this);
                builder.setMessage(resId);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Any tip already showing is closed before the field is replaced, so at most one
                // tip dialog from this activity is on screen.
                if (customDialog != null && customDialog.isShowing()) {
                    customDialog.dismiss();
                }
                customDialog = builder.create();
                // Not cancelable: back or an outside touch does not close it, only the OK button
                // does.
                customDialog.setCancelable(false);
                customDialog.show();
            }
        });
    }

    public void showShortToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showShortToast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void showLongToast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
