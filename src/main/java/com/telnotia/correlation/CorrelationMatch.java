/*
 * Read-only pairing of the analysed player with one correlated account and the score that linked
 * them; InfractionsCorrelator creates one for each account at or above its threshold.
 */
package com.telnotia.correlation;

import java.util.UUID;

public class CorrelationMatch {
    private final UUID player;
    private final UUID otherPlayer;
    private final CorrelationScore score;

    public CorrelationMatch(UUID player, UUID otherPlayer, CorrelationScore score) {
        this.player = player;
        this.otherPlayer = otherPlayer;
        this.score = score;
    }

    public UUID getPlayer() {
        return player;
    }

    public UUID getOtherPlayer() {
        return otherPlayer;
    }

    public CorrelationScore getScore() {
        return score;
    }
}
