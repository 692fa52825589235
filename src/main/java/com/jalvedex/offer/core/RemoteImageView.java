/*
 * An ImageView that loads its bitmap from a URL through ResourceManager and fades it in.
 * setImageUrl starts or replaces the load task, and onResult shows a bitmap only when it comes
 * from the current task.
 */
package com.jalvedex.offer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public final class RemoteImageView extends ImageView implements HttpTask.Listener {
  private String imageUrl;
  private ImageTask loadTask;
  private AlphaAnimation fadeIn = null;

  @Override
  public final void onResult(HttpTask task, Object result) {
    Bitmap bitmap = (Bitmap) result;
    try {
      // A result from any task other than loadTask is ignored, so a slow earlier request cannot
      // overwrite a newer image; a null task is accepted.
      if ((task == null) || (task == loadTask)) {
        setImageBitmap(bitmap);
        startAnimation(fadeIn);
        loadTask = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void setImageUrl(String url) {
    try {
      // Setting the same URL again does nothing; a new URL clears the image and cancels the
      // previous task before starting another.
      if ((imageUrl == null) || (!imageUrl.equals(url))) {
        imageUrl = url;
        setImageBitmap(null);
        if (loadTask != null) {
          loadTask.cancel(true);
          loadTask = null;
        }
        if ((url != null) && (url.length() > 0)) {
          loadTask = ResourceManager.getInstance().loadImage(this, url);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected final void onAnimationEnd() {
    super.onAnimationEnd();
    // Detaches the finished fade so it no longer stays attached to the view.
    setAnimation(null);
  }

  public RemoteImageView(Context context) {
    super(context);
    setScaleType(ImageView.ScaleType.FIT_CENTER);

    fadeIn = new AlphaAnimation(0.0F, 1.0F);
    fadeIn.setDuration(667L);
  }
}
