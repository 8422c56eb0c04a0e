/*
 * Read-only view of the accounts that share one identifier, typed "IP" or "HARDWARE".
 */
package com.telnotia.cluster;

import java.util.Set;
import java.util.UUID;

public class AccountCluster {
    
    private final String identifier; // IP or Hardware ID
    private final String type; // "IP" or "HARDWARE"
    private final Set<UUID> accounts;
    
    public AccountCluster(String identifier, String type, Set<UUID> accounts) {
        this.identifier = identifier;
        this.type = type;
        // Keeps the set it is given, so a live ClusterDetector set seen through this view shows
        // later changes.
        this.accounts = accounts;
    }
    
    public String getIdentifier() { return identifier; }
    public String getType() { return type; }
    public Set<UUID> getAccounts() { return accounts; }
    public int getSize() { return accounts.size(); }
    
    public boolean isSuspicious() {
        // Fixed at 3, independent of the configured threshold that ClusterDetector uses.
        return accounts.size() >= 3; // 3+ accounts = suspicious
    }
}
