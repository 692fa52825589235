package com.jalvedex.game;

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
		int ti;
		// No dialog is shown while engine.c.engine is null, since button clicks call through it.
		if (engine.c.engine != null)
		{
			CustomDialog.Builder builder = new CustomDialog.Builder(engine.context);
			// alertdata: entry 0 is passed back on click, 1 is the message, 2 the icon.
			CustomDialog customdialog = builder.setTitle(RR.stringID("note")).setIcon(LangUtils.intValue(alertdata.get(2)))
					.setMessage(util.utf8_decode(alertdata.get(1))).create();
			// Entries 3..5 hold the labels of up to three buttons
			for (int j = 3; j < Math.min(alertdata.size(), 6); j++)
			{
				ti = j;
				// Entries 3, 4 and 5 go to dialog slots -1, -2 and -3; later entries are ignored.
				if (ti == 3)
					customdialog.setButton(-1, util.utf8_decode(alertdata.get(ti)), new AlertButtonOneListener(this, ti));
				else if (ti == 4)
					customdialog.setButton(-2, util.utf8_decode(alertdata.get(ti)), new AlertButtonTwoListener(this, ti));
				else if (ti == 5)
					customdialog.setButton(-3, util.utf8_decode(alertdata.get(ti)), new AlertButtonThreeListener(this, ti));
			}

			customdialog.show();
		}
	}
}
