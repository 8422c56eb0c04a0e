// Stand-in (stubs/): the part of the Bukkit/Paper API that TelnoTiaMgr calls, with the real package and signatures.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
