package com.jalvedex.utils;

import java.util.ArrayList;

/**
 * Something whose data can change, with monitors to tell. fireDataStateChanged() calls every
 * monitor on the calling thread; a monitor that answers true is removed.
 */
public abstract class AbstractDataStateProvider {
  private final ArrayList<DataStateMonitor> monitors = new ArrayList<DataStateMonitor>(2);

  @SuppressWarnings("unchecked")
  public void fireDataStateChanged() {
    DataStateMonitor[] copy;
    synchronized (monitors) {
      // Monitors are called on a snapshot, so a callback may register or unregister monitors
      // without disturbing this loop.
      copy = monitors.toArray(new DataStateMonitor[monitors.size()]);
    }
    for (DataStateMonitor m : copy) {
      if (m.onDataStateChanged(this)) unregisterMonitor(m);
    }
  }

  public void registerMonitor(DataStateMonitor monitor) {
    synchronized (monitors) {
      // Null and already-registered monitors are ignored.
      if (monitor != null && !monitors.contains(monitor)) monitors.add(monitor);
    }
  }

  public void unregisterMonitor(DataStateMonitor monitor) {
    synchronized (monitors) {
      monitors.remove(monitor);
    }
  }
}
