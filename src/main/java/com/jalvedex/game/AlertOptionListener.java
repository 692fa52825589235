package com.jalvedex.game;

import android.content.DialogInterface;

import java.util.Vector;

class AlertOptionListener implements android.content.DialogInterface.OnClickListener
{
	private final GameEngine engine;
	private final Vector alerts;
	private final int labelIndex;
	private final int optionIndex;

	AlertOptionListener(GameEngine gameengine, Vector vector, int labelIndex, int optionIndex)
	{
		super();
		engine = gameengine;
		alerts = vector;
		this.labelIndex = labelIndex;
		this.optionIndex = optionIndex;
	}

	public void onClick(DialogInterface dialoginterface, int which)
	{
		// alerts holds the alert id at 0; each option's label sits at labelIndex and its callback
		// object at labelIndex+1.
		ObjNative objnative = (ObjNative)alerts.get(labelIndex + 1);
		engine.callfunc(objnative, new Object[] {
			alerts.get(0), Integer.valueOf(optionIndex), alerts.get(labelIndex)
		});
	}
}
