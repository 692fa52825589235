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

public class JsonUtils {
  public static String appendParams(String a0, Map a1, boolean a2, boolean a3) { return null; }
  public static String buildUrl(String a0, Map a1) { return null; }
  public static String buildUrl(String a0, Map a1, boolean a2, boolean a3) { return null; }
  public static boolean checkResponse(Activity a0, JSONObject a1, String a2) { return false; }
  public static String encode(String a0) { return null; }
  public static String fetch(String a0) { return null; }
  public static JSONArray getArray(JSONObject a0, String a1) { return null; }
  public static int getInt(JSONObject a0, String a1) { return 0; }
  public static JSONObject getObject(JSONArray a0, int a1) { return null; }
  public static JSONObject getObject(JSONObject a0, String a1) { return null; }
  public static String getString(JSONObject a0, String a1) { return null; }
  public static boolean isSuccess(JSONObject a0) { return false; }
  public static InputStream openStream(URL a0) { return null; }
  public static int optInt(JSONObject a0, String a1, int a2) { return 0; }
  public static String optString(JSONObject a0, String a1, String a2) { return null; }
}
