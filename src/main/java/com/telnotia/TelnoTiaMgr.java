/*
 * Acts as the Bukkit plugin entry point that builds, wires and tears down the plugin's subsystems
 * and hands them to other code through getters and a static instance. onEnable runs in a fixed
 * order: data folders, the two config managers, the async helper, a storage backend with an
 * optional fallback to local JSON, the modules chosen by config, then commands, listeners and
 * repeating async tasks. A module field stays null when its feature is off, and most command and
 * listener registration tests those same fields. onDisable guards every shutdown step against
 * null, so it also copes with an enable that stopped at the storage step.
 */
package com.telnotia;

import com.telnotia.alt.AltDetector;
import com.telnotia.chat.ChatFilter;
import com.telnotia.cluster.ClusterDetector;
import com.telnotia.commands.CommandSpyCmd;
import com.telnotia.commands.FreezeCmd;
import com.telnotia.commands.GeoIPCmd;
import com.telnotia.commands.HelpCmd;
import com.telnotia.commands.IPDynamicCmd;
import com.telnotia.commands.LoggerCmd;
import com.telnotia.commands.ModerationCmd;
import com.telnotia.commands.PlayerInfoCmd;
import com.telnotia.commands.PlaytimeCmd;
import com.telnotia.commands.SnapshotCmd;
import com.telnotia.commands.SocialSpyCmd;
import com.telnotia.commands.StaffCmd;
import com.telnotia.commands.TPSCmd;
import com.telnotia.commands.UnifiedCmd;
import com.telnotia.commands.VanishCmd;
import com.telnotia.config.ConfigManager;
import com.telnotia.config.WebhookConfigManager;
import com.telnotia.coreprotect.BlockLogger;
import com.telnotia.correlation.InfractionsCorrelator;
import com.telnotia.debug.DebugProfiler;
import com.telnotia.discord.DiscordWebhookClient;
import com.telnotia.geoip.GeoIPService;
import com.telnotia.ip.BanManager;
import com.telnotia.ip.IPTracker;
import com.telnotia.listeners.ComprehensiveListener;
import com.telnotia.listeners.IPBanListener;
import com.telnotia.listeners.LoggingListener;
import com.telnotia.listeners.ModerationListener;
import com.telnotia.listeners.PlayerConnectionListener;
import com.telnotia.listeners.PlaytimeListener;
import com.telnotia.logging.LogRotationTask;
import com.telnotia.logging.LoggerService;
import com.telnotia.moderation.PunishmentManager;
import com.telnotia.performance.PerformanceMonitor;
import com.telnotia.player.PlaytimeTracker;
import com.telnotia.risk.RiskAlertSystem;
import com.telnotia.snapshot.SnapshotSystem;
import com.telnotia.spy.CommandSpy;
import com.telnotia.spy.SocialSpy;
import com.telnotia.staff.FreezeManager;
import com.telnotia.staff.StaffModeListener;
import com.telnotia.staff.StaffModeManager;
import com.telnotia.storage.LocalJsonStorage;
import com.telnotia.storage.MySQLStorage;
import com.telnotia.storage.SQLiteStorage;
import com.telnotia.storage.StorageProvider;
import com.telnotia.stress.StressDetector;
import com.telnotia.trust.TrustSystem;
import com.telnotia.util.AsyncUtil;
import com.telnotia.vanish.VanishManager;
import com.telnotia.vpn.VPNDetector;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit creates this class from plugin.yml and calls onEnable and onDisable on the server thread.
 */
public class TelnoTiaMgr extends JavaPlugin {
    
    /**
     * Set at the start of onEnable and never cleared, so getInstance returns null before the first
     * enable and keeps returning this object after disable.
     */
    private static TelnoTiaMgr instance;
    
    // Core components
    private ConfigManager configManager;
    private WebhookConfigManager webhookConfigManager;
    /**
     * Assigned before initialize is called, so after a failed enable it can still point to a
     * backend whose initialize threw, and onDisable closes it anyway.
     */
    private StorageProvider storageProvider;
    private String storageType; // the backend in use: LOCAL after a fallback
    /**
     * Created before storage so that onDisable can shut it down even when enable aborts at the
     * storage step.
     */
    private AsyncUtil asyncUtil;
    
