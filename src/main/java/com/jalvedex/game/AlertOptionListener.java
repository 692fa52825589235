package com.jalvedex.game;

import android.content.DialogInterface;

import java.util.Vector;

class AlertOptionListener implements android.content.DialogInterface.OnClickListener
{
	private final GameEngine engine;
	private final Vector alerts;
	private final int ti;
	private final int tj;

	AlertOptionListener(GameEngine gameengine, Vector vector, int labelIndex, int optionIndex)
	{
		super();
		engine = gameengine;
		alerts = vector;
		ti = labelIndex;
		tj = optionIndex;
	}

	public void onClick(DialogInterface dialoginterface, int which)
	{
		// alerts holds the alert id at 0; each option's label sits at ti and its callback object
		// at ti+1.
		ObjNative objnative = (ObjNative)alerts.get(ti + 1);
		engine.callfunc(objnative, new Object[] {
			alerts.get(0), Integer.valueOf(tj), alerts.get(ti)
		});
	}
}
