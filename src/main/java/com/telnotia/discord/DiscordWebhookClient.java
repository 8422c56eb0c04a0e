/*
 * Queues Discord webhook posts and sends them off the server thread. The public send methods check
 * the enabled flag and the channel name, then push a WebhookMessage onto a concurrent queue. A
 * repeating asynchronous task drains that queue about once a second and POSTs each entry as JSON
 * to the URL set for its channel. Embed payloads are built when they are queued, while plain text
 * is wrapped when it is sent, and shutdown drains whatever is left on the calling thread.
 */
package com.telnotia.discord;

import com.telnotia.TelnoTiaMgr;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.scheduler.BukkitRunnable;

public class DiscordWebhookClient {
    
    private final TelnoTiaMgr plugin;
    /**
     * Filled only once, in the constructor, and only when enabled, with the keys alerts, bans and
     * security; a key can map to an empty string, which sendWebhook later skips.
     */
    private final Map<String, String> webhookUrls;
    private final ConcurrentLinkedQueue<WebhookMessage> messageQueue;
    /**
     * Read once from discord.enabled, default false, and never reassigned, so later config changes
     * have no effect on this instance.
     */
    private boolean enabled;
    
    public DiscordWebhookClient(TelnoTiaMgr plugin) {
        this.plugin = plugin;
        this.webhookUrls = new HashMap<>();
        this.messageQueue = new ConcurrentLinkedQueue<>();
        this.enabled = plugin.getConfig().getBoolean("discord.enabled", false);
        
        loadWebhooks();
        // The processor starts even when disabled; it then always finds the queue empty, because
        // every send method returns before queueing.
        startQueueProcessor();
    }
    
    private void loadWebhooks() {
        if (!enabled) return;
        
        webhookUrls.put("alerts", plugin.getConfig().getString("discord.webhooks.alerts", ""));
        webhookUrls.put("bans", plugin.getConfig().getString("discord.webhooks.bans", ""));
        webhookUrls.put("security", plugin.getConfig().getString("discord.webhooks.security", ""));
    }
    
    public void sendMessage(String channel, String content) {
        // Any channel other than the three loaded keys is dropped without a message.
        if (!enabled || !webhookUrls.containsKey(channel)) return;
        
        messageQueue.offer(new WebhookMessage(channel, content));
    }
    
    public void sendEmbed(String channel, String title, String description, int color) {
        if (!enabled || !webhookUrls.containsKey(channel)) return;
        
        // The embed JSON is finished here, so sendWebhook posts it unchanged.
        String json = buildEmbedJson(title, description, color);
        messageQueue.offer(new WebhookMessage(channel, json, true));
    }
    
    public void sendBanNotification(String targetName, String issuerName, String reason, String duration) {
        if (!enabled) return;
        
        String title = "Player Banned";
        String description = String.format("**Player:** %s\n**Banned by:** %s\n**Reason:** %s\n**Duration:** %s",
                targetName, issuerName, reason, duration);
        
        // The colour is an RGB int that String.format writes in decimal, so 0xFF0000 appears in
        // the JSON as 16711680.
        sendEmbed("bans", title, description, 0xFF0000);
    }
    
    public void sendUnbanNotification(String targetName, String remover) {
        if (!enabled) return;
        
        String title = "Player Unbanned";
        String description = String.format("**Player:** %s\n**Unbanned by:** %s", targetName, remover);
        
        sendEmbed("bans", title, description, 0x00FF00);
    }
    
    private String buildEmbedJson(String title, String description, int color) {
        return String.format("{\"embeds\":[{\"title\":\"%s\",\"description\":\"%s\",\"color\":%d}]}",
                escapeJson(title), escapeJson(description), color);
    }
    
    private String escapeJson(String text) {
        // Backslashes are doubled first; if quotes went first, the backslash added before each
        // quote would then be doubled too. Example: a"b becomes a\"b.
        return text.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r");
    }
    
    private void startQueueProcessor() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Drains everything queued so far, then waits for the next run, which comes every
                // 20 ticks after a 20-tick delay, on an async thread.
                while (!messageQueue.isEmpty()) {
                    WebhookMessage msg = messageQueue.poll();
                    if (msg != null) {
                        sendWebhook(msg);
                    }
                }
            }
        }.runTaskTimerAsynchronously(plugin, 20L, 20L);
    }
    
    private void sendWebhook(WebhookMessage message) {
        String webhookUrl = webhookUrls.get(message.channel);
        // An empty URL from config marks the channel as unset, and the message is discarded.
        if (webhookUrl == null || webhookUrl.isEmpty()) return;
        
        try {
            URL url = new URL(webhookUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            
            String jsonPayload;
            if (message.isEmbed) {
                jsonPayload = message.content;
            } else {
                // Plain text is escaped only here, at send time.
                jsonPayload = String.format("{\"content\":\"%s\"}", escapeJson(message.content));
            }
            
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            
            int responseCode = connection.getResponseCode();
            // Only 200 and 204 count as success; any other code is logged, and the message is not
            // retried.
            if (responseCode != 200 && responseCode != 204) {
                plugin.getLogger().warning("Discord webhook returned code: " + responseCode);
            }
            
            connection.disconnect();
        } catch (Exception e) {
            // On any exception the message is logged and dropped; nothing is put back on the
            // queue.
            plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
        }
    }
    
    public void shutdown() {
        // Process remaining messages
        while (!messageQueue.isEmpty()) {
            // Runs on the caller's thread, so shutdown blocks until every queued post has finished
            // or failed; the timer may poll at the same time, but poll hands each message out
            // once, and the null check covers losing that race.
            WebhookMessage msg = messageQueue.poll();
            if (msg != null) {
                sendWebhook(msg);
            }
        }
    }
    
    /**
     * With isEmbed true, content already holds the full JSON body; otherwise it is raw text.
     */
    private static class WebhookMessage {
        String channel;
        String content;
        boolean isEmbed;
        
        WebhookMessage(String channel, String content) {
            this(channel, content, false);
        }
        
        WebhookMessage(String channel, String content, boolean isEmbed) {
            this.channel = channel;
            this.content = content;
            this.isEmbed = isEmbed;
        }
    }
}
