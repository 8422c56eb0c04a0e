/*
 * Checks chat messages against an ordered list of regex rules and applies the action of the first
 * rule that matches. Rules come from the config section chatFilter.rules, or from built-in
 * defaults when that section is missing. Every match adds to a per-player violation count, is
 * logged and is reported to the trust system. When the count reaches the configured threshold, a
 * punishment runs and the count resets. Kicks and console commands are scheduled onto the server
 * thread.
 */
package com.telnotia.chat;

import com.telnotia.TelnoTiaMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class ChatFilter {
    
    private final TelnoTiaMgr plugin;
    /**
     * Rules are checked in insertion order, and the first one that matches decides the result.
     */
    private final List<FilterRule> rules;
    /**
     * Running count per player, removed once the threshold action fires.
     */
    private final Map<UUID, Integer> violations;
    
    public ChatFilter(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.rules = new ArrayList<>();
        this.violations = new ConcurrentHashMap<>(); // chat events come from the players' own threads
        loadRules();
    }
    
    public void loadRules() {
        // Clearing first lets this method be called again to reload rules from the config.
        rules.clear();
        
        ConfigurationSection section = plugin.getConfigManager().getConfig()
            .getConfigurationSection("chatFilter.rules");
        
        // Defaults apply only when the section is absent; a section that exists but is empty
        // leaves no rules at all.
        if (section == null) {
            loadDefaultRules();
            return;
        }
        
        for (String key : section.getKeys(false)) {
            ConfigurationSection ruleSection = section.getConfigurationSection(key);
            
            String pattern = ruleSection.getString("pattern");
            // The action name is upper-cased before lookup, so "block" works.
            String action = ruleSection.getString("action", "WARN");
            String message = ruleSection.getString("message", "§cPlease watch your language!");
            boolean enabled = ruleSection.getBoolean("enabled", true);
            
            if (enabled && pattern != null) {
                // PatternSyntaxException is a subclass of IllegalArgumentException, so a bad regex
                // is caught by the same handler.
                try {
                    rules.add(new FilterRule(
                        key,
                        Pattern.compile(pattern, Pattern.CASE_INSENSITIVE),
                        FilterAction.valueOf(action.toUpperCase()),
                        message
                    ));
                } catch (IllegalArgumentException e) { // an unknown action or a bad pattern: the other rules still load
                    plugin.getLogger().warning("Skipping chat filter rule " + key + ": " + e.getMessage());
                }
            }
        }
    }
    
    private void loadDefaultRules() {
        rules.add(new FilterRule("swears", 
            Pattern.compile("\\b(fuck|shit|bitch|ass|damn|cunt|whore|slut|nigger|faggot)\\b", Pattern.CASE_INSENSITIVE),
            FilterAction.WARN,
            "§cPlease watch your language!"));
        
        // Matches four dot-separated groups of one to three digits, such as 1.2.3.4.
        rules.add(new FilterRule("ip_addresses",
            Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"),
            FilterAction.BLOCK,
            "§cDo not share IP addresses!"));
        
        rules.add(new FilterRule("discord_invites",
            Pattern.compile("(discord\\.gg|discordapp\\.com/invite)/[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE),
            FilterAction.BLOCK,
            "§cDo not advertise Discord servers!"));
        
        rules.add(new FilterRule("website_ads",
            Pattern.compile("(https?://)?(www\\.)?[a-zA-Z0-9-]+\\.(com|net|org|gg|xyz)", Pattern.CASE_INSENSITIVE),
            FilterAction.WARN,
            "§cDo not advertise websites!"));
        
        // One character followed by five or more copies of itself, so six in a row match: "aaaaaa"
        // matches, "aaaaa" does not.
        rules.add(new FilterRule("spam",
            Pattern.compile("(.)\\1{5,}"), // repeated characters
            FilterAction.BLOCK,
            "§cDo not spam!"));
    }
    
    public FilterResult filter(Player player, String message) {
        // Bypass returns the message unchanged with no rule, so wasFiltered reports false.
        if (player.hasPermission("unified.chatfilter.bypass")) {
            return new FilterResult(false, message, null);
        }
        
        for (FilterRule rule : rules) {
            if (rule.getPattern().matcher(message).find()) {
                // Every match counts as a violation before the action runs, including LOG and
                // REPLACE matches.
                handleViolation(player, rule);
                
                switch (rule.getAction()) {
                    case BLOCK:
                        player.sendMessage(rule.getMessage());
                        return new FilterResult(true, null, rule);
                        
                    case WARN:
                        player.sendMessage(rule.getMessage());
                        return new FilterResult(false, message, rule);
                        
                    case REPLACE:
                        // Every match is replaced, not just the first, and the player gets no
                        // notice. For example, the pattern foo turns "foo bar foo" into "*** bar
                        // ***".
                        String filtered = rule.getPattern().matcher(message).replaceAll("***");
                        return new FilterResult(false, filtered, rule);
                        
                    case LOG:
                        // Logging happens only if the logger service exists; either way the
                        // message passes.
                        if (plugin.getLoggerService() != null) {
                            plugin.getLoggerService().logChat(player.getUniqueId(), message, 
                                "FILTERED:" + rule.getName());
                        }
                        return new FilterResult(false, message, rule);
                        
                    case MUTE:
                        player.sendMessage(rule.getMessage());
                        // Duration in seconds, default 300, sent with an "s" suffix such as
                        // "300s".
                        int muteDuration = plugin.getConfigManager().getConfig()
                            .getInt("chatFilter.muteDuration", 300);
                        dispatchOnServerThread("mute " + player.getName() + " " + muteDuration + "s Chat filter violation");
                        return new FilterResult(true, null, rule);
                }
            }
        }
        
        // Reached only when no rule matched.
        return new FilterResult(false, message, null);
    }
    
    private void handleViolation(Player player, FilterRule rule) {
        // merge increments atomically and returns the new count, starting at 1.
        int count = violations.merge(player.getUniqueId(), 1, Integer::sum);
        
        if (plugin.getLoggerService() != null) {
            plugin.getLoggerService().logSecurity("CHAT_FILTER", 
                player.getName() + " violated rule: " + rule.getName() + " (count: " + count + ")");
        }
        if (plugin.getTrustSystem() != null) {
            plugin.getTrustSystem().recordNegativeAction(player.getUniqueId(), "CHAT_VIOLATION");
        }
        
        int threshold = plugin.getConfigManager().getConfig()
            .getInt("chatFilter.violationThreshold", 5);
        
        // With the default threshold of 5, the fifth violation fires the action.
        if (count >= threshold) {
            String action = plugin.getConfigManager().getConfig()
                .getString("chatFilter.thresholdAction", "MUTE");
            
            // Any other action value does nothing here, but the count still resets.
            if (action.equalsIgnoreCase("KICK")) {
                // The kick also goes through the scheduler so it runs on the server thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    player.kickPlayer("§cToo many chat violations");
                });
            } else if (action.equalsIgnoreCase("TEMPBAN")) {
                dispatchOnServerThread("tempban " + player.getName() + " 1h Chat violations");
            } else if (action.equalsIgnoreCase("MUTE")) {
                dispatchOnServerThread("mute " + player.getName() + " 1h Repeated chat violations");
            }
            
            // The count resets after any threshold action, so counting starts over.
            violations.remove(player.getUniqueId());
        }
    }
    
    /** Chat events come off the server thread, and the server runs commands only on it. */
    private void dispatchOnServerThread(String command) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
        });
    }
    
    public void resetViolations(UUID uuid) {
        violations.remove(uuid);
    }
    
    public int getViolations(UUID uuid) {
        return violations.getOrDefault(uuid, 0);
    }
    
    public List<FilterRule> getRules() {
        // Returns a copy so callers cannot change the live rule list.
        return new ArrayList<>(rules);
    }
}
