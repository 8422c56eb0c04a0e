// Stand-in (stubs/): the part of the Bukkit/Paper API that TelnoTiaMgr calls, with the real package and signatures.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    long getFirstPlayed();
}
