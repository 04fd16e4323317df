/*
 * Click listener that reads the IconFontView model stored as the clicked view's tag and routes it
 * by type. Types 1, 2 and 3 each go to their own method, and any other type goes to dispatchType.
 * The Handler given to the constructor is kept in a field for those methods.
 */
package com.torroto.citylife;

import android.os.Handler;
import android.view.View;

import com.torroto.citylife.web.model.IconFontView;

public class IconFontViewOnClickListener implements View.OnClickListener {


    private final Handler handler;

    public IconFontViewOnClickListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag must be an IconFontView: any other tag fails the cast, and a
        // missing tag fails at getType.
        final IconFontView iconFontView = (IconFontView) v.getTag();
        switch (iconFontView.getType()){
            case 1:
                dispatchType1(iconFontView);
                break;
            case 2:
                dispatchType2(iconFontView);
                break;
            case 3:
                dispatchType3(iconFontView);
                break;
            default:
                dispatchType(iconFontView);
                break;

        }
    }

    private void dispatchType3(IconFontView iconFontView) {

    }

    private void dispatchType2(IconFontView iconFontView) {

    }

    private void dispatchType1(IconFontView iconFontView) {

    }

    private void dispatchType(IconFontView iconFontView) {

    }
}
