/*
 * Handles confirmation in the quit dialog, choosing a quit path from the engine's gameattribute
 * bits. With bit 2 it saves the quit score as the best score, then either reports it to the server
 * or, when offline, closes the activity and shows the reconnect overlay. With bit 4 it sends the
 * stored quit message and calls the web bridge's joingametable script for the room.
 */
package com.jalvedex.game;

import android.content.DialogInterface;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.db.PPYGameDatabaseManager;
import com.jalvedex.net.vConnector;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;

import java.util.Vector;

class QuitConfirmListener implements android.content.DialogInterface.OnClickListener
{
	final ShowQuitDialogTask owner;

	QuitConfirmListener(ShowQuitDialogTask showquitdialogtask)
	{
		super();
		owner = showquitdialogtask;
	}

	public void onClick(DialogInterface dialoginterface, int which)
	{
		if (owner.engine.papaya != null)
		{
			dialoginterface.dismiss();
			// Bit 2: record the quit score locally, then report it when connected, otherwise
			// close the activity.
			if ((owner.engine.gameattribute & 2) > 0)
			{
				// The value setBestScore returns, not quitscore itself, is what gets sent to the
				// server below.
				int bestScore = PPYGameDatabaseManager.getInstance().openDatabase(owner.engine.gameid, 0).setBestScore(owner.quitscore);
				if (owner.engine.papaya.con.state() != vConnector.CONNECTED)
				{
					if (owner.engine.papaya.engine != null && CanvasActivity.instance != null)
						ViewUtils.runInHandlerThreadDelay(new FinishActivityAfterQuitTask(this));
					PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_RECONNECT);
				}
				else
				{
					// Message type 68 carries the room followed by the best score.
					owner.engine.papaya.send(68, new Object[] {
						Integer.valueOf(owner.engine.room), Integer.valueOf(bestScore)
					});
				}
			}
			else
			if ((owner.engine.gameattribute & 4) > 0)
			{
				Vector message = owner.quitv;
				// Inserting at 0 twice leaves 35 first, then the room, then the original quitv
				// entries; quitv itself is changed.
				message.insertElementAt(new Integer(owner.engine.room), 0);
				message.insertElementAt(new Integer(35), 0);
				owner.engine.papaya.con.send(message);
				Papaya.getWebGameBridge().callJS(LangUtils.format("joingametable(%d, 5)", new Object[] {
					Integer.valueOf(owner.engine.room)
				}));
			}
			// Called whichever attribute branch ran, while the client still has an engine.
			if (owner.engine.papaya.engine != null)
				owner.engine.papaya.engine.call("quitGameCallback", null);
		}
	}
}
