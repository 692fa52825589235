package com.jalvedex.chat;

import com.jalvedex.utils.AbstractDataStateProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of cards without repeats, watched through its data state. Sorted lists are
 * kept in order with {@link #insertSort}.
 */
public class CardList<T extends Card> extends AbstractDataStateProvider {
    /**
     * Guarded by the list's lock; subclasses that read it synchronize too, as the findBy methods
     * do.
     */
    protected final List<T> cards = new ArrayList<T>();

    /** A label for the list's header in the friends tab, or null for none. */
    public String getLabel() {
        return null;
    }

    /** Appends the card unless the list holds it already. */
    public synchronized boolean add(T card) {
        // Null is refused; repeats are found by equals.
        if (card == null || cards.contains(card)) {
            return false;
        }
        return cards.add(card);
    }

    /** Puts the card at its sorted place, after the cards that compare equal. */
    public synchronized void insertSort(T card) {
        int i = 0;
        // Linear scan that skips repeat checks, unlike add. Example: titles A, B, B, then
        // inserting B puts it at index 3.
        while (i < cards.size() && cards.get(i).compareTo(card) <= 0) {
            i++;
        }
        cards.add(i, card);
    }

    public synchronized void sort() {
        // Collections.sort is stable, so cards that compare equal keep their order.
        Collections.sort(cards);
    }

    public synchronized void clear() {
        cards.clear();
    }

    public synchronized boolean contains(Card card) {
        return cards.contains(card);
    }

    public synchronized T get(int index) {
        return cards.get(index);
    }

    public synchronized int indexOf(Card card) {
        return cards.indexOf(card);
    }

    public synchronized boolean remove(T card) {
        return cards.remove(card);
    }

    public synchronized T remove(int index) {
        return cards.remove(index);
    }

    public synchronized int size() {
        return cards.size();
    }

    /**
     * setState only sets the field; nothing is fired.
     */
    public synchronized void setCardStates(int state) {
        for (T card : cards) {
            card.setState(state);
        }
    }

    /** A copy, safe to walk while the list changes. */
    public synchronized List<T> toList() {
        return new ArrayList<T>(cards);
    }
}
