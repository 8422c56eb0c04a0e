package com.telnotia.chat;

/**
 * Picked per rule from config by name, case-insensitive.
 */
public enum FilterAction {
    BLOCK,      // Block message entirely
    WARN,       // Warn player but send message
    REPLACE,    // Replace offending parts with ***
    LOG,        // Log but don't block
    MUTE        // Temporarily mute player
}
