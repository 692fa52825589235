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

public class LangUtils {
  public static int bitSet(int a0, int a1, int a2) { return 0; }
  public static boolean bitTest(int a0, int a1) { return false; }
  public static void clear() {}
  public static boolean equal(Object a0, Object a1) { return false; }
  public static String format(String a0, Object... a1) { return null; }
  public static int intValue(Object a0) { return 0; }
  public static int intValue(Object a0, int a1) { return 0; }
  public static boolean isEmpty(CharSequence a0) { return false; }
  public static boolean isNotEmpty(CharSequence a0) { return false; }
  public static void safeSleep(long a0) {}
  public static Object sget(List a0, int a1) { return null; }
  public static int sgetInt(List a0, int a1) { return 0; }
  public static int sgetInt(List a0, int a1, int a2) { return 0; }
  public static String stringValue(Object a0) { return null; }
  public static String utf8String(byte[] a0, String a1) { return null; }
  public static String utf8_decode(Object a0) { return null; }
  public static String utf8_encode(String a0) { return null; }
}