    // Feature modules
    private IPTracker ipTracker;
    /**
     * Built together with ipTracker under the ipTracking flag, so it is non-null exactly when
     * ipTracker is.
     */
    private BanManager banManager;
    private AltDetector altDetector;
    private LoggerService loggerService;
    private GeoIPService geoIPService;
    private PlaytimeTracker playtimeTracker;
    /**
     * Unlike the other modules, built with no flag, so it is non-null whenever enable got past
     * storage.
     */
    private DiscordWebhookClient webhookClient;
    private PunishmentManager punishmentManager;
    private VPNDetector vpnDetector;
    private StressDetector stressDetector;
    private ClusterDetector clusterDetector;
    private ChatFilter chatFilter;
    private CommandSpy commandSpy;
    /**
     * Shares the spy.enabled flag with commandSpy, so both are null or both are set.
     */
    private SocialSpy socialSpy;
    private SnapshotSystem snapshotSystem;
    private TrustSystem trustSystem;
    private RiskAlertSystem riskAlertSystem;
    private InfractionsCorrelator infractionsCorrelator;
    private DebugProfiler debugProfiler;
    private VanishManager vanishManager;
    private StaffModeManager staffModeManager;
    /**
     * Built under staff.enabled alongside staffModeManager, so /freeze depends on that flag.
     */
    private FreezeManager freezeManager;
    private BlockLogger blockLogger;
    private PerformanceMonitor performanceMonitor;
    
    /**
     * Wall-clock milliseconds taken at the start of onEnable; before any enable it is 0.
     */
    private long startTime;
    
