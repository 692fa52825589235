/*
 * Close-button handler for the user info popup built by ShowUserInfoTask; it removes the popup
 * layout from its parent view, then closes the web view controller that loaded the page.
 */
package com.jalvedex.game;

import android.view.View;
import android.widget.LinearLayout;

import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.WebViewController;

class CloseUserInfoListener implements android.view.View.OnClickListener
{
	final ShowUserInfoTask owner;
	final LinearLayout popup;
	final WebViewController web;

	CloseUserInfoListener(ShowUserInfoTask showuserinfotask, LinearLayout linearlayout, WebViewController webviewcontroller)
	{
		owner = showuserinfotask;
		popup = linearlayout;
		web = webviewcontroller;
	}

	public void onClick(View view)
	{
		ViewUtils.removeFromSuperView(popup);
		web.close();
	}
}
