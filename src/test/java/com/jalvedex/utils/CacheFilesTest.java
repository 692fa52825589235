/*
 * Robolectric test of CacheFileDescriptor over CacheManager's web cache, the APK's assets and the
 * offer bundle, then of SoundManager loading and FormatterWrapper. CacheManager and SoundManager
 * must be initialized first, because descriptors resolve content URLs against the web cache
 * directory. The file a.txt is written, copied, refused as a move over an existing file, moved and
 * finally removed as c, so each step depends on the ones before it.
 */
package com.jalvedex.utils;

import static org.junit.Assert.*;

import android.media.MediaPlayer;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.SoundManager;
import com.jalvedex.web.WebConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Vector;

/** CacheFileDescriptor over CacheManager's caches, and FormatterWrapper. */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
  private static final byte[] HELLO = {'h', 'e', 'l', 'l', 'o'};

  @Test
  public void cacheFilesAndFormatter() throws Exception {
    CacheManager.initialize(Papaya.getApplicationContext());
    SoundManager.initialize(Papaya.getApplicationContext());
    File dir = CacheManager.getWebCache().getCacheDir();
    CacheFileDescriptor a = CacheFileDescriptor.fromPriaContentUrl(WebConstants.CONTENT_WEB_CACHE_PREFIX + "a.txt");
    assertFalse(a.exist());
    assertEquals(-1, a.length());
    assertTrue(a.writeData(HELLO));
    assertEquals(1, a.isDirectory());
    assertArrayEquals(HELLO, IOUtils.dataFromStream(a.openInput()));

    CacheFileDescriptor d = new CacheFileDescriptor(new File(dir, "d/e"));
    assertFalse(d.mkdir(0)); // the parent is missing
    // With 1, the missing parent d is created as well.
    assertTrue(d.mkdir(1));
    CacheFileDescriptor b = new CacheFileDescriptor(new File(dir, "d"), "b");
    assertTrue(CacheFileDescriptor.copy(a, b));
    assertFalse(CacheFileDescriptor.move(a, b)); // never overwrites
    CacheFileDescriptor c = new CacheFileDescriptor(new File(dir, "d"), "c");
    assertTrue(CacheFileDescriptor.move(a, c));
    assertFalse(a.exist());
    // d now holds e, b and c, three entries.
    assertEquals(3, new CacheFileDescriptor(new File(dir, "d")).subFiles().size());
    assertArrayEquals(HELLO, IOUtils.dataFromStream(c.openInput()));
    Vector drawables = new CacheFileDescriptor("drawables").subFiles(); // an asset dir's children open under its path
    // The drawables asset directory lists four children.
    assertEquals(4, drawables.size());
    for (Object child : drawables) assertTrue(((CacheFileDescriptor) child).exist());
    try {
      // A step above the cache directory throws IllegalArgumentException instead of resolving
      // outside the cache.
      CacheFileDescriptor.fromPriaContentUrl(WebConstants.CONTENT_WEB_CACHE_PREFIX + "../x");
      fail("a path above the cache dir is refused");
    } catch (IllegalArgumentException expected) {
    }

    // An asset of the APK reads as the offer SDK's classpath copy; a missing one is missing, and never written.
    CacheFileDescriptor messages = CacheFileDescriptor.fromPriaContentUrl(WebConstants.CONTENT_WEB_BUNDLE_PREFIX + "messages_offer.en");
    assertTrue(messages.exist());
    assertArrayEquals(IOUtils.dataFromStream(getClass().getResourceAsStream("/assets/messages_offer.en")),
        IOUtils.dataFromStream(messages.openInput()));
    // For an android_asset URL that is not in the APK, size is 0, input is null, writes and copies
    // into it fail, and SoundManager.load answers 0.
    CacheFileDescriptor asset = CacheFileDescriptor.fromPriaContentUrl("file:///android_asset/hit.ogg");
    assertFalse(asset.exist());
    assertEquals(0, asset.size());
    assertNull(asset.openInput());
    assertFalse(asset.writeData(HELLO));
    assertFalse(CacheFileDescriptor.copy(c, asset));
    assertEquals(0, SoundManager.load(asset, 1));

    // A nonzero load id for the real cache file, against 0 for the missing asset.
    assertNotEquals(0, SoundManager.load(c, 1));
    // The provider gives every source an empty MediaInfo, so setting the data source succeeds
    // under Robolectric.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    assertTrue(c.setMediaDataSource(new MediaPlayer(), null));
    assertTrue(c.remove());

    FormatterWrapper f = new FormatterWrapper();
    assertEquals("3 apples", f.format("%d %s", 3, "apples"));
    assertEquals("x", f.format("%s", "x")); // the buffer starts empty each time
    // A format that fails on its argument returns the format string unchanged instead of throwing.
    assertEquals("%d", f.format("%d", "not a number"));
  }
}
