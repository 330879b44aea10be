package com.hihonor.hwddmp.connection.util;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A send queue that gives each sender (a key, such as the calling process) an equal chance:
 * senders take turns, and a sender may take up to its item's weight in a row before the next one
 * gets a turn. Items of one sender stay in order. getItem blocks until an item is there.
 */
public class EqualChanceQueue {
    private final Map<Integer, ArrayDeque<Entry>> queues = new LinkedHashMap<>();

    private Integer currentKey;

    private int credit;

    private static final class Entry {
        final int priority;

        final SendItem item;

        Entry(int priority, SendItem item) {
            this.priority = priority;
            this.item = item;
        }
    }

    public synchronized void putItem(int key, int priority, SendItem item) {
        ArrayDeque<Entry> queue = queues.get(key);
        if (queue == null) {
            queue = new ArrayDeque<>();
            queues.put(key, queue);
        }
        queue.addLast(new Entry(Math.max(priority, 1), item));
        notifyAll();
    }

    /**
     * @return the next item, or null if the waiting thread was interrupted
     */
    public synchronized SendItem getItem() {
        try {
            while (queues.isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        if (currentKey == null || credit <= 0 || !queues.containsKey(currentKey)) {
            currentKey = nextKey();
            credit = queues.get(currentKey).peekFirst().priority;
        }
        ArrayDeque<Entry> queue = queues.get(currentKey);
        Entry entry = queue.pollFirst();
        credit--;
        if (queue.isEmpty()) {
            queues.remove(currentKey);
            credit = 0;
        }
        return entry.item;
    }

    private Integer nextKey() {
        Iterator<Integer> keys = queues.keySet().iterator();
        Integer first = keys.next();
        if (currentKey == null) {
            return first;
        }
        // The sender after the current one in arrival order, or the first again.
        boolean isAfterCurrent = false;
        for (Integer key : queues.keySet()) {
            if (isAfterCurrent) {
                return key;
            }
            if (key.equals(currentKey)) {
                isAfterCurrent = true;
            }
        }
        return first;
    }
}
