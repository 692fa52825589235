/*
 * Lists the device's accounts through Android's AccountManager, optionally filtered by type, and
 * converts each into an AppAccount holding the account's name and type. Any failure is logged and
 * turned into an empty array, so callers never receive null.
 */
package com.jalvedex.service;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

public class AccountManagerWrapper2x extends AccountManagerWrapper {
  public AppAccount[] listAccounts() {
    try {
      Account[] pAccounts = AccountManager.get(Papaya.getApplicationContext()).getAccounts();
      AppAccount[] ret = new AppAccount[pAccounts.length];
      for (int i=0;i<pAccounts.length;i++) {
        ret[i] = convert(pAccounts[i]);
      }
      return ret;
    } catch (Throwable e) {
      LogUtils.e(e, "Failed to listAccounts");
    }
    // Reached only after a logged failure. listAccounts catches every Throwable, while
    // listAccountsByType catches only Exception.
    return new AppAccount[0];
  }
  
  /** return account list */
  public AppAccount[] listAccountsByType(String accountType) {
    try {
      Account[] pAccounts = AccountManager.get(Papaya.getApplicationContext()).getAccountsByType(accountType);
      AppAccount[] ret = new AppAccount[pAccounts.length];
      for (int i=0;i<pAccounts.length;i++) {
        ret[i] = convert(pAccounts[i]);
      }
      return ret;
    } catch (Exception e) {
      LogUtils.e(e, "Failed to listAccountsByType: "+accountType);
    }
    return new AppAccount[0];
  }
  
  /**
   * Copies just the name and type, so the result no longer refers to the platform Account object.
   */
  private static AppAccount convert(Account account) {
    return new AppAccount(account.name, account.type);
  }
}
