package com.jalvedex.game;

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

public class GameEngine extends AbsoluteLayout {
  public PapayaThread c;
  public Paint canvasFont;
  public Context context;
  public int gameattribute;
  public int gameid;
  public Object[] ids;
  public HashMap<Integer,TextView> nameLabels;
  public String[] names;
  public int room;
  public float scaleX;
  public float scaleY;
  public GameEngine(Context a0) { super(a0); }
  public void call(String a0, Object[] a1) {}
  public void callfunc(ObjNative a0, Object[] a1) {}
  public long next_timer(long a0) { return 0; }
  public NotificationCallback popNotification(int a0) { return null; }
  public void run_timer(long a0) {}
  public void tick() {}
  public void touchobj(Object a0) {}
}
