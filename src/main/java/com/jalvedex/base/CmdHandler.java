package com.jalvedex.base;

import java.util.Vector;

/**
 * Handles server commands registered through PapayaThread.registerCmds. A handler that is also a
 * MainThreadCallback is called on the main thread, any other on the network thread.
 */
public interface CmdHandler {
  /** s holds the command number at 0, then its arguments. */
  void handleServerResponse(Vector<Object> s);
}
