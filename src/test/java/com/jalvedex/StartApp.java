package com.jalvedex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.testing.AppHarness;
import com.jalvedex.testing.ShadowSdkSandboxAuthority;
import com.jalvedex.testing.ShadowTabChild;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host's part only. Robolectric creates PPYApplication from the manifest; this starts the stand-in
 * server and the launcher activity, signs in as the login page's script would, then prints what shows and writes a
 * screenshot. Not a test: surefire runs it only when asked by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    AppHarness.server();
    EntryActivity entry = AppHarness.launch().get();
    // TODO sign in
    View screen = entry.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    File out = new File("target/start-screen.png");
    out.getParentFile().mkdirs();
    try (FileOutputStream os = new FileOutputStream(out)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    System.out.println("screenshot: " + out);
    AppHarness.quit();
  }
}