    /**
     * The order matters: config must load before storage and modules read it, and modules must
     * exist before registerCommands and registerListeners, which decide what to register by
     * testing module fields for null.
     */
    @Override
    public void onEnable() {
        instance = this;
        startTime = System.currentTimeMillis();
        
        printBanner();
        
        // Create data directories
        createDataFolders();
        
        // Initialize configuration
        configManager = new ConfigManager(this);
        // Loaded before anything else because initializeStorage, initializeModules,
        // startScheduledTasks and getEnabledFeatures all read from it.
        configManager.loadConfig();
        
        webhookConfigManager = new WebhookConfigManager(this);
        webhookConfigManager.loadConfig();
        
        // Initialize async utilities
        asyncUtil = new AsyncUtil(this);
        
        // Initialize storage (with fallback)
        if (!initializeStorage()) {
            getLogger().severe("Failed to initialize storage backend. Plugin disabled.");
            // Disabling here makes Bukkit run onDisable while the module fields are still null;
            // the return then skips commands, listeners and scheduled tasks.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize modules
        initializeModules();
        
        // Register commands
        registerCommands();
        
        // Register listeners
        registerListeners();
        
        // Start scheduled tasks
        startScheduledTasks();
        
        getLogger().info("Server Guardian v" + getDescription().getVersion() + " enabled successfully.");
        // Reached only after storage came up, so this reports the backend actually in use,
        // including LOCAL after a fallback.
        getLogger().info("Storage Backend: " + storageType);
        getLogger().info("Enabled Features: " + getEnabledFeatures());
    }
    
    /**
     * Order: the async helper stops first, then the optional save, then the logger and webhook
     * client, and storage is closed last.
     */
    @Override
    public void onDisable() {
        // Shutdown async utilities
        if (asyncUtil != null) {
            // Stopped before the save, which then runs directly on the calling thread.
            asyncUtil.shutdown();
        }
        
        // Save all data
        if (configManager != null && configManager.isAutoSaveEnabled()) {
            // isAutoSaveEnabled gates only this shutdown save; the periodic save task in
            // startScheduledTasks is scheduled regardless of it.
            getLogger().info("Saving all data before shutdown...");
            saveAllData();
        }
        
        // Flush queued log lines and webhook messages
        if (loggerService != null) {
            loggerService.shutdown();
        }
        if (webhookClient != null) {
            webhookClient.shutdown();
        }
        
        // Close storage
        if (storageProvider != null) {
            // Closed last, after the save and the logger and webhook shutdowns above.
            storageProvider.close();
        }
        
        getLogger().info("Server Guardian disabled.");
    }
    
    private void printBanner() {
        getLogger().info("==========================================");
        getLogger().info("  Server Guardian v" + getDescription().getVersion());
        getLogger().info("  IP Guardian (IPG) | Server Guardian (SERVG)");
        getLogger().info("  Comprehensive Security & Moderation");
        getLogger().info("==========================================");
    }
    
    /**
     * mkdirs also creates missing parents and returns false without throwing when a folder already
     * exists; the results are ignored, so repeated enables leave existing folders untouched.
     */
    private void createDataFolders() {
        new File(getDataFolder(), "data/ip/playerdata").mkdirs();
        new File(getDataFolder(), "data/logs").mkdirs();
        new File(getDataFolder(), "data/playtime").mkdirs();
        new File(getDataFolder(), "data/alt").mkdirs();
        new File(getDataFolder(), "data/bans").mkdirs();
        new File(getDataFolder(), "data/webhooks").mkdirs();
        new File(getDataFolder(), "data/backups").mkdirs();
        new File(getDataFolder(), "data/blocks").mkdirs();
        new File(getDataFolder(), "data/snapshots").mkdirs();
    }
    
    /**
     * Returns true once some backend is up. The configured name is matched case-insensitively:
     * "mysql" picks MySQLStorage and storageType keeps that spelling, while an unknown value such
     * as "postgres" falls through to LOCAL and storageType becomes "LOCAL". Any exception from
     * choosing, constructing or initializing the backend is caught, and shouldFailOnDbError then
     * decides between giving up and one retry with LocalJsonStorage.
     */
    private boolean initializeStorage() {
        storageType = configManager.getStorageType();
        
        try {
            switch (storageType.toUpperCase()) {
                case "MYSQL":
                    storageProvider = new MySQLStorage(this);
                    break;
                case "SQLITE":
                    storageProvider = new SQLiteStorage(this);
                    break;
                case "LOCAL":
                default:
                    storageType = "LOCAL";
                    storageProvider = new LocalJsonStorage(this);
                    break;
            }
            
            // Construction and initialize are separate steps, so a constructor can succeed and
            // initialize can still throw into the catch below.
            storageProvider.initialize();
            return true;
        } catch (Exception e) {
            // storageType still holds the attempted backend name here, so the log names the one
            // that failed.
            getLogger().log(Level.SEVERE, "Failed to initialize storage: " + storageType, e);
            
            if (configManager.shouldFailOnDbError()) {
                return false;
            } else {
                // Fallback to local storage
                getLogger().warning("Falling back to local JSON storage...");
                // Rewritten before the retry so getStorageType and the enable log report LOCAL
                // rather than the backend that failed.
                storageType = "LOCAL";
                try {
                    // If the backend that failed was already LOCAL, this simply tries
                    // LocalJsonStorage a second time.
                    storageProvider = new LocalJsonStorage(this);
                    storageProvider.initialize();
                    return true;
                } catch (Exception ex) {
                    // Both attempts failed; the false return makes onEnable disable the plugin.
                    getLogger().log(Level.SEVERE, "Failed to initialize fallback storage", ex);
                    return false;
                }
            }
        }
    }
    
    /**
     * Builds each module only when its flag is on and leaves the field null otherwise. The first
     * six use isFeatureEnabled; the rest read a boolean key straight from the config with a
     * default of true, so a missing key turns those modules on. Only commands and listeners
     * registered afterwards see these fields, so this must run before registerCommands and
     * registerListeners.
     */
    private void initializeModules() {
        // Initialize webhook client
        webhookClient = new DiscordWebhookClient(this);
        
        // IP Tracking
        if (configManager.isFeatureEnabled("ipTracking")) {
            // The ipTracking flag builds both the tracker and the ban manager, so the /ipg command
            // and the IP ban listener appear together.
            ipTracker = new IPTracker(this);
            banManager = new BanManager(this);
            getLogger().info("IP Guardian (IPG) module enabled.");
        }
        
        // Alt Detection
        if (configManager.isFeatureEnabled("altDetection")) {
            altDetector = new AltDetector(this);
            getLogger().info("Alt Detection module enabled.");
        }
        
        // Logging
        if (configManager.isFeatureEnabled("logging")) {
            loggerService = new LoggerService(this);
            getLogger().info("Logger module enabled.");
        }
        
        // GeoIP
        if (configManager.isFeatureEnabled("geoip")) {
            geoIPService = new GeoIPService(this);
            getLogger().info("GeoIP module enabled.");
        }
        
        // Playtime Tracking
        if (configManager.isFeatureEnabled("playtime")) {
            playtimeTracker = new PlaytimeTracker(this);
            getLogger().info("Playtime Tracker module enabled.");
        }
        
        // Moderation
        if (configManager.isFeatureEnabled("moderation")) {
            punishmentManager = new PunishmentManager(this);
            getLogger().info("Punishment Manager enabled.");
        }
        
        // VPN/Proxy Detector
        if (configManager.getConfig().getBoolean("vpn.enabled", true)) {
            vpnDetector = new VPNDetector(this);
            getLogger().info("VPN Detector enabled.");
        }
        
        // Stress Detector
        if (configManager.getConfig().getBoolean("stress.enabled", true)) {
            stressDetector = new StressDetector(this);
            getLogger().info("Stress Detector enabled.");
        }
        
        // Cluster Detector
        if (configManager.getConfig().getBoolean("cluster.enabled", true)) {
            clusterDetector = new ClusterDetector(this);
            getLogger().info("Cluster Detector enabled.");
        }
        
        // Chat Filter
        if (configManager.getConfig().getBoolean("chatFilter.enabled", true)) {
            chatFilter = new ChatFilter(this);
            getLogger().info("Chat Filter enabled.");
        }
        
        // Spy Systems
        if (configManager.getConfig().getBoolean("spy.enabled", true)) {
            // Both spy modules share one flag but get separate commands in registerCommands.
            commandSpy = new CommandSpy(this);
            socialSpy = new SocialSpy(this);
            getLogger().info("Spy systems enabled.");
        }
        
        // Snapshot System
        if (configManager.getConfig().getBoolean("snapshot.enabled", true)) {
            snapshotSystem = new SnapshotSystem(this);
            getLogger().info("Snapshot System enabled.");
        }
        
        // Trust System
        if (configManager.getConfig().getBoolean("trust.enabled", true)) {
            trustSystem = new TrustSystem(this);
            getLogger().info("Trust System enabled.");
        }
        
        // Risk Alert System
        if (configManager.getConfig().getBoolean("risk.enabled", true)) {
            riskAlertSystem = new RiskAlertSystem(this);
            getLogger().info("Risk Alert System enabled.");
        }
        
        // Infractions Correlator
        if (configManager.getConfig().getBoolean("correlation.enabled", true)) {
            infractionsCorrelator = new InfractionsCorrelator(this);
            getLogger().info("Infractions Correlator enabled.");
        }
        
        // Debug Profiler
        if (configManager.getConfig().getBoolean("debug.enabled", false)) {
            // debug.enabled is the one key here that defaults to false, and this is the only
            // module switched on with an explicit call right after construction.
            debugProfiler = new DebugProfiler(this);
            debugProfiler.enable();
            getLogger().info("Debug Profiler enabled.");
        }
        
        // Vanish System
        if (configManager.getConfig().getBoolean("vanish.enabled", true)) {
            vanishManager = new VanishManager(this);
            getLogger().info("Vanish Manager enabled.");
        }
        
        // Staff Mode System
        if (configManager.getConfig().getBoolean("staff.enabled", true)) {
            staffModeManager = new StaffModeManager(this);
            freezeManager = new FreezeManager(this);
            getLogger().info("Staff systems enabled.");
        }
        
        // Block Logger
        if (configManager.getConfig().getBoolean("blockLogging.enabled", true)) {
            blockLogger = new BlockLogger(this);
            getLogger().info("Block Logger enabled.");
        }
        
        // Performance Monitor
        if (configManager.getConfig().getBoolean("performance.enabled", true)) {
            performanceMonitor = new PerformanceMonitor(this);
            getLogger().info("Performance Monitor enabled.");
        }
    }
    
    /**
     * Each command is registered only when its backing module exists, except /getinfo and /servg,
     * which always are. Modules such as the cluster detector, risk alerts, correlator, trust
     * system, chat filter and block logger get no command here.
     */
    private void registerCommands() {
        // IP Dynamic (IPG)
        if (ipTracker != null) {
            IPDynamicCmd ipdCmd = new IPDynamicCmd(this);
            safeRegisterCommand("ipg", ipdCmd, ipdCmd);
        }
        
        // GeoIP Commands
        if (geoIPService != null) {
            GeoIPCmd geoCmd = new GeoIPCmd(this);
            safeRegisterCommand("geoip", geoCmd, geoCmd);
        }
        
        // Player Info
        PlayerInfoCmd infoCmd = new PlayerInfoCmd(this);
        // Built whatever modules are enabled, so any module getter it reaches may return null.
        safeRegisterCommand("getinfo", infoCmd, infoCmd);
        
        // Playtime
        if (playtimeTracker != null) {
            PlaytimeCmd ptimeCmd = new PlaytimeCmd(this);
            safeRegisterCommand("ptime", ptimeCmd, ptimeCmd);
        }
        
        // Logger
        if (loggerService != null) {
            LoggerCmd loggerCmd = new LoggerCmd(this);
            safeRegisterCommand("logger", loggerCmd, loggerCmd);
        }
        
        // Unified Command
        UnifiedCmd unifiedCmd = new UnifiedCmd(this);
        // Always registered; HelpCmd is then attached to this handler instead of being registered
        // as a command of its own.
        safeRegisterCommand("servg", unifiedCmd, unifiedCmd);
        
        // Help Command
        unifiedCmd.setHelpCmd(new HelpCmd(this));
        
        // Moderation Commands
        if (punishmentManager != null) {
            // One ModerationCmd instance is executor and tab completer for all nine commands
            // below; Bukkit passes it the Command object of whichever one ran.
            ModerationCmd moderationCmd = new ModerationCmd(this);
            safeRegisterCommand("ban", moderationCmd, moderationCmd);
            safeRegisterCommand("tempban", moderationCmd, moderationCmd);
            safeRegisterCommand("unban", moderationCmd, moderationCmd);
            safeRegisterCommand("mute", moderationCmd, moderationCmd);
            safeRegisterCommand("unmute", moderationCmd, moderationCmd);
            safeRegisterCommand("warn", moderationCmd, moderationCmd);
            safeRegisterCommand("kick", moderationCmd, moderationCmd);
            safeRegisterCommand("banlist", moderationCmd, moderationCmd);
            safeRegisterCommand("history", moderationCmd, moderationCmd);
        }

        // Staff Command
        if (staffModeManager != null) {
            StaffCmd staffCmd = new StaffCmd(this);
            safeRegisterCommand("staff", staffCmd, staffCmd);
        }

        // Vanish Command
        if (vanishManager != null) {
            VanishCmd vanishCmd = new VanishCmd(this);
            safeRegisterCommand("vanish", vanishCmd, vanishCmd);
        }

        // Freeze Command
        if (freezeManager != null) {
            FreezeCmd freezeCmd = new FreezeCmd(this);
            safeRegisterCommand("freeze", freezeCmd, freezeCmd);
        }

        // Snapshot Command
        if (snapshotSystem != null) {
            SnapshotCmd snapshotCmd = new SnapshotCmd(this);
            safeRegisterCommand("snapshot", snapshotCmd, snapshotCmd);
        }

        // Spy Commands
        if (commandSpy != null) {
            CommandSpyCmd cmdSpyCmd = new CommandSpyCmd(this);
            safeRegisterCommand("commandspy", cmdSpyCmd, cmdSpyCmd);
        }

        if (socialSpy != null) {
            SocialSpyCmd socialSpyCmd = new SocialSpyCmd(this);
            safeRegisterCommand("socialspy", socialSpyCmd, socialSpyCmd);
        }

        // TPS Command
        if (performanceMonitor != null) {
            TPSCmd tpsCmd = new TPSCmd(this);
            // The null completer means this class sets no tab completer for /tps.
            safeRegisterCommand("tps", tpsCmd, null);
        }
    }
    
    /**
     * getCommand returns null for a name not declared in plugin.yml, so a missing entry only logs
     * a warning and enable carries on instead of failing with a NullPointerException.
     */
    private void safeRegisterCommand(String name, CommandExecutor executor, TabCompleter tabCompleter) {
        PluginCommand command = getCommand(name);
        if (command != null) {
            command.setExecutor(executor);
            // A null completer skips the call, leaving Bukkit's default completion for the
            // command.
            if (tabCompleter != null) {
                command.setTabCompleter(tabCompleter);
            }
            getLogger().info("Registered command: /" + name);
        } else {
            getLogger().warning("Failed to register command: /" + name + " (command not found in plugin.yml)");
        }
    }
    
    /**
     * Each listener follows its module field, except PlayerConnectionListener, registered when
     * either the IP tracker or the alt detector exists, and ComprehensiveListener, registered in
     * every case. All have this plugin as owner, so Bukkit drops them when the plugin is disabled.
     */
    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();
        
        // IP Tracking Listeners
        if (ipTracker != null || altDetector != null) {
            pm.registerEvents(new PlayerConnectionListener(this), this);
        }
        
        // Ban Listener
        if (banManager != null) {
            pm.registerEvents(new IPBanListener(this), this);
        }
        
        // Logging Listener
        if (loggerService != null) {
            pm.registerEvents(new LoggingListener(this), this);
        }
        
        // Playtime Listener
        if (playtimeTracker != null) {
            pm.registerEvents(new PlaytimeListener(this), this);
        }
        
        // Moderation Listener
        if (punishmentManager != null) {
            pm.registerEvents(new ModerationListener(this), this);
        }
        
        // Staff Mode Listener
        if (staffModeManager != null) {
            pm.registerEvents(new StaffModeListener(this), this);
        }
        
        // Always register comprehensive listener
        pm.registerEvents(new ComprehensiveListener(this), this);
    }
    
