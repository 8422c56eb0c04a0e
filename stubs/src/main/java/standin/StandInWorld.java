// Stand-in (stubs/): a world of blocks, all air until something is placed.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class StandInWorld implements World {
    private final String name;
    private final StandInServer server;
    private final Map<String, StandInBlock> blocks = new ConcurrentHashMap<>();

    StandInWorld(String name, StandInServer server) {
        this.name = name;
        this.server = server;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new StandInBlock(this, x, y, z));
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
    }
}
