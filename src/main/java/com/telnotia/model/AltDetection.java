/*
 * Holds one record of two player UUIDs linked by a shared IP, with a confidence score, a detection
 * timestamp and an optional reason. The full constructor writes each UUID and the timestamp into
 * two fields at once: player1 and playerUuid, player2 and altUuid, detectionTime and detectedAt.
 * Both getters of a pair agree until one of the pair's setters is called, because each setter
 * updates only its own field.
 */
package com.telnotia.model;

import java.util.UUID;

public class AltDetection {
    private UUID player1;
    private UUID player2;
    private UUID  playerUuid;
    private UUID altUuid;
    private String sharedIP;
    private double confidence;
    private long detectionTime;
    private long detectedAt;
    /**
     * Neither constructor sets this, so it stays null until setReason is called.
     */
    private String reason;

    public AltDetection(UUID playerUuid, UUID altUuid, String sharedIP, long detectedAt, double confidence) {
        this.player1 = playerUuid;
        this.player2 = altUuid;
        this.playerUuid = playerUuid;
        this.altUuid = altUuid;
        this.sharedIP = sharedIP;
        this.confidence = confidence;
        this.detectionTime = detectedAt;
        this.detectedAt = detectedAt;
    }

    /**
     * Uses System.currentTimeMillis() at construction, so both time fields hold the creation
     * moment in epoch milliseconds.
     */
    public AltDetection(UUID player1, UUID player2, String sharedIP, double confidence) {
        this(player1, player2, sharedIP, System.currentTimeMillis(), confidence);
    }

    public UUID getPlayer1() { return player1; }
    public void setPlayer1(UUID player1) { this.player1 = player1; }
    public UUID getPlayer2() { return player2; }
    public void setPlayer2(UUID player2) { this.player2 = player2; }
    public UUID getPlayerUuid() { return playerUuid; }
    public void setPlayerUuid(UUID playerUuid) { this.playerUuid = playerUuid; }
    public UUID getAltUuid() { return altUuid; }
    public void setAltUuid(UUID altUuid) { this.altUuid = altUuid; }
    public String getSharedIP() { return sharedIP; }
    public void setSharedIP(String sharedIP) { this.sharedIP = sharedIP; }
    public double getConfidence() { return confidence; }
    public void setConfidence(double confidence) { this.confidence = confidence; }
    public long getDetectionTime() { return detectionTime; }
    public void setDetectionTime(long detectionTime) { this.detectionTime = detectionTime; }
    public long getDetectedAt() { return detectedAt; }
    public void setDetectedAt(long detectedAt) { this.detectedAt = detectedAt; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
}
