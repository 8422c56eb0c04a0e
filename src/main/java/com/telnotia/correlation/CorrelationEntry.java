/*
 * Holds one punishment together with a timestamp and a relevance score that a caller can adjust
 * later.
 */
package com.telnotia.correlation;

import com.telnotia.model.Punishment;

public class CorrelationEntry {
    private Punishment punishment;
    private long timestamp;
    private double relevanceScore;

    public CorrelationEntry(Punishment punishment, long timestamp) {
        this.punishment = punishment;
        this.timestamp = timestamp;
        // Every new entry starts at full relevance of 1.0 until a caller changes it through the
        // setter.
        this.relevanceScore = 1.0;
    }

    public Punishment getPunishment() {
        return punishment;
    }

    public void setPunishment(Punishment punishment) {
        this.punishment = punishment;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getRelevanceScore() {
        return relevanceScore;
    }

    public void setRelevanceScore(double relevanceScore) {
        this.relevanceScore = relevanceScore;
    }
}
