package com.jalvedex.base;

import android.app.ActivityGroup;

import com.jalvedex.testing.ShadowTabChild;

import org.robolectric.annotation.Implements;

/** ShadowTabChild for EntryActivity too, whose getParent() historyActivityCount also calls. */
@Implements(ActivityGroup.class)
public class CoreUiShadowGroup extends ShadowTabChild {
}
