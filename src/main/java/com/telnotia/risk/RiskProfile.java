/*
 * Holds one UUID's risk score, free-text flags and risk level, starting at 0, no flags and NONE.
 */
package com.telnotia.risk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RiskProfile {
    private final UUID uuid;
    private int riskScore;
    private List<String> flags;
    private RiskLevel riskLevel;

    public RiskProfile(UUID uuid) {
        this.uuid = uuid;
        this.flags = new ArrayList<>();
        this.riskLevel = RiskLevel.NONE;
    }

    public UUID getUuid() { return uuid; }
    public int getRiskScore() { return riskScore; }
    public void setRiskScore(int riskScore) { this.riskScore = riskScore; }
    public List<String> getFlags() { return flags; }
    /**
     * Replaces the list object, so later addFlag calls append to the list passed in.
     */
    public void setFlags(List<String> flags) { this.flags = flags; }
    public RiskLevel getRiskLevel() { return riskLevel; }
    public void setRiskLevel(RiskLevel riskLevel) { this.riskLevel = riskLevel; }

    public void addFlag(String flag) {
        flags.add(flag);
    }

    /**
     * Adds with no bound and leaves riskLevel unchanged; the level only changes through
     * setRiskLevel.
     */
    public void addRiskScore(int amount) {
        riskScore += amount;
    }
}
