/*
 * Finishes the shared CanvasActivity if one exists; QuitConfirmListener posts it when the quit
 * score cannot be reported.
 */
package com.jalvedex.game;

class FinishActivityAfterQuitTask implements java.lang.Runnable
{
	final QuitConfirmListener owner;

	FinishActivityAfterQuitTask(QuitConfirmListener quitconfirmlistener)
	{
		owner = quitconfirmlistener;
	}

	public void run()
	{
		if (CanvasActivity.instance != null)
			CanvasActivity.instance.finish();
	}
}
