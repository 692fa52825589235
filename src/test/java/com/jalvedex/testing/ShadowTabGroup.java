package com.jalvedex.testing;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host-side fix: ShadowTabChild's getParent() for EntryActivity too (an ActivityGroup has a shadow of its own). */
@Implements(ActivityGroup.class)
public class ShadowTabGroup extends ShadowTabChild {
}
