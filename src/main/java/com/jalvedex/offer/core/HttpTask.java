package com.jalvedex.offer.core;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * One download of the offer SDK: the url is fetched off the main thread and the result handed to
 * the listener on the main thread. A task run by a TaskQueue frees its slot when it ends, so the
 * queue's next pending task starts.
 */
public abstract class HttpTask extends AsyncTask<Void, Void, Object> {
  /** Hears the result of a task: a JSONObject, a Bitmap or an OfferList, null when it failed. */
  public static interface Listener {
    void onResult(HttpTask task, Object result);
  }

  /** The listener, held weakly so a pending download never keeps a closed screen alive. */
  protected WeakReference listenerReference;
  protected String url;
  private TaskQueue queue;

  public HttpTask(HttpTask.Listener listener, String url) {
    // With a null listener, no reference is kept and the result is dropped.
    if (listener != null)
      listenerReference = new WeakReference(listener);
    this.url = url;
  }

  /** Lets a subclass work out its url on the background thread, before runInBackground. */
  protected void buildUrl() {
  }

  protected void setUrl(String url) {
    this.url = url;
  }

  public void setQueue(TaskQueue queue) {
    this.queue = queue;
  }

  protected abstract Object runInBackground();

  @Override
  protected Object doInBackground(Void... params) {
    // buildUrl runs on the background thread, so it may block.
    buildUrl();
    return runInBackground();
  }

  @Override
  protected void onPostExecute(Object result) {
    // The slot is freed before the listener runs. A task the listener starts then finds room, and
    // a listener that throws cannot stall the queue.
    finish();
    // When the listener has been collected, the result is dropped without notice.
    HttpTask.Listener listener = listenerReference == null ? null : (HttpTask.Listener)listenerReference.get();
    if (listener != null)
      listener.onResult(this, result);
  }

  @Override
  protected void onCancelled() {
    // A cancelled task never reaches onPostExecute. Without this, its slot would never be freed.
    finish();
  }

  // Frees this task's slot in its queue and starts the oldest pending task in it. A task cancelled
  // while still pending ends here too, and leaves the pending list.
  private void finish() {
    TaskQueue q = queue;
    if (q == null)
      return;
    q.pending.remove(this);
    // Only a task that held a running slot starts the next one. Cancelling a pending task starts
    // nothing. Both callers run on the main thread.
    if (q.running.remove(this) && !q.pending.isEmpty())
      q.enqueue((HttpTask)q.pending.remove(0));
  }
}
