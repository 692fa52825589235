/* Stand-in for the SuperRewards offer SDK's SuperRewardsImpl. Local only: it records and logs each request; no offers are fetched. */
package com.adknowledge.superrewards;

import android.app.Activity;

import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class SuperRewardsImpl implements SuperRewards {
  /** Each showOffers call as "IDENTIFIER:USER", oldest first. */
  public static final List<String> recorded = new ArrayList<String>();

  /** The host app's R class, where the SDK looks up its resources. */
  private final Class<?> resourceClass;

  public SuperRewardsImpl(Class<?> resourceClass) {
    this.resourceClass = resourceClass;
  }

  @Override
  public void showOffers(Activity activity, String identifier, String userId) {
    LogUtils.i("superrewards offers for %s, user %s (resources %s)", identifier, userId, resourceClass.getName());
    recorded.add(identifier + ":" + userId);
  }
}
