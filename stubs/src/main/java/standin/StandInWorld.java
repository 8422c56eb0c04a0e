// Stand-in (stubs/): a world of blocks, all air until something is placed.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Creates one block per coordinate on first request and reuses it after that.
 */
public class StandInWorld implements World {
    private final String name;
    private final Map<String, StandInBlock> blocks = new ConcurrentHashMap<>();

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new StandInBlock(this, x, y, z));
    }
}
