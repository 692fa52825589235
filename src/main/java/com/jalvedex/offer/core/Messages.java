/*
 * A static key-to-text table filled from a UTF-8 key=value resource per locale; getString returns
 * a marked key instead of null when a key is missing.
 */
package com.jalvedex.offer.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class Messages {
  public static String language = "en";
  private static final HashMap messages = new HashMap();

  private Messages() {
  }

  public static String getString(String key) {
    try {
      String msg = (String)messages.get(key);
      if (msg == null) {
        Log2.log("Failed to find message for key: %s", key);
        // A missing key shows as !!key!!, so gaps are visible on screen instead of throwing.
        return "!!" + key + "!!";
      }
      return msg;
    } catch (Exception e) {
    }
    return "!" + key + "!";
  }

  public static void loadMessages(String locale) {
    // Clearing first and setting language before opening the stream mean a failed load leaves an
    // empty table with the new language still recorded.
    messages.clear();

    BufferedReader in = null;
    try {
      language = locale;
      in = new BufferedReader(new InputStreamReader(Messages.class.getResourceAsStream("/assets/messages_offer." + locale), "UTF-8"));
      String line;
      int posEq;
      while ((line = in.readLine()) != null) {
        // Splits at the first '=', so values may contain '='; lines without one are skipped, and a
        // repeated key keeps its last value.
        if ((posEq = line.indexOf('=')) >= 0)
          messages.put(line.substring(0, posEq), line.substring(posEq + 1));
      }
    } catch (Exception e) {
      Log2.log("Failed to load messages: %s", e);
    } finally {
      IoUtils.closeQuietly(in);
    }
  }
}
