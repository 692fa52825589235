package com.jalvedex.offer.core;

import java.io.Serializable;

public class BaseOffer implements Serializable {
  public String id;
  public String name;
  public String sku;
  public String label;
  public String imageUrl;
  public String description;

  public int type = 0;
  public String currency = "";

  public boolean enabled = false;
  public int status = -1;

  public int rank = 0;

  /**
   * Never returns null; a missing sku becomes "".
   */
  public String getSku() {
    return sku == null ? "" : sku;
  }
}
