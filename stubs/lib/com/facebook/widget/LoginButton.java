/*
 * Stand-in for the Facebook SDK's com.facebook.widget.LoginButton, for a sign-in service that
 * can't be reached: a click opens a local Session (see Session) when none is open, and closes the
 * open one otherwise; the status callback hears each state.
 */
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;

public class LoginButton extends Button {

	private static final String TAG = "LoginButton";

	private String[] mReadPermissions = new String[0];

	private OnErrorListener mOnErrorListener;

	private Session.StatusCallback mSessionStatusCallback;

	public interface OnErrorListener {
		void onError(FacebookException error);
	}

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session == null) {
					openSession();
				} else {
					session.close();
					notifyStatus(session, SessionState.CLOSED);
				}
			}
		});
	}

	private void openSession() {
		Session session = new Session(getContext());
		notifyStatus(session, SessionState.OPENING);
		if (session.open()) {
			Log.i(TAG, "session opened, permissions " + Arrays.toString(mReadPermissions));
			notifyStatus(session, SessionState.OPENED);
		} else {
			notifyStatus(session, SessionState.CLOSED_LOGIN_FAILED);
			if (mOnErrorListener != null) {
				mOnErrorListener.onError(new FacebookException("The session could not be kept."));
			}
		}
	}

	private void notifyStatus(Session session, SessionState state) {
		if (mSessionStatusCallback != null) {
			mSessionStatusCallback.call(session, state, null);
		}
	}

	/**
	 * The local session grants every permission asked for.
	 */
	public void setReadPermissions(String... permissions) {
		mReadPermissions = permissions;
	}

	public void setOnErrorListener(OnErrorListener onErrorListener) {
		mOnErrorListener = onErrorListener;
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		mSessionStatusCallback = callback;
	}

	/**
	 * The local session opens without another screen, so no activity result is meant for it; the
	 * result goes on to TextView, whose own onActivityResult (returning void) this one overrides.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
