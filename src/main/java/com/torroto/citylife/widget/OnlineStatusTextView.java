/*
 * Shows the account registration state from the Linphone core as text. refreshOnlineStatus
 * registers a core listener that reports each registration change, then reads the current state
 * and shows it. The view refreshes again on attach and removes the listener on detach, so at most
 * one listener is registered per view. setStatusText maps a state to one of three labels through
 * UIThreadDispatcher.
 */
package com.torroto.citylife.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.UIThreadDispatcher;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

public class OnlineStatusTextView extends TextView {
	public OnlineStatusTextView(Context context) {
		super(context);
		refreshOnlineStatus();
	}
	
	public OnlineStatusTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		refreshOnlineStatus();
	}
	
	public OnlineStatusTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		refreshOnlineStatus();
	}
	
	public OnlineStatusTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		refreshOnlineStatus();
	}
	
	/**
	 * Non-null exactly while registered with the core; set in refreshOnlineStatus and cleared in
	 * onDetachedFromWindow.
	 */
	private LinphoneCoreListener listener;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Back in a window after a detach: listens again and shows the current state.
		refreshOnlineStatus();
	}

	@Override
	protected void onDetachedFromWindow() {
		// A NullPointerException while removing is swallowed, so the field is still cleared and
		// the superclass detach still runs.
		if(listener != null) {
			try {
				LinphoneManager.getLc().removeListener(listener);
			} catch(NullPointerException npe) {
				//吞掉异常
			}
			listener = null;
		}
		super.onDetachedFromWindow();
	}
	
	public void refreshOnlineStatus() {
		// The null check keeps repeated calls, such as the constructor followed by
		// onAttachedToWindow, from adding a second listener.
		if(listener == null) {
			listener = new LinphoneCoreListenerBase(){
				@Override
				public void registrationState(final LinphoneCore lc, final LinphoneProxyConfig cfg, final LinphoneCore.RegistrationState state, String smessage) {
					setStatusText(state);
	            }
			};
			LinphoneManager.getLc().addListener(listener);
		}
		// With no configured accounts the state stays RegistrationNone, which shows as offline;
		// otherwise the default proxy config's state is used.
		LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
        if (LinphonePreferences.instance().getAccountCount() > 0) {
        	state = LinphoneManager.getLc().getDefaultProxyConfig().getState();
        }
        setStatusText(state);
	}

	private void setStatusText(final LinphoneCore.RegistrationState state) {
		Log.d("OnlineStatus", state.toString());
		// Both the listener callback and direct calls route through UIThreadDispatcher before
		// touching the text.
		UIThreadDispatcher.dispatch(new Runnable() {
			@Override
			public void run() {

				if(LinphoneCore.RegistrationState.RegistrationOk == state) {				
					setText("在线");
				} else {
					// Starts true, so a failing lookup shows the account as unavailable.
					boolean authInfoNotExist = true;
					try {
						authInfoNotExist = LinphoneManager.getLc().getAuthInfosList().length == 0;
					} catch (Exception e){
						e.printStackTrace();
					}
					if (authInfoNotExist) {	//没有AuthInfo，账户不可用
						setText("离线-账户不可用");
					} else {
						setText("离线");
					}
				}
			}
		});
	}
}
