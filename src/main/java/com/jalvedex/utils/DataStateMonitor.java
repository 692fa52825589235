package com.jalvedex.utils;

/** Told when an AbstractDataStateProvider's data changes. */
public interface DataStateMonitor<T> {
  /** Answers true to stop monitoring (the provider then unregisters it). */
  boolean onDataStateChanged(T provider);
}
