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

public class IOUtils {
  public static byte[] dataFromStream(InputStream a0) { return null; }
  public static String decodeData(byte[] a0, String a1) { return null; }
  public static byte[] decompressZlib(InputStream a0) { return null; }
  public static void deleteFile(File a0) {}
  public static Object loadPotpStorage(String a0) { return null; }
  public static void saveBitmap(Bitmap a0, File a1, Bitmap.CompressFormat a2, int a3) {}
  public static String sha256(String a0) { return null; }
  public static String stringFromStream(InputStream a0) { return null; }
  public static boolean writeBytesToFile(File a0, byte[] a1) { return false; }
}
