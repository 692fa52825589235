/*
 * Cancel handler shared by every dialog that Dialogs.showAlert shows: on cancel it prunes the
 * tracking list, then dismisses the dialog.
 */
package com.jalvedex.offer.core;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class DialogCancelListener
    implements DialogInterface.OnCancelListener
{

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        try
        {
            Iterator iterator = Dialogs.dialogs.iterator();
            do
            {
                if (!iterator.hasNext())
                    break;
                WeakReference weakreference = (WeakReference)iterator.next();
                // Drops this dialog's entry and any reference the collector has already cleared;
                // other live dialogs stay tracked.
                if (weakreference.get() == dialog || weakreference.get() == null)
                    iterator.remove();
            } while (true);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // Dismissal still happens when pruning threw.
        dialog.dismiss();
    }

    DialogCancelListener()
    {
    }
}
