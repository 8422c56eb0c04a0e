/*
 * Five risk grades from NONE to CRITICAL, each with a display label that begins with a Minecraft
 * color code.
 */
package com.telnotia.risk;

public enum RiskLevel {
    NONE("§aNone"),
    LOW("§eLow"),
    MEDIUM("§6Medium"),
    HIGH("§cHigh"),
    CRITICAL("§4Critical");

    private final String display;

    RiskLevel(String display) {
        this.display = display;
    }

    public String getDisplay() {
        return display;
    }
}
