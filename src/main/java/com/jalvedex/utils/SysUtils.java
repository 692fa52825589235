package com.jalvedex.utils;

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

public class SysUtils {
  public static String ANDROID_ID;
  public static String DEVICE_ID;
  public static String DEVICE_NAME;
  public static int HEIGHT;
  public static String MODEL_NAME;
  public static String TELE_DEVICE_ID;
  public static String VERSION_NAME;
  public static int WIDTH;
  public static void checkFreeSpace(Context a0) {}
  public static JSONObject getSystemInfo(JSONObject a0, Context a1) { return null; }
  public static JSONObject getTelephonyInfo(JSONObject a0, Context a1) { return null; }
  public static void initialize(Context a0) {}
}
