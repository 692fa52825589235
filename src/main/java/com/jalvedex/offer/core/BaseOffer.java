/*
 * Serializable holder for one offer's public fields; getSku maps a null sku to an empty string, so
 * callers never get null from it.
 */
package com.jalvedex.offer.core;

import java.io.Serializable;

public class BaseOffer implements Serializable {
  public String title;
  public String brief;
  public String sku;
  public String iconUrl;
  public String offerKey;
  public String description;

  public int type = 0;
  public String currency = "";

  public boolean hasGiftcard = false;
  public int status = -1;

  public int paid = 0;

  public String getSku() {
    return sku == null ? "" : sku;
  }
}
