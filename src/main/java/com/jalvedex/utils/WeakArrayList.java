package com.jalvedex.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A list that holds its elements weakly, so it keeps no activity or delegate alive. get() answers
 * null for an element that has been collected; add() drops such entries. Not synchronized.
 */
public class WeakArrayList<E> {
  private final ArrayList<WeakReference<E>> refs;

  public WeakArrayList() {
    refs = new ArrayList<WeakReference<E>>();
  }

  public WeakArrayList(int capacity) {
    refs = new ArrayList<WeakReference<E>>(capacity);
  }

  public boolean add(E e) {
    // Walks backwards so a removal does not shift entries not yet visited. Duplicates are not
    // checked, so an element can be added twice.
    for (int i = refs.size() - 1; i >= 0; i--) {
      if (refs.get(i).get() == null) refs.remove(i);
    }
    return refs.add(new WeakReference<E>(e));
  }

  public void addAll(WeakArrayList<? extends E> other) {
    for (int i = 0; i < other.size(); i++) {
      E e = other.get(i);
      if (e != null) add(e);
    }
  }

  public void clear() {
    refs.clear();
  }

  public boolean contains(Object o) {
    return indexOf(o) >= 0;
  }

  public E get(int index) {
    return refs.get(index).get();
  }

  public boolean remove(Object o) {
    int i = indexOf(o);
    if (i >= 0) refs.remove(i);
    return i >= 0;
  }

  /**
   * Counts collected entries too, until the next add prunes them.
   */
  public int size() {
    return refs.size();
  }

  /**
   * A null o matches the first collected entry, because a cleared reference reads as null;
   * remove(null) drops one such entry.
   */
  private int indexOf(Object o) {
    for (int i = 0; i < refs.size(); i++) {
      if (LangUtils.equal(o, refs.get(i).get())) return i;
    }
    return -1;
  }
}
