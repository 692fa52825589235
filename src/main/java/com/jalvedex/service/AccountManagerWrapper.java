package com.jalvedex.service;

/**
 * Lists the accounts on the device. The system AccountManager came with Android 2.0, so it is
 * reached only through the subclass AccountManagerWrapper2x.
 */
public abstract class AccountManagerWrapper {
  /** Every account; empty, never null, when they cannot be read. */
  public abstract AppAccount[] listAccounts();

  /** The accounts of one type; empty, never null, when they cannot be read. */
  public abstract AppAccount[] listAccountsByType(String accountType);
}
