/*
 * UI helpers for the offer screens. Alert dialogs are tracked through weak references in a shared
 * list, so they can be dismissed per context or all at once, and the shared cancel listener prunes
 * them. Drawables are decoded from bundled classpath assets and kept in a soft cache. Pixel sizes
 * are scaled by OfferManager.density, which stays 1.0 until initWithConfig runs. It also opens
 * URLs and shows toasts, including a server-sent notification fetched in the background.
 */
package com.jalvedex.offer.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.offer.PPYOffers;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class Dialogs
{

    /**
     * Weak references let a dialog be collected while its entry remains here, so every reader must
     * expect get() to return null.
     */
    public static ArrayList dialogs = new ArrayList();
    /**
     * Keyed by asset name; values are SoftReferences, so an entry can be cleared under memory
     * pressure and is then decoded again on the next request.
     */
    private static final SoftCache bitmapCache = new SoftCache(4);
    /**
     * One listener instance serves all dialogs shown by showAlert.
     */
    private static DialogInterface.OnCancelListener cancelListener = new DialogCancelListener();

    public Dialogs()
    {
    }

    public static void dismissDialogsFor(Context context)
    {
        try
        {
            for (Iterator iterator = dialogs.iterator(); iterator.hasNext();)
            {
                Dialog dialog = (Dialog)((WeakReference)iterator.next()).get();
                // Matches by identity, so only dialogs built on exactly this context are closed;
                // entries whose dialog was collected stay in the list.
                if (dialog != null && dialog.getContext() == context)
                {
                    dialog.dismiss();
                    iterator.remove();
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void dismissAll()
    {
        try
        {
            for (Iterator iterator = dialogs.iterator(); iterator.hasNext();)
            {
                Dialog dialog = (Dialog)((WeakReference)iterator.next()).get();
                if (dialog != null)
                    dialog.dismiss();
            }

            // Emptied after the loop, cleared references included.
            dialogs.clear();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static int dpToPx(int dp)
    {
        // Zero and negative values come back unchanged; with density 1.5, 10 becomes (int)(0.5 +
        // 15) = 15, where the 0.5 rounds to the nearest pixel.
        if (dp > 0)
            return (int)(0.5F + OfferManager.density * dp);
        else
            return dp;
    }

    public static void hideView(View view, int visibility)
    {
        if (view != null)
            view.setVisibility(View.GONE);
    }

    public static Drawable loadDrawable(String name)
    {
        Bitmap bitmap = loadBitmap(name);
        // A null result means the asset could not be read or decoded.
        return bitmap != null ? new ScaledDrawable(bitmap) : null;
    }

    private static Bitmap loadBitmap(String name)
    {
        SoftReference softreference = bitmapCache.map.get(name);
        Bitmap bitmap;
        if (softreference != null)
        {
            bitmap = (Bitmap)softreference.get();
            // A cleared or recycled bitmap is unusable, so its entry is removed and the asset is
            // decoded again.
            if (bitmap == null || bitmap.isRecycled())
            {
                bitmapCache.map.remove(name);
                bitmap = null;
            }
        } else
        {
            bitmap = null;
        }
        InputStream in = null;
        if (bitmap == null)
            try
            {
                in = PPYOffers.class.getResourceAsStream("/assets/drawables/" + name);
                // The asset is read through PPYOffers.class from /assets/drawables/ on the
                // classpath; undecodable data leaves bitmap null.
                bitmap = BitmapFactory.decodeStream(in);
                // A failed decode is not cached, so it is attempted again on every call.
                if (name != null && bitmap != null)
                    bitmapCache.map.put(name, new SoftReference(bitmap));
            }
            catch (Exception exception)
            {
                // Errors are only logged; the method then returns null.
                OfferLog.log(null, "Failed to load bitmap %s: %s", new Object[] {
                    name, exception
                });
            }
            finally
            {
                IoUtils.closeQuietly(in);
            }
        return bitmap;
    }

    public static void openUrl(Context context, String url)
    {
        if (!DeviceInfo.isNullOrEmpty(url))
        {
            try
            {
                // Launch errors, such as no activity handling the URI, are ignored.
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
            catch (Exception exception)
            {
            }
        }
    }

    public static void showAlert(Context context, int iconId, String title, String message)
    {
        AlertDialog dialog = (new AlertDialog.Builder(context)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).create();
        // Registered before show so dismissAll and dismissDialogsFor can reach it; cancelling,
        // including a touch outside, removes it through the shared listener.
        dialogs.add(new WeakReference(dialog));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
    }

    public static void showNotifications(final Context context)
    {
        try
        {
            (new BaseTask(new HttpTask.Listener() {

                @Override
                public final void onResult(HttpTask task, Object result)
                {
                    JSONObject object = (JSONObject)result;
                    if (object != null)
                    {
                        // A missing key yields null, which the emptiness check then skips.
                        String notification = object.optString("notification", null);
                        if (!DeviceInfo.isNullOrEmpty(notification))
                            Dialogs.showToast(context, notification, false);
                    }
                }
            }, JsonUtils.buildUrl("notification", null))).execute();
        }
        catch (Exception exception) { }
    }

    public static void showToast(Context context, CharSequence text, boolean flag)
    {
        if (context != null)
        {
            try
            {
                // Always shown with the long duration.
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    static final class ScaledDrawable extends BitmapDrawable
    {

        private float density;

        @Override
        public final int getIntrinsicHeight()
        {
            // Scales by density twice, once by the value captured at construction and once by the
            // current one; a reported height of 20 with density 1.5 gives (int)(0.5 + 45) = 45.
            return (int)(0.5F + super.getIntrinsicHeight() * OfferManager.density * density);
        }

        @Override
        public final int getIntrinsicWidth()
        {
            return (int)(0.5F + super.getIntrinsicWidth() * OfferManager.density * density);
        }

        public ScaledDrawable(Bitmap bitmap)
        {
            super(bitmap);
            density = OfferManager.density;
        }
    }

}
