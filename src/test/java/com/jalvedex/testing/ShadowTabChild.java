/*
 * Shadow of Activity whose getParent reads the real activity's private mParent field by reflection
 * instead of asking Robolectric.
 */
package com.jalvedex.testing;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** Host-side fix: a tab child's getParent() answers its ActivityGroup, as on a device. */
@Implements(Activity.class)
public class ShadowTabChild extends ShadowActivity {
  @RealObject private Activity real;

  @Implementation
  protected Activity getParent() {
    try {
      Field f = Activity.class.getDeclaredField("mParent");
      f.setAccessible(true);
      return (Activity) f.get(real);
    } catch (Exception e) {
      // Any failure of the reflection falls back to null, as for an activity with no parent.
      return null;
    }
  }
}
