/*
 * Cancel button of the quit confirmation dialog built by ShowQuitDialogTask; it only dismisses the
 * dialog, leaving the game running.
 */
package com.jalvedex.game;

import android.content.DialogInterface;

class QuitCancelListener implements android.content.DialogInterface.OnClickListener
{
	final ShowQuitDialogTask owner;

	QuitCancelListener(ShowQuitDialogTask showquitdialogtask)
	{
		super();
		owner = showquitdialogtask;
	}

	public void onClick(DialogInterface dialoginterface, int which)
	{
		dialoginterface.dismiss();
	}
}
