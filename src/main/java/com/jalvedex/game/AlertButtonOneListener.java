/*
 * Forwards a click on the first alert button to the client engine's alertClicked callback with the
 * alert id, the button number buttonIndex - 3 (slot 3 gives 0) and that slot's label.
 */
package com.jalvedex.game;

import android.content.DialogInterface;

class AlertButtonOneListener implements android.content.DialogInterface.OnClickListener
{
	private final ShowAlertTask owner;
	private final int buttonIndex;

	AlertButtonOneListener(ShowAlertTask showalerttask, int buttonIndex)
	{
		super();
		owner = showalerttask;
		this.buttonIndex = buttonIndex;
	}

	public void onClick(DialogInterface dialoginterface, int which)
	{
		owner.engine.papaya.engine.call("alertClicked", new Object[] {
			owner.alertdata.get(0), new Integer(buttonIndex - 3), owner.alertdata.get(buttonIndex)
		});
	}
}
