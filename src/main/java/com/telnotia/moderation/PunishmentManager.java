/*
 * Keeps bans and mutes in memory, keyed by target UUID, so isBanned and isMuted need no storage
 * call. Each issue method builds a Punishment with a random UUID id, hands the save to the async
 * helper, lowers the target's trust and notifies the player. Bans and mutes also go into the
 * in-memory maps, and unban and unmute mark the stored records removed. Expiry is enforced lazily:
 * the check methods drop expired entries and persist them as inactive. A per-player history cache
 * is dropped after every storage write, so the next history lookup reloads.
 */
package com.telnotia.moderation;

import com.telnotia.TelnoTiaMgr;
import com.telnotia.model.Punishment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PunishmentManager {
    private final TelnoTiaMgr plugin;

    /**
     * Each value list is a CopyOnWriteArrayList, so removeIf in the check methods and appends from
     * the issue methods can run on different threads without ConcurrentModificationException.
     */
    private final Map<UUID, List<Punishment>> activeBans;
    private final Map<UUID, List<Punishment>> activeMutes;

    /**
     * Holds history lists sorted newest first. Entries leave only through clearCache after a
     * write.
     */
    private final Map<UUID, List<Punishment>> punishmentCache;

    public PunishmentManager(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.activeBans = new ConcurrentHashMap<>();
        this.activeMutes = new ConcurrentHashMap<>();
        this.punishmentCache = new ConcurrentHashMap<>();
        loadActivePunishments();
    }

    /**
     * Only BAN/TEMPBAN and MUTE/TEMPMUTE records go into the maps, and other types are skipped.
     * Records already past expiry are switched off in storage instead of being loaded.
     */
    private void loadActivePunishments() {
        plugin.getAsyncUtil().runAsync(() -> {
            List<Punishment> active = plugin.getStorageProvider().loadActivePunishments();

            for (Punishment punishment : active) {
                if (punishment.isExpired()) {
                    punishment.setActive(false);
                    plugin.getStorageProvider().updatePunishment(punishment);
                } else {
                    if (punishment.getType() == Punishment.PunishmentType.BAN ||
                            punishment.getType() == Punishment.PunishmentType.TEMPBAN) {
                        activeBans.computeIfAbsent(punishment.getTargetUuid(), k -> new CopyOnWriteArrayList<>()).add(punishment);
                    } else if (punishment.getType() == Punishment.PunishmentType.MUTE ||
                            punishment.getType() == Punishment.PunishmentType.TEMPMUTE) {
                        activeMutes.computeIfAbsent(punishment.getTargetUuid(), k -> new CopyOnWriteArrayList<>()).add(punishment);
                    }
                }
            }
        });
    }

    public void ban(UUID targetUuid, String targetName, UUID issuerUuid, String issuerName,
                    String reason, long duration) {
        String id = UUID.randomUUID().toString();
        // Any duration of zero or below produces a permanent BAN. This includes the -1 that
        // parseDuration returns for permanent or unparseable input.
        Punishment.PunishmentType type = duration > 0 ?
                Punishment.PunishmentType.TEMPBAN : Punishment.PunishmentType.BAN;

        Punishment punishment = new Punishment(id, targetUuid, targetName, issuerUuid,
                issuerName, type, reason, duration);

        // The cache is cleared after the save, not before. Any history loaded while the save was
        // pending is therefore discarded once the new record is stored.
        plugin.getAsyncUtil().runAsync(() -> {
            plugin.getStorageProvider().savePunishment(punishment);
            clearCache(targetUuid);
        });
        lowerTrust(targetUuid, punishment.getType());

        // The ban enters the map in the calling thread, so isBanned reports it even if the async
        // save has not finished.
        activeBans.computeIfAbsent(targetUuid, k -> new CopyOnWriteArrayList<>()).add(punishment);

        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            String kickMessage = formatBanMessage(punishment, issuerName);
            // kickPlayer is scheduled through runSync because Bukkit player actions belong on the
            // server thread. The message is built first, so its remaining time reflects the moment
            // of the ban.
            plugin.getAsyncUtil().runSync(() -> {
                target.kickPlayer(kickMessage);
            });
        }

        // The webhook is optional; without it the ban still takes effect.
        if (plugin.getWebhookClient() != null) {
            plugin.getWebhookClient().sendBanNotification(targetName, issuerName, reason, formatDuration(duration));
        }
    }

    public void unban(UUID targetUuid, String targetName, String remover) {
        // Removing the whole list lifts every stacked ban at once. Each record is then stamped
        // with the remover and time and persisted separately.
        List<Punishment> bans = activeBans.remove(targetUuid);

        if (bans != null) {
            for (Punishment ban : bans) {
                ban.setActive(false);
                ban.setRemoved(true);
                ban.setRemovedBy(remover);
                ban.setRemovedAt(System.currentTimeMillis());

                plugin.getAsyncUtil().runAsync(() -> {
                    plugin.getStorageProvider().updatePunishment(ban);
                    clearCache(targetUuid);
                });
            }
        }

        // The notification is sent even when the player had no active ban.
        if (plugin.getWebhookClient() != null) {
            plugin.getWebhookClient().sendUnbanNotification(targetName, remover);
        }
    }

    public void mute(UUID targetUuid, String targetName, UUID issuerUuid, String issuerName,
                     String reason, long duration) {
        String id = UUID.randomUUID().toString();
        Punishment.PunishmentType type = duration > 0 ?
                Punishment.PunishmentType.TEMPMUTE : Punishment.PunishmentType.MUTE;

        Punishment punishment = new Punishment(id, targetUuid, targetName, issuerUuid,
                issuerName, type, reason, duration);

        plugin.getAsyncUtil().runAsync(() -> {
            plugin.getStorageProvider().savePunishment(punishment);
            clearCache(targetUuid);
        });
        lowerTrust(targetUuid, punishment.getType());

        activeMutes.computeIfAbsent(targetUuid, k -> new CopyOnWriteArrayList<>()).add(punishment);

        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            target.sendMessage("§cYou have been muted.");
            target.sendMessage("§7Reason: §f" + reason);
            if (duration > 0) {
                target.sendMessage("§7Duration: §f" + formatDuration(duration));
            } else {
                target.sendMessage("§7Duration: §fPermanent");
            }
            target.sendMessage("§7Muted by: §f" + issuerName);
        }
    }

    public void unmute(UUID targetUuid, String remover) {
        // As with unban, all stacked mutes are lifted and each is persisted as removed.
        List<Punishment> mutes = activeMutes.remove(targetUuid);

        if (mutes != null) {
            for (Punishment mute : mutes) {
                mute.setActive(false);
                mute.setRemoved(true);
                mute.setRemovedBy(remover);
                mute.setRemovedAt(System.currentTimeMillis());

                plugin.getAsyncUtil().runAsync(() -> {
                    plugin.getStorageProvider().updatePunishment(mute);
                    clearCache(targetUuid);
                });
            }
        }

        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            target.sendMessage("§aYou have been unmuted by " + remover);
        }
    }

    public void warn(UUID targetUuid, String targetName, UUID issuerUuid, String issuerName,
                     String reason) {
        String id = UUID.randomUUID().toString();

        Punishment punishment = new Punishment(id, targetUuid, targetName, issuerUuid,
                issuerName, Punishment.PunishmentType.WARN, reason, 0);
        // Warnings count toward history and trust only and never enter the active maps.
        punishment.setActive(false);

        plugin.getAsyncUtil().runAsync(() -> {
            plugin.getStorageProvider().savePunishment(punishment);
            clearCache(targetUuid);
        });
        lowerTrust(targetUuid, punishment.getType());

        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            target.sendMessage("§c§lWARNING");
            target.sendMessage("§7You have been warned by §f" + issuerName);
            target.sendMessage("§7Reason: §f" + reason);
        }
    }

    public void kick(UUID targetUuid, String targetName, UUID issuerUuid, String issuerName,
                     String reason) {
        String id = UUID.randomUUID().toString();

        Punishment punishment = new Punishment(id, targetUuid, targetName, issuerUuid,
                issuerName, Punishment.PunishmentType.KICK, reason, 0);
        // Kicks, like warnings, are recorded inactive and never enter the active maps.
        punishment.setActive(false);

        plugin.getAsyncUtil().runAsync(() -> {
            plugin.getStorageProvider().savePunishment(punishment);
            clearCache(targetUuid);
        });
        lowerTrust(targetUuid, punishment.getType());

        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            String kickMessage = "§cYou have been kicked.\n§7Reason: §f" + reason +
                    "\n§7Kicked by: §f" + issuerName;
            plugin.getAsyncUtil().runSync(() -> {
                target.kickPlayer(kickMessage);
            });
        }
    }

    public boolean isBanned(UUID uuid) {
        List<Punishment> bans = activeBans.get(uuid);
        if (bans == null || bans.isEmpty()) {
            return false;
        }

        // Expired entries are pruned here, each switched to inactive and written back
        // asynchronously. A TEMPBAN therefore stops counting the first time it is checked after
        // expiry.
        bans.removeIf(ban -> {
            if (ban.isExpired()) {
                ban.setActive(false);
                plugin.getAsyncUtil().runAsync(() -> {
                    plugin.getStorageProvider().updatePunishment(ban);
                });
                return true;
            }
            return false;
        });

        // When every ban has expired the key is dropped, so later checks return false at the null
        // test.
        if (bans.isEmpty()) {
            activeBans.remove(uuid);
            return false;
        }

        return true;
    }

    /**
     * Mirrors isBanned: expired mutes are pruned and persisted as inactive, and an emptied list
     * removes the player's key.
     */
    public boolean isMuted(UUID uuid) {
        List<Punishment> mutes = activeMutes.get(uuid);
        if (mutes == null || mutes.isEmpty()) {
            return false;
        }

        mutes.removeIf(mute -> {
            if (mute.isExpired()) {
                mute.setActive(false);
                plugin.getAsyncUtil().runAsync(() -> {
                    plugin.getStorageProvider().updatePunishment(mute);
                });
                return true;
            }
            return false;
        });

        if (mutes.isEmpty()) {
            activeMutes.remove(uuid);
            return false;
        }

        return true;
    }

    /**
     * Returns the earliest-added ban in the list. Unlike isBanned it does not prune, so it can
     * return an expired entry if isBanned has not run since the expiry.
     */
    public Punishment getActiveBan(UUID uuid) {
        List<Punishment> bans = activeBans.get(uuid);
        if (bans != null && !bans.isEmpty()) {
            return bans.get(0);
        }
        return null;
    }

    public Punishment getActiveMute(UUID uuid) {
        List<Punishment> mutes = activeMutes.get(uuid);
        if (mutes != null && !mutes.isEmpty()) {
            return mutes.get(0);
        }
        return null;
    }

    /**
     * On a miss, the storage result is sorted newest first by issuedAt and cached as is. Both
     * paths return a fresh ArrayList, so callers cannot alter the cached list.
     */
    public List<Punishment> getPunishmentHistory(UUID uuid) {
        List<Punishment> cached = punishmentCache.get(uuid);
        if (cached != null) {
            return new ArrayList<>(cached);
        }

        List<Punishment> history = plugin.getStorageProvider().loadPlayerPunishments(uuid);
        history.sort((a, b) -> Long.compare(b.getIssuedAt(), a.getIssuedAt()));

        punishmentCache.put(uuid, history);
        return new ArrayList<>(history);
    }

    /**
     * Expired bans are filtered out of the result but left in the map; only isBanned removes them.
     */
    public List<Punishment> getAllActiveBans() {
        return activeBans.values().stream()
                .flatMap(Collection::stream)
                .filter(ban -> !ban.isExpired())
                .collect(Collectors.toList());
    }

    public String formatBanMessage(Punishment ban, String issuer) {
        StringBuilder msg = new StringBuilder();
        msg.append("§c§lYou are banned from this server!\n\n");
        msg.append("§7Reason: §f").append(ban.getReason()).append("\n");

        if (ban.isPermanent()) {
            msg.append("§7Duration: §fPermanent\n");
        } else {
            // Remaining time is taken at call time and truncated by formatDuration, so 4 days 23
            // hours left shows as "4 days".
            long remaining = ban.getExpiresAt() - System.currentTimeMillis();
            msg.append("§7Expires in: §f").append(formatDuration(remaining)).append("\n");
        }

        msg.append("§7Banned by: §f").append(issuer).append("\n\n");
        // Reads moderation.appeal-url from the config, falling back to N/A when it is unset.
        msg.append("§7Appeal at: §f").append(plugin.getConfigManager().getConfig().getString("moderation.appeal-url", "N/A"));

        return msg.toString();
    }

    /**
     * Keeps only the largest non-zero unit and truncates the rest. For example, 90,061,000 ms
     * gives 90,061 s, 1,501 min, 25 h and 1 day, so the result is "1 day". Zero or negative input
     * reads as Permanent.
     */
    public String formatDuration(long millis) {
        if (millis <= 0) return "Permanent";

        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + " day" + (days > 1 ? "s" : "");
        } else if (hours > 0) {
            return hours + " hour" + (hours > 1 ? "s" : "");
        } else if (minutes > 0) {
            return minutes + " minute" + (minutes > 1 ? "s" : "");
        } else {
            return seconds + " second" + (seconds > 1 ? "s" : "");
        }
    }

    /**
     * Returns milliseconds. It returns -1 both for permanent keywords and for anything it cannot
     * parse, so callers cannot tell the two apart, and ban or mute treat both as permanent.
     */
    public long parseDuration(String input) {
        if (input == null || input.isEmpty() || input.equalsIgnoreCase("permanent") || input.equalsIgnoreCase("perm")) {
            return -1;
        }

        try {
            // Digits and unit are split by stripping, so every digit in the string is joined.
            // "1h30m" becomes 130 with unit "hm", which matches no case and yields -1. "10 d"
            // keeps the space in " d" and also yields -1.
            String numStr = input.replaceAll("[^0-9]", "");
            String unitStr = input.replaceAll("[0-9]", "").toLowerCase();

            // Input with no digits, such as "d", returns -1 here before parsing.
            if (numStr.isEmpty()) return -1;

            // A digit run too long for a long throws NumberFormatException, which is caught below
            // and returns -1.
            long value = Long.parseLong(numStr);

            switch (unitStr) {
                case "s", "sec", "second", "seconds" -> {return value * 1000;}
                case "m", "min", "minute", "minutes" -> {return value * 60 * 1000;}
                case "h", "hr", "hour", "hours" -> {return value * 60 * 60 * 1000;}
                case "d", "day", "days" -> {return value * 24 * 60 * 60 * 1000;}
                case "w", "week", "weeks" -> {return value * 7 * 24 * 60 * 60 * 1000;}
                // "mo" is its own case, so "3mo" is 3 × 30 days = 7,776,000,000 ms, while "3m" is
                // 3 minutes.
                case "mo", "month", "months" -> {return value * 30 * 24 * 60 * 60 * 1000;}
                case "y", "year", "years" -> {return value * 365 * 24 * 60 * 60 * 1000;}
                default -> {return -1;}
            }
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Passes the type's enum name, such as TEMPBAN, to the trust system. It does nothing when no
     * trust system is present.
     */
    private void lowerTrust(UUID uuid, Punishment.PunishmentType type) {
        if (plugin.getTrustSystem() != null) {
            plugin.getTrustSystem().recordNegativeAction(uuid, type.name());
        }
    }

    /**
     * Called after each storage write so the next getPunishmentHistory reloads from storage.
     */
    public void clearCache(UUID uuid) {
        punishmentCache.remove(uuid);
    }
}
