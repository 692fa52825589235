package com.jalvedex.offer.core;

/**
 * The name the offer core files use for Log2; it adds nothing.
 */
public final class OfferLog extends Log2 {
  /**
   * Never instantiated; its static methods are called through the OfferLog name.
   */
  private OfferLog() {
  }
}
