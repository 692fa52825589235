package com.jalvedex.service;

/**
 * Lists the accounts on the device. AccountManagerWrapper2x does it through the system
 * AccountManager; getInstance() gives that one.
 */
public abstract class AccountManagerWrapper {
  private static AccountManagerWrapper instance;

  public static synchronized AccountManagerWrapper getInstance() {
    if (instance == null)
      instance = new AccountManagerWrapper2x();
    return instance;
  }

  /** Every account; empty, never null, when they cannot be read. */
  public abstract AppAccount[] listAccounts();

  /** The accounts of one type; empty, never null, when they cannot be read. */
  public abstract AppAccount[] listAccountsByType(String accountType);
}
