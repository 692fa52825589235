package com.jalvedex.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.MaskLoadingView;

/**
 * Shows the alert and loading dialogs that pages ask for (see {@link WebConstants.Dialog}).
 * One instance is shared through PPYActivityManager.getUIHelper().
 */
public class WebUIHelper {
    /**
     * The one loading dialog this helper tracks, or null when none shows. It is shared across
     * pages, so any page's hideLoading dismisses it, whichever page showed it.
     */
    private Dialog loadingDialog;

    /** icon is one of {@link WebConstants.AlertIcon}. */
    public CustomDialog showAlert(Activity activity, String title, String message, int icon) {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // None leaves the dialog without an icon. Any other value gets one, and values that
        // alertIconID does not list fall to the alert drawable.
        if (icon != WebConstants.AlertIcon.None)
            builder.setIcon(alertIconID(icon));
        return builder.show();
    }

    /** Shows the loading mask in a dialog over the activity, replacing one already shown. */
    public void showLoading(Activity activity) {
        // Dismisses the earlier dialog first. Overwriting the field alone would leave that dialog
        // on screen with nothing left to dismiss it.
        hideLoading();
        loadingDialog = new Dialog(activity);
        // Back cannot remove it; only hideLoading does.
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(new MaskLoadingView(activity, 1, 0));
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so that a second hideLoading does nothing.
            loadingDialog = null;
        }
    }

    private static int alertIconID(int icon) {
        switch (icon) {
        case WebConstants.AlertIcon.Check:
            return android.R.drawable.ic_dialog_info;
        case WebConstants.AlertIcon.Help:
            return android.R.drawable.ic_menu_help;
        default:
            return android.R.drawable.ic_dialog_alert;
        }
    }
}
