package com.jalvedex.service;

/** A device account as the app sees it: its name and its type (e.g. "com.google"). */
public class AppAccount {
  /**
   * Both fields are set once, in the constructor.
   */
  public final String name;
  public final String type;

  public AppAccount(String name, String type) {
    this.name = name;
    this.type = type;
  }
}
