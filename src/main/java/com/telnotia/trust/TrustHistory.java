/*
 * Keeps a time-stamped log of one player's trust changes, oldest first and newest last, holding at
 * most the latest hundred entries. Callers always receive copies of the list.
 */
package com.telnotia.trust;

import java.util.ArrayList;
import java.util.List;

public class TrustHistory {
    private final List<TrustEntry> entries;

    public TrustHistory() {
        this.entries = new ArrayList<>();
    }

    public void addEntry(int change, String reason) {
        entries.add(new TrustEntry(System.currentTimeMillis(), change, reason));
        // Once the list is over 100, index 0 is removed after each add, so the hundred newest
        // entries are kept.
        if (entries.size() > 100) {
            entries.remove(0);
        }
    }

    public List<TrustEntry> getEntries() {
        return new ArrayList<>(entries);
    }

    public List<TrustEntry> getRecentEntries(int count) {
        int size = entries.size();
        // Start is clamped at zero, so asking for more entries than exist returns them all. With
        // five entries, a count of 3 returns the last three, and a count of 8 returns all five.
        int start = Math.max(0, size - count);
        return new ArrayList<>(entries.subList(start, size));
    }

    /**
     * A single unchanging record of one adjustment: its time in epoch milliseconds, the signed
     * amount and the reason.
     */
    public static class TrustEntry {
        private final long timestamp;
        private final int change;
        private final String reason;

        public TrustEntry(long timestamp, int change, String reason) {
            this.timestamp = timestamp;
            this.change = change;
            this.reason = reason;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getChange() {
            return change;
        }

        public String getReason() {
            return reason;
        }
    }
}
