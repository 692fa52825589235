package com.jalvedex.net;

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

public class vConnector {
  public long connected_time;
  public void close() {}
  public void connect(String a0, int a1) {}
  public static vConnector getConnecter(int a0, vConnector.Delegate a1) { return null; }
  public byte[] recv() { return null; }
  public void send(List a0) {}
  public int state() { return 0; }
  public static void writeFrame(OutputStream a0, byte[] a1) throws IOException {}
  public static byte[] readFrame(InputStream a0) throws IOException { return null; }
  public static interface Delegate {
    void onConnectionStateUpdated(int a0, int a1);
  }
}
