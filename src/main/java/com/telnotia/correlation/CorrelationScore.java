/*
 * Sums score amounts and keeps each amount's reason text in the order added; getReasons returns
 * the live list.
 */
package com.telnotia.correlation;

import java.util.ArrayList;
import java.util.List;

public class CorrelationScore {
    private long score;
    private final List<String> reasons = new ArrayList<>();

    public void addScore(long amount, String reason) {
        score += amount;
        reasons.add(reason);
    }

    public long getScore() {
        return score;
    }

    public List<String> getReasons() {
        return reasons;
    }
}
