/* Stand-in for the SuperRewards offer SDK's SuperRewards interface. */
package com.adknowledge.superrewards;

import android.app.Activity;

public interface SuperRewards {
  /** Shows the offers of the app with this identifier to the user with this id. */
  void showOffers(Activity activity, String identifier, String userId);
}
