/*
 * Kinds of block change that a block log entry can record.
 */
package com.telnotia.coreprotect;

public enum BlockAction {
    PLACE,
    BREAK,
    INTERACT,
    EXPLODE,
    BURN,
    FADE,
    GROW,
    DECAY
}
