// Stand-in (stubs/): a player of the stand-in host; known players stay remembered (offline) after they leave.
package standin;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Keeps one player's state in memory, and sends messages and inventory windows to the server
 * output instead of to a game client.
 */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInInventory inventory = new StandInInventory();
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile boolean online;
    private volatile boolean op;
    private long firstPlayed;
    private InetSocketAddress address;
    private String brand;
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    void connect(InetSocketAddress address, String brand, Location spawn) {
        this.address = address;
        this.brand = brand;
        hidden.clear(); // as on a real server, each login starts seeing everyone
        if (firstPlayed == 0) {
            firstPlayed = System.currentTimeMillis();
        }
        if (location == null) {
            location = spawn;
        }
        online = true;
    }

    void disconnect() { online = false; }

    void remember(long firstPlayed, boolean op) {
        this.firstPlayed = firstPlayed;
        this.op = op;
    }

    void setOp(boolean op) { this.op = op; }

    void grant(String node) { granted.add(node); }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean hasPlayedBefore() { return firstPlayed > 0; }

    @Override
    public long getFirstPlayed() { return firstPlayed; }

    @Override
    public void sendMessage(String message) { server.out("[" + name + "] " + message); }

    @Override
    public boolean hasPermission(String node) { return granted.contains(node) || server.permissionDefault(node, op); }

    @Override
    public boolean isOp() { return op; }

    @Override
    public InetSocketAddress getAddress() { return online ? address : null; }

    @Override
    public void kickPlayer(String message) { server.kick(this, message); }

    @Override
    public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) { hidden.add(player.getUniqueId()); }

    @Override
    public void showPlayer(Plugin plugin, Player player) { hidden.remove(player.getUniqueId()); }

    @Override
    public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }

    /**
     * This is fixed at 20 in this stub, where Bukkit gives the player's actual hunger.
     */
    @Override
    public int getFoodLevel() { return 20; }

    /**
     * This is always 0 here, not the player's experience level as in Bukkit.
     */
    @Override
    public int getLevel() { return 0; }

    @Override
    public String getClientBrandName() { return brand; }

    /**
     * This is always full health in this stub, not the player's current health as in Bukkit.
     */
    @Override
    public double getHealth() { return 20.0; }

    @Override
    public StandInInventory getInventory() { return inventory; }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    @Override
    public void openInventory(Inventory inv) {
        InventoryOpenEvent event = new InventoryOpenEvent(this, inv);
        server.callEvent(event);
        if (!event.isCancelled()) {
            StringBuilder items = new StringBuilder();
            ItemStack[] contents = inv.getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] != null) {
                    items.append(items.length() == 0 ? "" : ", ").append(slot).append(": ").append(contents[slot]);
                }
            }
            sendMessage("(inventory window) [" + items + "]");
        }
    }

    @Override
    public Location getLocation() { return location == null ? null : location.clone(); }

    @Override
    public boolean teleport(Location target) {
        this.location = target.clone();
        return true;
    }

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }
}
