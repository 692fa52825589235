package com.jalvedex.view;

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

public class CustomDialog extends Dialog {
  public CustomDialog(Context a0) { super(a0); }
  public View getCustomView() { return null; }
  public void setButton(int a0, CharSequence a1, DialogInterface.OnClickListener a2) {}
  public void setMessage(CharSequence a0) {}
  public static class Builder {
    public Builder(Context a0) {}
    public CustomDialog create() { return null; }
    public CustomDialog.Builder setIcon(int a0) { return null; }
    public CustomDialog.Builder setItems(CharSequence[] a0, DialogInterface.OnClickListener a1) { return null; }
    public CustomDialog.Builder setMessage(CharSequence a0) { return null; }
    public CustomDialog.Builder setNegativeButton(CharSequence a0, DialogInterface.OnClickListener a1) { return null; }
    public CustomDialog.Builder setPositiveButton(CharSequence a0, DialogInterface.OnClickListener a1) { return null; }
    public CustomDialog.Builder setTitle(int a0) { return null; }
    public CustomDialog.Builder setTitle(CharSequence a0) { return null; }
    public CustomDialog.Builder setView(View a0) { return null; }
    public CustomDialog show() { return null; }
  }
}
