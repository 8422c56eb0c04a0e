/*
 * Captures a point-in-time record of an online player's state and keeps every record in memory,
 * grouped by player UUID in creation order. createSnapshot reads the player first, then each
 * optional plugin service (IP tracker, storage, playtime, trust, logger), skipping any service
 * that is null. It then appends the result to that player's list. The read methods work off that
 * same map, so a snapshot is visible to them as soon as createSnapshot returns, and
 * deleteSnapshots drops a player's whole list at once.
 */
package com.telnotia.snapshot;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.Punishment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SnapshotSystem {

    private final TelnoTiaMgr plugin;
    /**
     * Lists only grow by appending, so the last element of each list is the newest snapshot;
     * nothing here trims them.
     */
    private final Map<UUID, List<PlayerSnapshot>> snapshots;

    public SnapshotSystem(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.snapshots = new ConcurrentHashMap<>();
    }

    public PlayerSnapshot createSnapshot(Player player) {
        PlayerSnapshot snapshot = new PlayerSnapshot();
        snapshot.setUuid(player.getUniqueId());
        snapshot.setName(player.getName());
        snapshot.setTimestamp(System.currentTimeMillis());

        if (plugin.getIPTracker() != null) {
            String ip = player.getAddress().getAddress().getHostAddress();
            snapshot.setCurrentIp(ip);
            // The history is copied into a new list, so the snapshot keeps the entries as they
            // stood at capture time.
            snapshot.setIpHistory(new ArrayList<>(plugin.getIPTracker().getPlayerData(player.getUniqueId()).getIpHistory()));
        }

        Location loc = player.getLocation();
        // Coordinates are cast to int, which truncates toward zero: an x of -3.7 is stored as -3,
        // not -4.
        snapshot.setLocation(loc.getWorld().getName() + " " + (int)loc.getX() + " " + (int)loc.getY() + " " + (int)loc.getZ());
        snapshot.setGameMode(player.getGameMode().name());
        snapshot.setHealth(player.getHealth());
        snapshot.setFoodLevel(player.getFoodLevel());
        snapshot.setLevel(player.getLevel());

        List<ItemStack> inventory = new ArrayList<>();
        inventory.addAll(Arrays.asList(player.getInventory().getStorageContents())); // the contents hold the armour too
        inventory.addAll(Arrays.asList(player.getInventory().getArmorContents()));
        snapshot.setInventory(inventory);

        if (plugin.getStorageProvider() != null) {
            List<Punishment> punishments = plugin.getStorageProvider().loadPlayerPunishments(player.getUniqueId());
            snapshot.setPunishmentHistory(punishments);
        }

        if (plugin.getPlaytimeTracker() != null) {
            snapshot.setPlaytime(plugin.getPlaytimeTracker().getTotalPlaytime(player.getUniqueId()));
        }

        if (plugin.getTrustSystem() != null) {
            snapshot.setTrustScore(plugin.getTrustSystem().getTrustScore(player.getUniqueId()));
        }

        snapshots.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(snapshot);

        if (plugin.getLoggerService() != null) {
            plugin.getLoggerService().logSecurity("SNAPSHOT_CREATED", "Snapshot created for " + player.getName());
        }

        return snapshot;
    }

    public List<PlayerSnapshot> getSnapshots(UUID uuid) {
        // Returns the stored list itself, not a copy; for an unknown UUID it returns an immutable
        // empty list, so adding to that result throws.
        return snapshots.getOrDefault(uuid, Collections.emptyList());
    }

    public PlayerSnapshot getLatestSnapshot(UUID uuid) {
        List<PlayerSnapshot> list = snapshots.get(uuid);
        return list != null && !list.isEmpty() ? list.get(list.size() - 1) : null;
    }

    public void deleteSnapshots(UUID uuid) {
        snapshots.remove(uuid);
    }

    public int getTotalSnapshots() {
        return snapshots.values().stream().mapToInt(List::size).sum();
    }
}
