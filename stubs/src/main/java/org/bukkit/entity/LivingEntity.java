// Stand-in (stubs/): the part of the Bukkit/Paper API that TelnoTiaMgr calls, with the real package and signatures.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    double getHealth();
}
