package com.jalvedex.utils;

/** A Runnable that can be cancelled after it has been posted: run() then does nothing. */
public abstract class CancelableTask implements Runnable {
  /**
   * Volatile so that a cancel from another thread is seen by run(); a task already running is not
   * stopped.
   */
  private volatile boolean canceled;

  /** Cancels task; null is ignored. */
  public static void cancelTask(CancelableTask task) {
    if (task != null) task.canceled = true;
  }

  public void run() {
    if (!canceled) runTask();
  }

  protected abstract void runTask();
}
