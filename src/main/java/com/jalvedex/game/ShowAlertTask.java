package com.jalvedex.game;

import android.content.DialogInterface;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.CustomDialog;

import java.util.Vector;

class ShowAlertTask
implements Runnable
{
	final GameEngine engine;
	final Vector alertdata;

	ShowAlertTask(GameEngine gameengine, Vector vector)
	{
		engine = gameengine;
		alertdata = vector;
	}

	public void run()
	{
		// No dialog is shown while engine.papaya.engine is null, since button clicks call through it.
		if (engine.papaya.engine != null)
		{
			CustomDialog.Builder builder = new CustomDialog.Builder(engine.context);
			// alertdata: entry 0 is passed back on click, 1 is the message, 2 the icon.
			CustomDialog customdialog = builder.setTitle(RR.stringID("note")).setIcon(LangUtils.intValue(alertdata.get(2)))
					.setMessage(util.utf8_decode(alertdata.get(1))).create();
			// Entries 3..5 hold the labels of up to three buttons
			for (int j = 3; j < Math.min(alertdata.size(), 6); j++)
			{
				// Entries 3, 4 and 5 go to the positive, negative and neutral buttons; later entries are ignored.
				if (j == 3)
					customdialog.setButton(DialogInterface.BUTTON_POSITIVE, util.utf8_decode(alertdata.get(j)), new AlertButtonOneListener(this, j));
				else if (j == 4)
					customdialog.setButton(DialogInterface.BUTTON_NEGATIVE, util.utf8_decode(alertdata.get(j)), new AlertButtonTwoListener(this, j));
				else if (j == 5)
					customdialog.setButton(DialogInterface.BUTTON_NEUTRAL, util.utf8_decode(alertdata.get(j)), new AlertButtonThreeListener(this, j));
			}

			customdialog.show();
		}
	}
}
