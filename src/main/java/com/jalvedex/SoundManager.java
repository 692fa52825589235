package com.jalvedex;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.jalvedex.utils.CacheFileDescriptor;

/**
 * The one SoundPool that game sounds are loaded into and played from (see PPYSoundPlayer), with
 * the assets that bundled sounds come from.
 */
public class SoundManager {
  /**
   * At most this many sounds play at once.
   */
  private static final int MAX_STREAMS = 8;

  private static SoundPool soundPool;
  private static AssetManager assets;

  @SuppressWarnings("deprecation")
  public static void initialize(Context context) {
    // The pool is kept across calls so sound ids loaded earlier stay valid; only assets is taken
    // again.
    if (soundPool == null)
      soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    assets = context.getAssets();
  }

  public static SoundPool getSoundPool() {
    return soundPool;
  }

  /** Loads the sound that fd names, file or asset; answers its sound id, 0 on failure. */
  public static int load(CacheFileDescriptor fd, int priority) {
    // initialize must have run, or there is no pool to load into.
    return fd.loadSound(soundPool, assets, priority);
  }
}
