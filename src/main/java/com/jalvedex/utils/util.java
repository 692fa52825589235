/*
 * Keeps named byte records in the app's private file storage and converts values to and from a
 * tagged binary form. dumps walks a value recursively through dump, writing one tag byte per value
 * followed by its payload, with writeBytes adding a length prefix. loads reverses this through
 * load and readBytes, reading the same tags in the same order. read and write hold the bytes on
 * disk, getmd5 hashes them, and every file call goes through the application context.
 */
package com.jalvedex.utils;

import android.content.Context;

import com.jalvedex.Papaya;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Named records in the app's private storage, and the binary form (dumps/loads) in which the app
 * stores them and talks to its server.
 *
 * <p>Each value is a tag byte and its payload; lengths and counts are 4-byte big-endian ints.
 * A List comes back as a Vector and a Map as a HashMap.
 */
public class util {
  /**
   * Tag bytes for each value kind; dump and load must agree on them, so changing one breaks data
   * that was already stored.
   */
  private static final int T_NULL = 0;
  private static final int T_INT = 1;
  private static final int T_LONG = 2;
  private static final int T_STRING = 3;
  private static final int T_BYTES = 4;
  private static final int T_INTS = 5;
  private static final int T_LIST = 6;
  private static final int T_MAP = 7;
  private static final int T_BOOL = 8;

  private static Context context() {
    return Papaya.getApplicationContext();
  }

  public static void del(String name) {
    context().deleteFile(name);
  }

  public static boolean exist(String name) {
    return context().getFileStreamPath(name).exists();
  }

  /** The record's bytes, or null when there is none or it cannot be read. */
  public static byte[] read(String name) {
    // A missing record returns null before any stream is opened.
    if (!exist(name)) return null;
    try {
      return IOUtils.dataFromStream(context().openFileInput(name));
    } catch (IOException e) {
      LogUtils.w(e, "Failed to read record %s", name);
      return null;
    }
  }

  public static void write(String name, byte[] data) {
    OutputStream out = null;
    try {
      // MODE_PRIVATE replaces any earlier content under the same name. A failure is only logged,
      // so the caller cannot tell that the write did not happen.
      out = context().openFileOutput(name, Context.MODE_PRIVATE);
      out.write(data);
    } catch (IOException e) {
      LogUtils.e(e, "Failed to write record %s", name);
    } finally {
      // Runs whether or not the write succeeded.
      IOUtils.close(out);
    }
  }

  public static byte[] dumps(Object value) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      dump(new DataOutputStream(bytes), value);
    } catch (IOException e) {
      // The checked exception is wrapped because writing to an in-memory stream has no I/O to
      // fail.
      throw new IllegalStateException(e); // a byte array stream does not fail
    }
    return bytes.toByteArray();
  }

  /**
   * Writes the tag and then the payload, recursing into list elements and map entries. For
   * example, Integer 7 becomes 01 00 00 00 07, and "ab" becomes 03 00 00 00 02 61 62. Any other
   * class is rejected with IllegalArgumentException.
   */
  private static void dump(DataOutputStream out, Object v) throws IOException {
    if (v == null) {
      out.writeByte(T_NULL);
    } else if (v instanceof Integer) {
      out.writeByte(T_INT);
      out.writeInt((Integer) v);
    } else if (v instanceof Long) {
      out.writeByte(T_LONG);
      out.writeLong((Long) v);
    } else if (v instanceof String) {
      out.writeByte(T_STRING);
      // A string is stored as its UTF-8 bytes with a byte-count prefix, not a character count, so
      // a non-ASCII character adds several bytes.
      writeBytes(out, utf8_encode((String) v));
    } else if (v instanceof byte[]) {
      out.writeByte(T_BYTES);
      writeBytes(out, (byte[]) v);
    } else if (v instanceof int[]) {
      int[] a = (int[]) v;
      out.writeByte(T_INTS);
      out.writeInt(a.length);
      for (int i : a) out.writeInt(i);
    } else if (v instanceof List) {
      List<?> l = (List<?>) v;
      out.writeByte(T_LIST);
      out.writeInt(l.size());
      for (Object o : l) dump(out, o);
    } else if (v instanceof Map) {
      Map<?, ?> m = (Map<?, ?>) v;
      out.writeByte(T_MAP);
      out.writeInt(m.size());
      // Entries follow the map's own iteration order, so two equal maps can produce different
      // bytes.
      for (Map.Entry<?, ?> e : m.entrySet()) {
        dump(out, e.getKey());
        dump(out, e.getValue());
      }
    } else if (v instanceof Boolean) {
      out.writeByte(T_BOOL);
      out.writeBoolean((Boolean) v);
    } else {
      throw new IllegalArgumentException("cannot dump " + v.getClass().getName());
    }
  }

  /**
   * The 4-byte length comes first so readBytes knows how many bytes to take.
   */
  private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
    out.writeInt(b.length);
    out.write(b);
  }

  /** Reads back what dumps() wrote; throws IllegalArgumentException on malformed data. */
  public static Object loads(byte[] data) {
    try {
      // A truncated input ends in an EOFException, and an unknown tag ends in the IOException from
      // load; both are rethrown as IllegalArgumentException.
      return load(new DataInputStream(new ByteArrayInputStream(data)));
    } catch (IOException e) {
      throw new IllegalArgumentException("malformed data", e);
    }
  }

  private static Object load(DataInputStream in) throws IOException {
    // The tag must be read before the payload. Each case consumes exactly what the matching branch
    // of dump wrote, which keeps the stream aligned for the next value.
    int tag = in.readByte();
    switch (tag) {
      case T_NULL:
        return null;
      case T_INT:
        return in.readInt();
      case T_LONG:
        return in.readLong();
      case T_STRING:
        return utf8_decode(readBytes(in));
      case T_BYTES:
        return readBytes(in);
      case T_INTS: {
        int[] a = new int[in.readInt()];
        for (int i = 0; i < a.length; i++) a[i] = in.readInt();
        return a;
      }
      case T_LIST: {
        int n = in.readInt();
        // Lists come back as a Vector sized to the stored count, whatever List class was dumped.
        Vector<Object> v = new Vector<Object>(n);
        for (int i = 0; i < n; i++) v.add(load(in));
        return v;
      }
      case T_MAP: {
        int n = in.readInt();
        // The capacity is twice the count so that n entries fit without rehashing at the default
        // load factor.
        HashMap<Object, Object> m = new HashMap<Object, Object>(n * 2);
        // Java evaluates arguments left to right, so the key is read before the value, matching
        // dump. If a key repeats, the later value wins.
        for (int i = 0; i < n; i++) m.put(load(in), load(in));
        return m;
      }
      case T_BOOL:
        return in.readBoolean();
      default:
        throw new IOException("unknown tag " + tag);
    }
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    byte[] b = new byte[in.readInt()];
    // readFully fails with EOFException if fewer bytes remain than the length prefix claims.
    in.readFully(b);
    return b;
  }

  /** Lower-case hex MD5 of data. */
  public static String getmd5(byte[] data) {
    try {
      return IOUtils.hex(MessageDigest.getInstance("MD5").digest(data));
    } catch (Exception e) {
      throw new IllegalStateException(e); // every Java platform has MD5
    }
  }

  public static String utf8_decode(Object value) {
    return LangUtils.utf8_decode(value);
  }

  public static byte[] utf8_encode(String s) {
    // Null passes through as null. dump never calls this with null because null values take the
    // T_NULL branch.
    return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
  }
}
