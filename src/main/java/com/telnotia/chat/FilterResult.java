/*
 * Result of one ChatFilter check: whether the message is dropped, the text to send (null when
 * blocked), and the rule that matched, if any.
 */
package com.telnotia.chat;

public class FilterResult {
    
    private final boolean blocked;
    private final String filteredMessage;
    private final FilterRule triggeredRule;
    
    public FilterResult(boolean blocked, String filteredMessage, FilterRule triggeredRule) {
        this.blocked = blocked;
        this.filteredMessage = filteredMessage;
        this.triggeredRule = triggeredRule;
    }
    
    public boolean isBlocked() {
        return blocked;
    }
    
    public String getFilteredMessage() {
        return filteredMessage;
    }
    
    public FilterRule getTriggeredRule() {
        return triggeredRule;
    }
    
    /**
     * True for any match, even when the text is unchanged, as with WARN or LOG.
     */
    public boolean wasFiltered() {
        return triggeredRule != null;
    }
}
