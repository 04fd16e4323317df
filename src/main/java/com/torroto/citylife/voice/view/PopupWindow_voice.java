/*
 * Shows a full-width popup pinned to the top of the window, holding the inflated voice layout. It
 * takes no focus, and outside touches do not dismiss it, so within this class it closes only
 * through customDismiss, which notifies HomeActivity before dismissing. The small icon closes in
 * two steps: the first tap hides the voice panel and quit button, and the next tap closes the
 * popup. showPopupWindow toggles between showing and closing, and showMessage hides the first
 * message line and puts the text in the second.
 */
package com.torroto.citylife.voice.view;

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

public class PopupWindow_voice extends PopupWindow{
	public View contentView;
	public PopupWindow_voice(final Activity context) {
		contentView = LayoutInflater.from(context).inflate(R.layout.voice_pop_layout, null);
		
		int h = context.getWindowManager().getDefaultDisplay().getHeight();
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		// 设置弹出窗体的宽和高
		this.setContentView(contentView);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体不可获取焦点
		this.setFocusable(false);
		// 设置弹出窗体点击其他区域不会消失
		this.setOutsideTouchable(false);
		// 刷新状态
		this.update();
		final LinearLayout llVoice = (LinearLayout)contentView.findViewById(R.id.llVoice);
		final LinearLayout btnVoiceQuit = (LinearLayout)contentView.findViewById(R.id.btnVoiceQuit);
		ImageView ivVoiceSmallIcon = (ImageView)contentView.findViewById(R.id.ivVoiceSmallIcon);
		
		ivVoiceSmallIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(llVoice.getVisibility() == View.VISIBLE){
					llVoice.setVisibility(View.GONE);
					btnVoiceQuit.setVisibility(View.GONE);
				}else{
					customDismiss(context);
				}
			}
		});
		
		btnVoiceQuit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customDismiss(context);
			}
		});
	}
	
	/**
	 * 显示popupWindow,已显示时则关闭
	 * @param parent
	 */
	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			this.showAtLocation(parent, Gravity.TOP, 0, 0);
		} else {
			customDismiss(parent.getContext());
		}
	}
	
	/**
	 * context must be a HomeActivity, or the cast throws ClassCastException before dismiss runs;
	 * the activity is notified first, then the window closes.
	 */
	public void customDismiss(Context context){
		((HomeActivity)context).closeVoicePop();
		this.dismiss();
	}
	
	/**
	 * Views are looked up again on every call, and the padding values are in pixels, as setPadding
	 * takes them.
	 */
	public void showMessage(String mess){
		TextView tvVoiceMessage = (TextView)contentView.findViewById(R.id.tvVoiceMessage);
		TextView tvVoiceMessage2 = (TextView)contentView.findViewById(R.id.tvVoiceMessage2);
		tvVoiceMessage.setVisibility(View.GONE);
		tvVoiceMessage2.setPadding(22, 32, 22, 32);
		tvVoiceMessage2.setText(mess);
	}
}
