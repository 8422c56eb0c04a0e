/*
 * Named trust bands, each with a colour-coded label and the lowest score in that band. They are
 * listed from the lowest minimum score to the highest.
 */
package com.telnotia.trust;

public enum TrustLevel {
    UNTRUSTED("§4Untrusted", 0),
    SUSPICIOUS("§cSuspicious", 20),
    NEUTRAL("§eNeutral", 40),
    RELIABLE("§aReliable", 60),
    TRUSTED("§2Trusted", 80);

    private final String display;
    private final int minScore;

    TrustLevel(String display, int minScore) {
        this.display = display;
        this.minScore = minScore;
    }

    public String getDisplay() {
        return display;
    }

    public int getMinScore() {
        return minScore;
    }
}
