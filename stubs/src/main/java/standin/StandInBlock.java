// Stand-in (stubs/): one block of a stand-in world, with its material as its whole block data.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;
    private volatile Material type = Material.AIR;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Block data as "minecraft:&lt;material&gt;". */
    record Data(Material material) implements BlockData {
        @Override
        public Material getMaterial() { return material; }

        /**
         * Only the material is kept, so the string never has a [state] part, unlike real block
         * data, which lists properties such as facing.
         */
        @Override
        public String getAsString() { return "minecraft:" + material.name().toLowerCase(); }
    }

    @Override
    public Material getType() { return type; }

    @Override
    public void setType(Material type) { this.type = type; }

    @Override
    public BlockData getBlockData() { return new Data(type); }

    @Override
    public void setBlockData(BlockData data) { this.type = data.getMaterial(); }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

}
