/*
 * Robolectric tests of util's dumps/loads encoding and of its named records. The first test
 * round-trips one message holding each value kind the app stores and sends, including negatives,
 * an empty string, nulls, Long.MAX_VALUE and non-ASCII text, and checks the types that come back.
 * The second writes, reads, overwrites and deletes one record. It shows IOUtils.loadPotpStorage
 * answering null both for a missing record and for bytes that do not load.
 */
package com.jalvedex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/** Stored records and the dumps/loads form. */
@RunWith(RobolectricTestRunner.class)
public class StoredRecordsTest {
  @Test
  public void dumpsLoadsRoundTripsWhatTheAppStoresAndSends() {
    TreeMap<Integer, Object> ui = new TreeMap<Integer, Object>();
    ui.put(1, "Zoë 日本");
    ui.put(100, 1002);
    List<Object> inner = new ArrayList<Object>(Arrays.asList(7, null, Long.MAX_VALUE, ui));
    // Eight elements: two ints, an empty string, byte and int arrays, a nested list, a boolean and
    // null.
    Vector<Object> msg = new Vector<Object>(Arrays.asList(2, -5, "", new byte[] {0, -1, 127},
        new int[] {3, -4}, inner, true, null));

    Vector<?> back = (Vector<?>) util.loads(util.dumps(msg));
    assertEquals(8, back.size());
    assertEquals(Arrays.asList(2, -5, ""), back.subList(0, 3));
    assertArrayEquals(new byte[] {0, -1, 127}, (byte[]) back.get(3));
    assertArrayEquals(new int[] {3, -4}, (int[]) back.get(4));
    Vector<?> in = (Vector<?>) back.get(5); // a List comes back as a Vector
    assertEquals(Arrays.asList(7, null, Long.MAX_VALUE), in.subList(0, 3));
    HashMap<?, ?> m = (HashMap<?, ?>) in.get(3); // a Map comes back as a HashMap
    assertEquals(ui, new TreeMap<Object, Object>(m));
    assertEquals(Arrays.asList(true, null), back.subList(6, 8));
    // A bare Integer round-trips too, not only a Vector.
    assertEquals(1002, util.loads(util.dumps(1002)));

    try {
      // Cutting the dump to 10 bytes must throw IllegalArgumentException rather than return a
      // partial value.
      util.loads(Arrays.copyOf(util.dumps(msg), 10));
      fail("truncated data must not load");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void recordsAreWrittenReadAndDeleted() {
    assertFalse(util.exist("papayafact"));
    assertNull(util.read("papayafact"));
    assertNull(IOUtils.loadPotpStorage("papayafact"));

    util.write("papayafact", util.dumps(new Vector<Object>(Arrays.asList("Bananas are berries"))));
    assertTrue(util.exist("papayafact"));
    assertEquals(Arrays.asList("Bananas are berries"), IOUtils.loadPotpStorage("papayafact"));

    util.write("papayafact", new byte[] {42}); // overwritten with bytes that are no record
    assertArrayEquals(new byte[] {42}, util.read("papayafact"));
    // Bytes that do not decode make loadPotpStorage answer null, the same as a missing record.
    assertNull(IOUtils.loadPotpStorage("papayafact"));

    util.del("papayafact");
    assertFalse(util.exist("papayafact"));
  }
}
