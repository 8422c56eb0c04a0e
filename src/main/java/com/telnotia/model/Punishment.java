/*
 * Represents one punishment of a target by an issuer, with an expiry time where any value of 0 or
 * below means permanent. Whether it still applies is worked out on each call: isActive combines
 * the stored active flag with isExpired, which compares expiresAt with the current clock. Removal
 * is tracked in the separate removed, removedBy and removedAt fields.
 */
package com.telnotia.model;

import java.util.UUID;

public class Punishment {
    private String id;
    private UUID targetUuid;
    private String targetName;
    private UUID issuerUuid;
    private String issuerName;
    private PunishmentType type;
    private String reason;
    private long issuedAt;
    private long expiresAt; // -1 = permanent
    private boolean active;
    private boolean removed;
    private String removedBy;
    private long removedAt;

    /**
     * Issues a punishment now, from a duration. It delegates with expiresAt -1, then adds duration
     * to issuedAt when duration is positive. So 3600000 issued at time T expires at T + 3600000,
     * and a duration of 0 or less stays permanent. The delegate takes type and reason before the
     * issuer.
     */
    public Punishment(String id, UUID targetUuid, String targetName, UUID issuerUuid, String issuerName,
                      PunishmentType type, String reason, long duration) {
        this(id, targetUuid, targetName, type, reason, issuerUuid, issuerName, System.currentTimeMillis(), -1);
        if (duration > 0) {
            this.expiresAt = issuedAt + duration;
        }
    }

    /**
     * Takes absolute issuedAt and expiresAt, and every punishment starts active.
     */
    public Punishment(String id, UUID targetUuid, String targetName, PunishmentType type, String reason,
                      UUID issuerUuid, String issuerName, long issuedAt, long expiresAt) {
        this.id = id;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.type = type;
        this.reason = reason;
        this.issuerUuid = issuerUuid;
        this.issuerName = issuerName;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.active = true;
    }

    public String getId() { return id; }
    public UUID getTargetUuid() { return targetUuid; }
    public String getTargetName() { return targetName; }
    public UUID getIssuerUuid() { return issuerUuid; }
    public String getIssuerName() { return issuerName; }
    public PunishmentType getType() { return type; }
    public String getReason() { return reason; }
    public long getIssuedAt() { return issuedAt; }
    public long getExpiresAt() { return expiresAt; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isRemoved() { return removed; }
    public void setRemoved(boolean removed) { this.removed = removed; }
    public String getRemovedBy() { return removedBy; }
    public void setRemovedBy(String removedBy) { this.removedBy = removedBy; }
    public long getRemovedAt() { return removedAt; }
    public void setRemovedAt(long removedAt) { this.removedAt = removedAt; }

    /**
     * Any expiresAt of 0 or below counts as permanent, not only -1.
     */
    public boolean isPermanent() {
        return expiresAt <= 0;
    }

    /**
     * Expires at the exact millisecond of expiresAt, since the test is >=; permanent punishments
     * never expire.
     */
    public boolean isExpired() {
        return !isPermanent() && System.currentTimeMillis() >= expiresAt;
    }

    /**
     * An expired temporary punishment reads inactive even while the active field is still true.
     */
    public boolean isActive() {
        return active && !isExpired();
    }

    public enum PunishmentType {
        BAN,
        TEMPBAN,
        MUTE,
        TEMPMUTE,
        WARN,
        KICK
    }
}
