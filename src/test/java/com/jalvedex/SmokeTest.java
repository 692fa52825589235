package com.jalvedex;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test
  public void appNameResolves() {
    android.content.Context c = RuntimeEnvironment.getApplication();
    assertEquals(PPYApplication.class, c.getClass());
    assertEquals("Jalvedex", c.getString(c.getResources().getIdentifier("ppy_appname", "string", "com.jalvedex")));
  }
}
