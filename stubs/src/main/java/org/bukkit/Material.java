// Stand-in (stubs/): the part of the Bukkit/Paper API that TelnoTiaMgr calls, with the real package and signatures.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, OAK_LOG, SAND, GLASS, TNT, DIAMOND_BLOCK,
    DIAMOND, DIAMOND_SWORD, BREAD, TORCH,
    COMPASS, BOOK, CHEST, ICE, PAPER, ENDER_PEARL, REDSTONE;

    public static Material matchMaterial(String name) {
        String key = name.toUpperCase().replace("MINECRAFT:", "");
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
