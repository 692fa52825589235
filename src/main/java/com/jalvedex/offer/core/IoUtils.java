package com.jalvedex.offer.core;

import android.view.View;

import com.jalvedex.offer.SROfferListActivity;
import com.jalvedex.utils.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and file helpers of the offer SDK (the reading and writing is IOUtils'), and, as an
 * instance, the listener that adds each page of offers from OfferListTask to an SR offer list.
 */
public final class IoUtils implements HttpTask.Listener {
  /**
   * HttpTask holds its listener weakly. This instance must be referenced elsewhere, or a page may
   * never arrive.
   */
  private final SROfferListActivity activity;

  public IoUtils(SROfferListActivity activity) {
    this.activity = activity;
  }

  public static void closeQuietly(Closeable closeable) {
    IOUtils.close(closeable);
  }

  /** Reads the stream as UTF-8 text and closes it; null when reading fails. */
  public static String readString(InputStream in) {
    return IOUtils.stringFromStream(in);
  }

  public static void writeBytes(File file, byte[] bytes) throws IOException {
    // A false result from the writer becomes an exception.
    if (!IOUtils.writeBytesToFile(file, bytes))
      throw new IOException("Failed to write " + file);
  }

  /**
   * A page appends its offers and takes over the page number, page count and problems page. A
   * failed page shows an alert and marks the list for a reload on the next onResume.
   */
  @Override
  public void onResult(HttpTask task, Object result) {
    // null when the fetch or parse failed.
    OfferList page = (OfferList)result;
    // Loading is hidden and content shown on both success and failure.
    SROfferListActivity.hideLoading(activity);
    activity.contentView.setVisibility(View.VISIBLE);
    if (page == null) {
      Dialogs.showAlert(activity, android.R.drawable.ic_dialog_alert, Messages.getString("OfferListActivity.alert_title_failed_load_offer"), null);
      OfferManager.markForReload(3);
      return;
    }
    OfferList offers = activity.offers;
    // Pages add up, not replace. The same page delivered twice shows its offers twice.
    offers.offers.addAll(page.offers);
    offers.pageNumber = page.pageNumber;
    offers.pageCount = page.pageCount;
    offers.problemsPage = page.problemsPage;
    // The button shows only while the last page named a problems page.
    activity.button.setVisibility(page.problemsPage != null ? View.VISIBLE : View.GONE);
    activity.adapter.notifyDataSetChanged();
  }
}