    /**
     * All three tasks run asynchronously, off the main server thread, with the first delay equal
     * to the period. Intervals are read once here, and reload does not reschedule them.
     */
    private void startScheduledTasks() {
        // Auto-save task
        int saveInterval = configManager.getSaveIntervalSeconds() * 20; // Convert to ticks
        // Seconds times 20 gives ticks at the nominal 20 ticks per second: a 300 second setting
        // gives 6000 ticks, about five minutes, or longer when the server lags.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            saveAllData();
        }, saveInterval, saveInterval);
        
        // Log rotation task
        if (loggerService != null) {
            int retentionDays = configManager.getFileRetentionDays();
            LogRotationTask rotationTask = new LogRotationTask(this, retentionDays);
            // 20 * 60 * 60 = 72000 ticks, one hour at 20 ticks per second, used as both delay and
            // period, so the first rotation happens an hour after enable.
            Bukkit.getScheduler().runTaskTimerAsynchronously(this, rotationTask, 20 * 60 * 60, 20 * 60 * 60); // Every hour
        }
        
        // Metrics logging task
        if (configManager.isMetricsEnabled()) {
            // Same seconds-to-ticks conversion; the task is scheduled even when the logger module
            // is off, in which case logMetrics writes nothing.
            int metricsInterval = configManager.getMetricsSamplingInterval() * 20;
            Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
                logMetrics();
            }, metricsInterval, metricsInterval);
        }
    }
    
    /**
     * Saves only the IP tracker, ban manager, playtime tracker and alt detector; it runs from both
     * the async timer and onDisable.
     */
    private void saveAllData() {
        if (ipTracker != null) {
            ipTracker.saveAll();
        }
        if (banManager != null) {
            banManager.saveAll();
        }
        if (playtimeTracker != null) {
            playtimeTracker.saveAll();
        }
        if (altDetector != null) {
            altDetector.saveDetections();
        }
    }
    
    private void logMetrics() {
        if (loggerService != null) {
            double tps = getTPS();
            // Integer division by 1048576 (1024 * 1024) truncates to whole MiB: 2147483648 bytes
            // total and 536870912 bytes free give 2048 and 512, so used is 1536.
            long freeMemory = Runtime.getRuntime().freeMemory() / 1048576; // MB
            // totalMemory is the heap the JVM has currently reserved, not the maximum it may grow
            // to, so this figure can rise over time.
            long totalMemory = Runtime.getRuntime().totalMemory() / 1048576; // MB
            long usedMemory = totalMemory - freeMemory;
            
            loggerService.logMetric("TPS", tps);
            loggerService.logMetric("Memory Used (MB)", usedMemory);
            loggerService.logMetric("Memory Total (MB)", totalMemory);
        }
    }
    
    /**
     * Reads the server's internal TPS figures by reflection: getServer() on the Bukkit server
     * object yields the underlying server, whose public recentTps field is read as a double array
     * and its element 0 returned. Any failure, such as an absent method or field or a failed cast,
     * is caught and reported as 20.0, so on servers without that field the metric reads a steady
     * 20.
     */
    private double getTPS() {
        try {
            // Try to get TPS using reflection
            Object server = Bukkit.getServer();
            Object minecraftServer = server.getClass().getMethod("getServer").invoke(server);
            double[] recentTps = (double[]) minecraftServer.getClass().getField("recentTps").get(minecraftServer);
            return recentTps[0];
        } catch (Exception e) {
            return 20.0; // Default assumption
        }
    }
    
    /**
     * Builds a comma-separated list: with only IP tracking and the trust system on, the builder
     * holds "IPG, Trust, " and the regex trims it to "IPG, Trust". The first six entries test
     * config flags, the rest test module fields; the cluster, spy, snapshot, risk, correlation and
     * debug modules are never listed.
     */
    private String getEnabledFeatures() {
        StringBuilder sb = new StringBuilder();
        if (configManager.isFeatureEnabled("ipTracking")) sb.append("IPG, ");
        if (configManager.isFeatureEnabled("altDetection")) sb.append("Alt, ");
        if (configManager.isFeatureEnabled("logging")) sb.append("Logging, ");
        if (configManager.isFeatureEnabled("geoip")) sb.append("GeoIP, ");
        if (configManager.isFeatureEnabled("playtime")) sb.append("Playtime, ");
        if (configManager.isFeatureEnabled("moderation")) sb.append("Moderation, ");
        if (vpnDetector != null) sb.append("VPN, ");
        if (stressDetector != null) sb.append("Stress, ");
        if (chatFilter != null) sb.append("ChatFilter, ");
        if (trustSystem != null) sb.append("Trust, ");
        if (vanishManager != null) sb.append("Vanish, ");
        if (staffModeManager != null) sb.append("Staff, ");
        if (blockLogger != null) sb.append("BlockLog, ");
        // Appended without a separator as the last entry; when it is absent the regex removes the
        // trailing ", " left by the entry before, and with nothing enabled the result is empty.
        if (performanceMonitor != null) sb.append("Performance");
        return sb.toString().replaceAll(", $", "");
    }
    
    /**
     * Re-reads both config files and refreshes only the logger and the chat filter rules. Modules,
     * storage, commands, listeners and task intervals are fixed at enable time, so toggling a
     * feature flag or the storage type has no effect until the plugin is enabled again.
     */
    public void reload() {
        configManager.loadConfig();
        webhookConfigManager.loadConfig();
        
        // Reload logger if exists
        if (loggerService != null) {
            loggerService.reload();
        }
        
        // Reload chat filter rules
        if (chatFilter != null) {
            chatFilter.loadRules();
        }
    }
    
    // Getters
    public long getUptime() { return System.currentTimeMillis() - startTime; }
    /**
     * Null until onEnable first runs.
     */
    public static TelnoTiaMgr getInstance() { return instance; }
    public ConfigManager getConfigManager() { return configManager; }
    public WebhookConfigManager getWebhookConfigManager() { return webhookConfigManager; }
    public StorageProvider getStorageProvider() { return storageProvider; }
    public String getStorageType() { return storageType; }
    public AsyncUtil getAsyncUtil() { return asyncUtil; }
    /**
     * This and the other module getters return null when the feature was off at enable time, so
     * callers check before use.
     */
    public IPTracker getIPTracker() { return ipTracker; }
    public BanManager getBanManager() { return banManager; }
    public AltDetector getAltDetector() { return altDetector; }
    public LoggerService getLoggerService() { return loggerService; }
    public GeoIPService getGeoIPService() { return geoIPService; }
    public PlaytimeTracker getPlaytimeTracker() { return playtimeTracker; }
    public DiscordWebhookClient getWebhookClient() { return webhookClient; }
    public PunishmentManager getPunishmentManager() { return punishmentManager; }
    public VPNDetector getVPNDetector() { return vpnDetector; }
    public StressDetector getStressDetector() { return stressDetector; }
    public ClusterDetector getClusterDetector() { return clusterDetector; }
    public ChatFilter getChatFilter() { return chatFilter; }
    public CommandSpy getCommandSpy() { return commandSpy; }
    public SocialSpy getSocialSpy() { return socialSpy; }
    public SnapshotSystem getSnapshotSystem() { return snapshotSystem; }
    public TrustSystem getTrustSystem() { return trustSystem; }
    public RiskAlertSystem getRiskAlertSystem() { return riskAlertSystem; }
    public InfractionsCorrelator getInfractionsCorrelator() { return infractionsCorrelator; }
    public DebugProfiler getDebugProfiler() { return debugProfiler; }
    public VanishManager getVanishManager() { return vanishManager; }
    public StaffModeManager getStaffModeManager() { return staffModeManager; }
    public FreezeManager getFreezeManager() { return freezeManager; }
    public BlockLogger getBlockLogger() { return blockLogger; }
    public PerformanceMonitor getPerformanceMonitor() { return performanceMonitor; }
}
