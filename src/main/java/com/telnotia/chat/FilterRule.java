/*
 * Immutable holder pairing a rule name, a compiled pattern, the action taken on a match and the
 * message shown to the player.
 */
package com.telnotia.chat;

import java.util.regex.Pattern;

public class FilterRule {
    
    private final String name;
    /**
     * ChatFilter compiles patterns from the config case-insensitively.
     */
    private final Pattern pattern;
    private final FilterAction action;
    private final String message;
    
    public FilterRule(String name, Pattern pattern, FilterAction action, String message) {
        this.name = name;
        this.pattern = pattern;
        this.action = action;
        this.message = message;
    }
    
    public String getName() { return name; }
    public Pattern getPattern() { return pattern; }
    public FilterAction getAction() { return action; }
    public String getMessage() { return message; }
}
