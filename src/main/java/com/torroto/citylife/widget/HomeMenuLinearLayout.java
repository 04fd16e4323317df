/*
 * Builds one tile of a home menu from XML attributes. The two-argument constructor copies the
 * title, subtitle and a style number from the homeMenu styleable into fields, then inflates
 * home_view_menu into this layout and fills it from those fields. The style number picks a
 * matching pair of icon and corner-shaped background for the tile.
 */
package com.torroto.citylife.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torroto.citylife.R;

public class HomeMenuLinearLayout extends LinearLayout {
    private String mIcon = "";
    private String mTitle = "";
    private String mSubTitle = "";
    /**
     * Style number from the radiusFlag attribute; 1 is used when the attribute is absent, which
     * gives the top-left icon and background.
     */
    private int radiusFlag = 1;

    public HomeMenuLinearLayout(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the child layout; the fields have to be read before init,
     * because init copies them into the views.
     */
    public HomeMenuLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.homeMenu);
        mIcon = typedArray.getString(R.styleable.homeMenu_homeIcon);
        mTitle = typedArray.getString(R.styleable.homeMenu_homeTitle);
        mSubTitle = typedArray.getString(R.styleable.homeMenu_homeSubtitle);
        radiusFlag = typedArray.getInt(R.styleable.homeMenu_radiusFlag, 1);
        //回收资源
        typedArray.recycle();
        // init runs after recycle and uses only the copied field values, never the TypedArray.
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.home_view_menu, this, true);
        LinearLayout llHomeMenu = (LinearLayout) findViewById(R.id.llHomeMenu);//顶层布局
        ImageView btnHomeMenuIcon = (ImageView) findViewById(R.id.btnHomeMenuIcon);//图标
        TextView tvHomeMenuTitle = (TextView) findViewById(R.id.tvHomeMenuTitle);//标题
        TextView tvHomeMenuSubTitle = (TextView) findViewById(R.id.tvHomeMenuSubTitle);//子标题

        tvHomeMenuTitle.setText(mTitle);
        tvHomeMenuSubTitle.setText(mSubTitle);

        //判断显示那一个样式
        switch (radiusFlag) {
            // Each case sets an icon and a background together; a value outside 1 to 4 matches no
            // case, so the inflated layout's own icon and background stay.
            case 1:
                btnHomeMenuIcon.setImageResource(R.drawable.home_icon_pay);
                llHomeMenu.setBackgroundResource(R.drawable.home_background_menu_top_left);
                break;
            case 2:
                btnHomeMenuIcon.setImageResource(R.drawable.home_icon_ts);
                llHomeMenu.setBackgroundResource(R.drawable.home_background_menu_top_right);
                break;
            case 3:
                btnHomeMenuIcon.setImageResource(R.drawable.home_icon_hkeeper);
                llHomeMenu.setBackgroundResource(R.drawable.home_background_menu_bottom_left);
                break;
            case 4:
                btnHomeMenuIcon.setImageResource(R.drawable.home_icon_life);
                llHomeMenu.setBackgroundResource(R.drawable.home_background_menu_bottom_right);
                break;
        }
    }
}
