package com.jalvedex.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.InflaterInputStream;

/** Stream, file and digest helpers. Methods that read a stream close it. */
public class IOUtils {
  /** All bytes of the stream, or null when it is null or fails. */
  public static byte[] dataFromStream(InputStream in) {
    if (in == null) return null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // Stops at end of stream; the finally closes in whether the read succeeds or fails.
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      return out.toByteArray();
    } catch (IOException e) {
      LogUtils.w(e, "Failed to read stream");
      return null;
    } finally {
      close(in);
    }
  }

  public static String stringFromStream(InputStream in) {
    return LangUtils.utf8String(dataFromStream(in), null);
  }

  /** The text of data in the given encoding, or null when data is null or the encoding unknown. */
  public static String decodeData(byte[] data, String encoding) {
    if (data == null) return null;
    try {
      return new String(data, encoding);
    } catch (UnsupportedEncodingException e) {
      LogUtils.w(e, "Failed to decode data as %s", encoding);
      return null;
    }
  }

  /** Inflates a zlib stream; null when the data is not zlib. */
  public static byte[] decompressZlib(InputStream in) {
    // Data that is not zlib fails with an IOException, which dataFromStream turns into null;
    // closing the inflater also closes in.
    return dataFromStream(new InflaterInputStream(in));
  }

  public static void deleteFile(File file) {
    // A file that does not exist is not a failure; only a failed delete is logged.
    if (file != null && file.exists() && !file.delete()) LogUtils.w("Failed to delete %s", file);
  }

  /** Reads a record that util.dumps wrote under name; null when there is none or it is unreadable. */
  public static Object loadPotpStorage(String name) {
    byte[] data = util.read(name);
    if (data == null) return null;
    try {
      // Only a RuntimeException from loads is caught and turned into null.
      return util.loads(data);
    } catch (RuntimeException e) {
      LogUtils.w(e, "Failed to load record %s", name);
      return null;
    }
  }

  public static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
    OutputStream out = null;
    try {
      // An existing file is truncated and rewritten.
      out = new FileOutputStream(file);
      bitmap.compress(format, quality, out);
    } catch (IOException e) {
      LogUtils.w(e, "Failed to save bitmap to %s", file);
    } finally {
      close(out);
    }
  }

  /** Lower-case hex SHA-256 of the UTF-8 text. */
  public static String sha256(String text) {
    try {
      // The 32 digest bytes give 64 hex characters.
      return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e); // every Java platform has SHA-256
    }
  }

  public static boolean writeBytesToFile(File file, byte[] data) {
    OutputStream out = null;
    try {
      // An existing file is truncated and overwritten, not appended to.
      out = new FileOutputStream(file);
      out.write(data);
      return true;
    } catch (IOException e) {
      LogUtils.w(e, "Failed to write %s", file);
      return false;
    } finally {
      close(out);
    }
  }

  public static void close(Closeable c) {
    if (c != null) {
      try {
        // Close failures are swallowed, so a close in a finally never hides the result or an
        // earlier exception.
        c.close();
      } catch (IOException ignore) {
      }
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    // The & 0xf drops the sign extension of negative bytes: byte -1 gives "ff", and 0x0a keeps its
    // leading zero as "0a".
    for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    return sb.toString();
  }
}
