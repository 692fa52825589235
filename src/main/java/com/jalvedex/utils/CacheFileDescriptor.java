/*
 * Describes one entry that is either a bundled app asset or a file on disk; the constructor chosen
 * sets the asset flag, and every operation branches on it. Asset entries are read-only: writeData,
 * remove, mkdir, move and copy into them all return false. fromPriaContentUrl maps a content URL
 * to one of the two kinds. For web-cache URLs it confines the path to the cache directory. Most
 * failures are logged and reported as false, -1, 0, null or an empty vector. resolveInCacheDir is
 * the exception: it throws IllegalArgumentException.
 */
package com.jalvedex.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CacheFileDescriptor {
  private boolean asset;
  private String assetName;	
  private File file;

  @SuppressWarnings("deprecation")
  @NonNull
  public static CacheFileDescriptor fromPriaContentUrl(@NonNull String url) {
    // A URL with the bundle prefix becomes an asset named by the rest of the URL. Any other URL is
    // treated as a cache URL: the cache prefix's length is cut off and the remainder is resolved
    // under the web cache directory.
    return url.startsWith(WebConstants.CONTENT_WEB_BUNDLE_PREFIX) ? new CacheFileDescriptor(url.substring(WebConstants.CONTENT_WEB_BUNDLE_PREFIX.length())) :
      new CacheFileDescriptor(resolveInCacheDir(CacheManager.getWebCache().getCacheDir(), url.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length())));
  }

  /**
   * Canonical paths resolve ".." and symlinks before the check. For example, base /c with name
   * "../x" gives /x, which is rejected. The trailing separator keeps a sibling such as /c2 from
   * matching /c. A null base is checked against the current directory, and an IOException also
   * ends in the throw.
   */
  private static File resolveInCacheDir(File base, String name) {
    File target = new File(base, name);
    try {
      String basePath = (base != null ? base : new File("")).getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      if (targetPath.equals(basePath) || targetPath.startsWith(prefix)) {
        return target;
      }
    } catch (IOException e) {
      LogUtils.w(e, "Failed to resolve cache path %s", name);
    }
    throw new IllegalArgumentException("Path is outside of cache dir: " + name);
  }

  public CacheFileDescriptor(String name) {
  	assetName = name;
  	asset = true;
  }
	
  public CacheFileDescriptor(File f) {
    file = f;
    asset = false;			
  }

  public CacheFileDescriptor(File parent,String name) {
    file = new File(parent, name);
    asset = false;
  }

  /**
   * Returns null for a non-asset entry or when the asset cannot be opened. The caller owns and
   * must close a returned stream.
   */
  @CheckForNull
  private InputStream openAssetInput() {
    InputStream value = null;
    try {
      if (asset && assetName != null) {
        value = Papaya.getApplicationContext().getAssets().open(assetName);
      } else {
        LogUtils.w("not an asset fd");
      }
    } catch (IOException e) {
      LogUtils.w(e, "Failed to openAssetInput %s", assetName);
    }
    return value; 
  }

  @SuppressWarnings("resource")
  @CheckForNull
  private InputStream openFileInput() {
    InputStream value = null;
    try {
      if (!asset && file != null) {
        // The caller must close this stream. setMediaDataSource also relies on it being a
        // FileInputStream.
        value = new FileInputStream(file);
      } else {
        LogUtils.w("not a valid file fd");
      }
    } catch (FileNotFoundException e) {
      LogUtils.w(e, "failed to open input");
      value = null;
    }
    return value;
  }
	
  @CheckForNull
  public InputStream openInput() {			
    return asset ? openAssetInput() : openFileInput();
  }
	
  /**
   * AssetManager.openFd fails for assets stored compressed, so such assets give -1 here, just as
   * missing ones do.
   */
  @SuppressWarnings("deprecation")
  public int assetLength() {
    if (asset && assetName != null) {
      AssetFileDescriptor fd = null;
      try {
        fd = Papaya.getApplicationContext().getAssets().openFd(assetName);
        return (int) fd.getLength();
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get assetLength %s", assetName);
      } finally {
        try {
          if (fd != null) {
            fd.close();
          }
        } catch (IOException e) {
          LogUtils.w(e, "Failed to close fd");
        }
      }

    }
    return -1;
  }

  @SuppressWarnings("deprecation")
  public int length() {
    // Gives -1 for a missing file or an asset whose length cannot be read.
    return asset ? assetLength() : (file.exists() ? (int)file.length() : -1);
  }

  @SuppressWarnings("deprecation")
  public boolean exist() {
    // Asset existence is answered by the game cache rather than by the AssetManager.
    if (asset && assetName != null) {
      return CacheManager.getGameCache().exist(assetName);
    }
    return file.exists();
  }

  @SuppressWarnings("deprecation")
  public int isDirectory() {
    if (asset && assetName != null) {
      if (CacheManager.getGameCache().isDirectory(assetName)) {
        return 2;
      } else if(CacheManager.getGameCache().isFile(assetName)) {
        return 1;
      } else {
				return 0;
			}				 
    }
    if (!file.exists()) return 0;
    return file.isDirectory() ? 2 : 1;
  }

  @SuppressWarnings("deprecation")
  public int size() {
    if (asset && assetName != null) {
      if (CacheManager.getGameCache().isDirectory(assetName)) {
        return 0;
      }
      int ret = assetLength(); 
      return ret==-1 ? 0 : ret;
    } else {
      return file.exists() ? (int)file.length():0;
    }
  }

  /**
   * Creates the file first when absent. If createNewFile reports that the file already exists, or
   * throws, nothing is written and false is returned.
   */
  public boolean writeData(byte[] data) {
    boolean succ = false;
    if (!asset) {
      if (!file.exists()) {
        try {
          boolean ret = file.createNewFile();
          if (!ret) return false;
        } catch (IOException e) {
          LogUtils.e("create new file %s failed",file.getAbsolutePath());	
          return false;
        }
      }
      succ = IOUtils.writeBytesToFile(file, data);
    }
    return succ;
  }

  public boolean remove() {
    return !asset ? file.delete() : false;
  }

  public static boolean move(CacheFileDescriptor src, CacheFileDescriptor tar) {
    // Refuses to overwrite an existing target and works only between two disk files.
    return (src.asset || tar.asset || tar.file.exists()) ? false : src.file.renameTo(tar.file);
  }

  public static boolean copy(CacheFileDescriptor src, CacheFileDescriptor tar) {        
    // The source may be an asset or a file. Its whole content is read into memory before being
    // written to the target.
    return tar.asset ? false : tar.writeData(IOUtils.dataFromStream(src.openInput()));
  }

  /**
   * A positive createsub also creates missing parent directories. An already existing path returns
   * false.
   */
  public boolean mkdir(int createsub) {
    if (asset) {
      return false;
    }
    if (file.exists()) return false;
    return createsub>0 ? file.mkdirs() : file.mkdir();
  }

  public Vector subFiles() {
    Vector ret = new Vector();
    if (!asset) {
      String[] subs = file.list();
      if (subs != null) {
        for (int i=0;i<subs.length;i++) {
          ret.add(new CacheFileDescriptor(file,subs[i]));
        }
      }
    } else {
      try {
        // Child assets are named by their path under the parent; a listing error leaves the vector
        // empty.
        String[] subs = Papaya.getApplicationContext().getAssets().list(assetName);
        if (subs != null) {
          for (int i=0;i<subs.length;i++) {
            // For example, children of "img" become "img/a.png", while children of the root asset
            // "" keep bare names such as "a.png".
            ret.add(new CacheFileDescriptor(assetName.length() > 0 ? assetName + "/" + subs[i] : subs[i]));
          }
        }
      } catch (IOException e) {
      }
    }
    return ret;
  }

  /**
   * Disk files are passed by descriptor. Assets are passed as descriptor, start offset and length,
   * which locate the asset's bytes inside the package file.
   */
  public boolean setMediaDataSource(MediaPlayer mediaPlayer, AssetManager assetManager) {
    boolean succ = true;
    if (!asset) {
      InputStream instream = openInput();
      if (instream != null) {
        try {
          mediaPlayer.setDataSource(((FileInputStream)instream).getFD());
        } catch (IllegalArgumentException e) {
          LogUtils.e("failed to set media player data source");
          succ = false; 
        } catch (IllegalStateException e) { 
          LogUtils.e("failed to set media player data source");
          succ = false;
        } catch (Exception e) {
          LogUtils.e("failed to set media player data source");
          succ = false;
        } finally {
          // MediaPlayer allows the caller to close the descriptor once setDataSource returns.
          IOUtils.close(instream);
        }
      } else {
        succ = false;
      }
    } else {
      AssetFileDescriptor fd = null;
      try {
        fd = assetManager.openFd(assetName);
        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
        succ = false;
      } finally {
        try {
          if (fd != null) {
            fd.close();
          }
        } catch (IOException e) {
          LogUtils.w(e, "Failed to close fd");
        }
      }
    }
    return succ;
  }

  @SuppressWarnings("deprecation")
	public int loadSound(SoundPool sp, AssetManager assetManager, int priority) {
		int ret = 0;
		if (!asset) {
			try {
				ret = sp.load(file.getAbsolutePath(), priority);
			} catch (Exception e) {
				LogUtils.e("Failed to load file :%s", file.getAbsoluteFile());
			}
		} else {
      AssetFileDescriptor fd = null;
      try {
        fd = assetManager.openFd(assetName);
        ret = sp.load(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength(), priority);
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
      } finally {
        try {
          // The descriptor is closed whether or not loading succeeded.
          if (fd != null) {
            fd.close();
          }
        } catch (IOException e) {
          LogUtils.w(e, "Failed to close fd");
        }
      }
    }
		return ret;
	}

}
