/*
 * A full-width voice-input popup pinned to the top of the screen that shows a randomly chosen
 * sample spoken command. Callers can later replace that command with their own text through
 * showMessage. The small icon, the quit button and a second showPopupWindow call all close it
 * through customDismiss. customDismiss notifies the hosting HomeActivity before dismissing. The
 * constructor fills the command list before showInitMessage draws from it, so the draw never sees
 * an empty list.
 */
package com.torroto.citylife.speech.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torroto.citylife.HomeActivity;
import com.torroto.citylife.R;

import java.util.ArrayList;
import java.util.Random;

public class PopupWindow_speech extends PopupWindow {
    public View contentView;
    private ArrayList<String> instructList = new ArrayList<String>();

    public PopupWindow_speech(final Activity context) {
        super();
        contentView = LayoutInflater.from(context).inflate(R.layout.voice_pop_layout, null);

        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();

        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体不获取焦点
        this.setFocusable(false);
        this.setOutsideTouchable(false);
        // 刷新状态
        this.update();

        final LinearLayout llVoice = (LinearLayout) contentView.findViewById(R.id.llVoice);
        final LinearLayout btnVoiceQuit = (LinearLayout) contentView.findViewById(R.id.btnVoiceQuit);

        ImageView ivVoiceSmallIcon = (ImageView) contentView.findViewById(R.id.ivVoiceSmallIcon);
        // The first tap collapses the voice panel and quit button if they are visible. A tap while
        // they are hidden closes the popup.
        ivVoiceSmallIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (llVoice.getVisibility() == View.VISIBLE) {
                    llVoice.setVisibility(View.GONE);
                    btnVoiceQuit.setVisibility(View.GONE);
                } else {
                    customDismiss(context);
                }
            }
        });
        btnVoiceQuit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDismiss(context);
            }
        });

        setInstructList();
        showInitMessage();
    }


    /**
     * Acts as a toggle: it shows the popup when hidden and dismisses it when already showing.
     */
    public void showPopupWindow(View v) {
        if (!this.isShowing()) {
            this.showAtLocation(v, Gravity.TOP, 0, 0);
        } else {
            // The view's context must be a HomeActivity for the cast in customDismiss to succeed.
            customDismiss(v.getContext());
        }
    }

    /**
     * closeSpeechPop runs before dismiss(), so the activity is told about the close while the
     * window is still up. A non-HomeActivity context throws ClassCastException.
     */
    public void customDismiss(Context context) {
        ((HomeActivity) context).closeSpeechPop();
        dismiss();
    }

    /**
     * Hides the first text view and pads the second so the given message replaces the sample
     * command.
     */
    public void showMessage(String message) {
        TextView tvVoiceMessage = (TextView) contentView.findViewById(R.id.tvVoiceMessage);
        TextView tvVoiceMessage2 = (TextView) contentView.findViewById(R.id.tvVoiceMessage2);
        tvVoiceMessage.setVisibility(View.GONE);
        tvVoiceMessage2.setPadding(22, 32, 22, 32);
        tvVoiceMessage2.setText(message);
    }

    /**
     * Holds 24 entries: six requests, each phrased four ways.
     */
    private void setInstructList() {
        instructList.add("“我要报修”");
        instructList.add("“我要买水果”");
        instructList.add("“我要订餐”");
        instructList.add("“我要缴费”");
        instructList.add("“我要找管家”");
        instructList.add("“我要购物”");

        instructList.add("“我想报修”");
        instructList.add("“我想买水果”");
        instructList.add("“我想订餐”");
        instructList.add("“我想缴费”");
        instructList.add("“我想找管家”");
        instructList.add("“我想购物”");

        instructList.add("“去报修”");
        instructList.add("“去买水果”");
        instructList.add("“去订餐”");
        instructList.add("“去缴费”");
        instructList.add("“去找管家”");
        instructList.add("“去购物”");

        instructList.add("“报修”");
        instructList.add("“买水果”");
        instructList.add("“订餐”");
        instructList.add("“缴费”");
        instructList.add("“找管家”");
        instructList.add("“购物”");
    }

    public void showInitMessage() {
        TextView tvVoiceMessage = (TextView) contentView.findViewById(R.id.tvVoiceMessage);
        TextView tvVoiceMessage2 = (TextView) contentView.findViewById(R.id.tvVoiceMessage2);

        int min = 0;
        int max = instructList.size();
        Random random = new Random();
        // nextInt(max) already yields 0 to max-1. With min 0 the modulo by max+1 leaves it
        // unchanged; with 24 entries num falls in 0 to 23.
        int num = random.nextInt(max) % (max - min + 1) + min;
        // Used only if the lookup throws, since the catch ignores the exception.
        String message = "“我要报修”";
        try {
            message = instructList.get(num);
        } catch (Exception e) {
        }
        tvVoiceMessage2.setText(message);
    }


}
