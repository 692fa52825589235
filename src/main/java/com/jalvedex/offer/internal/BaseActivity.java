/*
 * Activity base that, when destroyed, dismisses and forgets the tracked dialogs built on this
 * activity.
 */
package com.jalvedex.offer.internal;

import android.app.Activity;

import com.jalvedex.offer.core.Dialogs;

public class BaseActivity extends Activity {

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Dialogs.dismissDialogsFor(this);
    }
}
