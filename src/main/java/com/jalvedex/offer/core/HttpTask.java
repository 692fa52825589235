package com.jalvedex.offer.core;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.view.animation.Animation;
import android.widget.*;
import android.webkit.WebView;
import org.json.*;
import java.io.*;
import java.lang.ref.*;
import java.net.*;
import java.security.SignatureException;
import java.util.*;
import java.util.concurrent.Callable;
import com.jalvedex.*;
import com.jalvedex.base.*;
import com.jalvedex.chat.*;
import com.jalvedex.game.*;
import com.jalvedex.net.*;
import com.jalvedex.offer.*;
import com.jalvedex.offer.core.*;
import com.jalvedex.utils.*;
import com.jalvedex.view.*;
import com.jalvedex.web.*;
import com.jalvedex.db.*;
import com.jalvedex.amazon.*;

public abstract class HttpTask extends AsyncTask<Void,Void,Object> {
  protected WeakReference selfReference;
  protected String url;
  public HttpTask(HttpTask.Listener a0, String a1) {}
  protected void buildUrl() {}
  protected Object doInBackground(Void... a0) { return null; }
  protected abstract Object runInBackground();
  public void setQueue(TaskQueue a0) {}
  protected void setUrl(String a0) {}
  public static interface Listener {
    default void onBitmapLoaded(HttpTask a0, Object a1) {}
    default void onResponse(HttpTask a0, Object a1) {}
    default void onResult(HttpTask a0, Object a1) {}
  }
}
