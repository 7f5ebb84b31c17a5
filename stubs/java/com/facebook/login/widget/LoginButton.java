/* Stand-in for the Facebook SDK's LoginButton: a plain button whose click asks LoginManager to log in (which signs nobody in). */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.Collections;

public class LoginButton extends Button {
	/**
	 * Only this constructor exists, so the button cannot be inflated from an XML layout as the
	 * SDK's button can.
	 */
	public LoginButton(Context context) {
		super(context);
		setText("Log in with Facebook");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getContext() instanceof Activity) {
					LoginManager.getInstance().logInWithReadPermissions((Activity) getContext(),
							Collections.<String>emptyList());
				}
			}
		});
	}
}
