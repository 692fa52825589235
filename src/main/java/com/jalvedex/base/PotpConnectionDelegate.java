package com.jalvedex.base;

/**
 * Hears when the connection to the server comes up or goes down (PapayaThread
 * addConnectionDelegate). A delegate that is also a MainThreadCallback is called on the main
 * thread.
 */
public interface PotpConnectionDelegate {
  /**
   * Called on the network thread unless the delegate is a MainThreadCallback.
   */
  void onConnectionEstablished();

  void onConnectionLost();
}
