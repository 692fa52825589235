package com.jalvedex.utils;

/**
 * Marker for command handlers and connection delegates that must be called on the main thread:
 * PapayaThread posts their calls there instead of calling them on the network thread.
 */
public interface MainThreadCallback {
}
