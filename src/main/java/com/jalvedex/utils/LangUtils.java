package com.jalvedex.utils;

import com.jalvedex.offer.core.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Small static helpers for values read from server messages, strings and bits. */
public class LangUtils {
  /** Shared by all threads, so format() is synchronized; dropped by clear(). */
  private static FormatterWrapper formatter;

  /** Answers value with the given bit set (on != 0) or cleared. */
  public static int bitSet(int value, int bit, int on) {
    // bit belongs in 0..31, because Java shifts an int by bit & 31 and so bit 32 acts as bit 0.
    // Example: bitSet(5, 1, 1) is 7 and bitSet(5, 0, 0) is 4.
    return on != 0 ? value | (1 << bit) : value & ~(1 << bit);
  }

  public static boolean bitTest(int value, int bit) {
    return (value & (1 << bit)) != 0;
  }

  /** Releases the shared formatter; the next format() makes a new one. */
  public static synchronized void clear() {
    formatter = null;
  }

  public static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  /** String.format with a reused buffer; a bad pattern gives the pattern back. */
  public static synchronized String format(String pattern, Object... args) {
    // Created lazily, and again after clear(). Both methods hold the class lock, so clear never
    // drops the formatter during a format.
    if (formatter == null) formatter = new FormatterWrapper();
    return formatter.format(pattern, args);
  }

  public static int intValue(Object value) {
    return intValue(value, 0);
  }

  /** Numbers are narrowed, strings parsed; null, other types and bad text give defaultValue. */
  public static int intValue(Object value, int defaultValue) {
    return DeviceInfo.toInt(value, defaultValue);
  }

  public static boolean isEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotEmpty(CharSequence s) {
    return !isEmpty(s);
  }

  /** Thread.sleep that returns early, without throwing, when interrupted. */
  public static void safeSleep(long millis) {
    // The interrupt is consumed: after an early return the thread no longer reads as interrupted.
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignore) {
    }
  }

  /** The element at index, or null when the list is null or too short. */
  public static Object sget(List list, int index) {
    // A negative index also gives null rather than an exception.
    return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
  }

  public static int sgetInt(List list, int index) {
    return sgetInt(list, index, 0);
  }

  public static int sgetInt(List list, int index, int defaultValue) {
    return intValue(sget(list, index), defaultValue);
  }

  /** null stays null, byte[] is read as UTF-8, anything else gives its toString(). */
  public static String stringValue(Object value) {
    return value == null ? null : utf8_decode(value);
  }

  /** The UTF-8 text of data, or defaultValue when data is null. */
  public static String utf8String(byte[] data, String defaultValue) {
    return data == null ? defaultValue : new String(data, StandardCharsets.UTF_8);
  }

  /** byte[] is read as UTF-8; a String or other value gives its text; null stays null. */
  public static String utf8_decode(Object value) {
    if (value instanceof byte[]) return utf8String((byte[]) value, null);
    return value == null ? null : value.toString();
  }

  /** The text as it travels in UTF-8: encoded and read back (unpaired surrogates become '?'). */
  public static String utf8_encode(String s) {
    return utf8_decode(util.utf8_encode(s));
  }
}
