/*
 * Immutable answer to a VPN, proxy and Tor lookup; isSuspicious is true when any of the three
 * flags is set.
 */
package com.telnotia.vpn;

public class VPNCheckResult {
    private final boolean vpn;
    private final boolean proxy;
    private final boolean tor;

    public VPNCheckResult(boolean vpn, boolean proxy, boolean tor) {
        this.vpn = vpn;
        this.proxy = proxy;
        this.tor = tor;
    }

    public boolean isVPN() { return vpn; }
    public boolean isProxy() { return proxy; }
    public boolean isTor() { return tor; }

    public boolean isSuspicious() {
        return vpn || proxy || tor;
    }
}
