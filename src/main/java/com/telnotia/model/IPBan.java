/*
 * Holds one IP ban as read-only values set in the constructor. Permanence is a separate flag, not
 * derived from expiresAt, so callers read isPermanent instead of testing expiresAt. Nothing here
 * compares expiresAt with the clock.
 */
package com.telnotia.model;

public class IPBan {
    private String ip;
    private String reason;
    private String bannedBy;
    private long bannedAt;
    private long expiresAt;
    private boolean permanent;

    public IPBan(String ip, String reason, String bannedBy, long bannedAt, long expiresAt, boolean permanent) {
        this.ip = ip;
        this.reason = reason;
        this.bannedBy = bannedBy;
        this.bannedAt = bannedAt;
        this.expiresAt = expiresAt;
        this.permanent = permanent;
    }

    public String getIp() { return ip; }
    public String getReason() { return reason; }
    public String getBannedBy() { return bannedBy; }
    public long getBannedAt() { return bannedAt; }
    public long getExpiresAt() { return expiresAt; }
    public boolean isPermanent() { return permanent; }
}
