/*
 * Finishes the current CanvasActivity when one is set; otherwise the task does nothing.
 */
package com.jalvedex.game;

class FinishGameTask
implements Runnable
{
	final GameEngine engine;

	FinishGameTask(GameEngine gameengine)
	{
		engine = gameengine;
	}

	public void run()
	{
		if (CanvasActivity.instance != null)
			CanvasActivity.instance.finish();
	}
}
