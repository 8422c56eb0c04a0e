// Stand-in (stubs/): a small Bukkit-like server that loads TelnoTiaMgr from its plugin.yml, so that a person or a
// test can join players, chat, run commands and place blocks. It is not a Minecraft server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server, PluginManager, ConsoleCommandSender {

    /** What the plug-in's reflection reads as the Minecraft server: the measured TPS over 1, 5 and 15 minutes. */
    public static final class MinecraftServer {
        public final double[] recentTps = {20.0, 20.0, 20.0};
    }

    private final File root;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final StandInWorld world = new StandInWorld("world");
    private final MinecraftServer minecraftServer = new MinecraftServer();
    private final StandInScheduler scheduler = new StandInScheduler(minecraftServer.recentTps);
    private JavaPlugin plugin;
    private boolean echo = true;

    public StandInServer(File root) {
        this.root = root;
        loadKnownPlayers();
    }

    /** Players who have played before are remembered across restarts, in players.txt: uuid, first played, op, name. */
    private void loadKnownPlayers() {
        File file = new File(root, "players.txt");
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : java.nio.file.Files.readAllLines(file.toPath())) {
                String[] f = line.split(" ", 4);
                StandInPlayer player = new StandInPlayer(this, f[3], UUID.fromString(f[0]));
                player.remember(Long.parseLong(f[1]), Boolean.parseBoolean(f[2]));
                known.put(player.getUniqueId(), player);
            }
        } catch (java.io.IOException e) {
            out("Cannot read players.txt: " + e.getMessage());
        }
    }

    void saveKnownPlayers() {
        StringBuilder text = new StringBuilder();
        known.values().stream().filter(StandInPlayer::hasPlayedBefore).forEach(p -> text.append(p.getUniqueId()).append(' ')
            .append(p.getFirstPlayed()).append(' ').append(p.isOp()).append(' ').append(p.getName()).append('\n'));
        try {
            root.mkdirs();
            java.nio.file.Files.writeString(new File(root, "players.txt").toPath(), text);
        } catch (java.io.IOException e) {
            out("Cannot write players.txt: " + e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "run");
        LookupServer lookup = new LookupServer(LookupServer.bundledRanges());
        int port = lookup.start(Integer.getInteger("lookupPort", 8089));
        File config = new File(root, "plugins/TelnoTiaMgr/config.yml");
        if (!config.exists()) {
            // First start: the plug-in's GeoIP and VPN lookups go to the stand-in lookup server on this machine
            try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("config.yml")) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("http://ip-api.com/json/{ip}", "http://127.0.0.1:" + port + "/json/{ip}")
                    .replace("https://proxycheck.io/v2/{ip}?vpn=1", "http://127.0.0.1:" + port + "/v2/{ip}?vpn=1");
                config.getParentFile().mkdirs();
                java.nio.file.Files.writeString(config.toPath(), text);
            }
        }
        System.out.println("Lookup server (GeoIP and VPN) on http://127.0.0.1:" + port);
        StandInServer server = new StandInServer(root);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plug-in named by plugin.yml on the classpath into plugins/&lt;name&gt; and enables it. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        scheduler.start();
        PluginDescriptionFile description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> info = entry.getValue() == null ? Map.of() : entry.getValue();
            command.setUsage(String.valueOf(info.getOrDefault("usage", "")));
            Object aliases = info.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List) {
                ((List<?>) aliases).forEach(alias -> aliasList.add(String.valueOf(alias)));
            } else if (aliases != null) {
                aliasList.add(String.valueOf(aliases));
            }
            command.setAliases(aliasList);
            commands.put(entry.getKey().toLowerCase(), command);
            // Commands are found only by name and alias, not also by the label with the plug-in's
            // name as prefix that a real server registers.
            aliasList.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(), command));
        }
        description.getPermissions().forEach((node, info) ->
            permissionDefaults.put(node, info == null ? "op" : String.valueOf(info.getOrDefault("default", "op"))));
        Logger logger = Logger.getLogger(description.getName() + "-" + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage()
                    + (record.getThrown() != null ? "\n" + stackTrace(record.getThrown()) : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), logger, commands);
        scheduler.callSync(() -> {
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                // as a real server: log it, leave the plug-in disabled and keep running
                out("[SEVERE] Error occurred while enabling " + description.getName() + " v" + description.getVersion()
                    + " (Is it up to date?)\n" + stackTrace(t));
                disablePlugin(plugin);
            }
        });
        out("Done! Type a console line (join, quit, chat, as, /<command>, op, deop, perm, place, break, move, hold,"
            + " click, pickup, tab, state, sleep, stop).");
    }

    /** Disables the plug-in and stops the server thread. */
    public void stop() {
        if (plugin != null) {
            scheduler.callSync(() -> plugin.setEnabled(false));
            scheduler.cancelTasks(plugin);
        }
        scheduler.shutdown();
        out("Server stopped.");
    }

    public JavaPlugin getPlugin() { return plugin; }

    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Turns the echo of every output line to standard output on or off (tests keep it in memory only). */
    public void setEcho(boolean echo) { this.echo = echo; }

    public void out(String line) {
        output.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    static String stackTrace(Throwable thrown) {
        StringWriter writer = new StringWriter();
        thrown.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    // ---------------------------------------------------------------- console

    /**
     * Runs one console line and returns when it has run: chat and the pre-login of a join on this thread, as the host
     * fires those events off the server thread; the rest (but sleep) on the server thread.
     */
    public void console(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] words = trimmed.split("\\s+");
        if (words[0].equals("sleep")) {
            try {
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        Runnable work = () -> {
            try {
                runConsoleLine(trimmed, words);
            } catch (RuntimeException e) {
                out("Console line failed: " + trimmed + " (" + e + ")");
            }
        };
        if (words[0].equals("chat") || words[0].equals("join")) {
            work.run();
        } else {
            scheduler.callSync(work);
        }
    }

    private void runConsoleLine(String line, String[] words) throws RuntimeException {
        String rest = words.length > 1 ? line.substring(line.indexOf(words[1], words[0].length())) : "";
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1", words.length > 3 ? words[3] : "vanilla");
            case "quit" -> quit(player(words[1]), null);
            case "chat" -> chat(player(words[1]), rest.substring(words[1].length()).trim());
            case "as" -> playerCommand(player(words[1]), rest.substring(words[1].length()).trim());
            case "op", "deop" -> {
                known(words[1]).setOp(words[0].equals("op"));
                saveKnownPlayers();
                out((words[0].equals("op") ? "Made " : "Made not op: ") + words[1] + (words[0].equals("op") ? " a server operator" : ""));
            }
            case "perm" -> {
                known(words[1]).grant(words[2]);
                out("Gave " + words[1] + " the permission " + words[2]);
            }
            case "place" -> place(player(words[1]), material(words[2]),
                Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]));
            case "break" -> breakBlock(player(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            case "move" -> move(player(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "hold" -> {
                player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
                out(words[1] + " holds " + player(words[1]).getInventory().getItemInMainHand());
            }
            case "click" -> click(player(words[1]), words.length > 2 ? player(words[2]) : null);
            case "pickup" -> pickup(player(words[1]), new ItemStack(material(words[2])));
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? this : player(words[1]);
                out("Tab: " + tabComplete(sender, rest.substring(words[1].length()).trim()));
            }
            case "state" -> state(player(words[1]));
            default -> {
                if (words[0].startsWith("/")) {
                    dispatchCommand(this, line.substring(1));
                } else {
                    out("Unknown console line: " + line);
                }
            }
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** A real client sends only materials that exist. */
    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material: " + name);
        }
        return material;
    }

    private StandInPlayer known(String name) {
        StandInPlayer player = (StandInPlayer) getOfflinePlayer(name);
        known.putIfAbsent(player.getUniqueId(), player);
        return known.get(player.getUniqueId());
    }

    /**
     * Pre-login (on the calling thread), then join (on the server thread), as a player connecting from the given
     * address with the given client brand.
     */
    public void join(String name, String ip, String brand) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            StandInPlayer player = known(name);
            AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address, player.getUniqueId());
            callEvent(preLogin);
            if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                out(name + " was refused: " + preLogin.getKickMessage());
                return;
            }
            scheduler.callSync(() -> {
                if (online.containsKey(player.getUniqueId())) {
                    out(name + " is already online");
                    return;
                }
                // Every join puts the player at 0.5 64 0.5 in the one world with port 25565, not
                // at a saved position as on a real server.
                player.connect(new InetSocketAddress(address, 25565), brand, new Location(world, 0.5, 64, 0.5));
                online.put(player.getUniqueId(), player);
                saveKnownPlayers();
                PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
                callEvent(event);
                out(name + " joined the game from " + ip);
            });
        } catch (java.net.UnknownHostException e) {
            out("Bad address: " + ip);
        }
    }

    /** Removes a player; with a message, as a kick. */
    void quit(StandInPlayer player, String kickMessage) {
        if (!online.containsKey(player.getUniqueId())) {
            return;
        }
        callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        online.remove(player.getUniqueId());
        player.disconnect();
        out(kickMessage == null ? player.getName() + " left the game" : player.getName() + " was kicked: " + kickMessage);
    }

    void kick(StandInPlayer player, String message) {
        scheduler.runOnMain(() -> quit(player, message));
    }

    /** A player's chat: on the calling thread, never the server thread, as the host fires it. */
    private void chat(StandInPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message);
        callEvent(event);
        if (event.isCancelled()) {
            out("(chat from " + player.getName() + " was cancelled)");
            return;
        }
        // The line format and its readers are fixed here, every online player and the console,
        // unlike a real server, where the event's format and recipient set decide.
        String line = "<" + player.getName() + "> " + event.getMessage();
        getOnlinePlayers().forEach(p -> p.sendMessage(line));
        sendMessage(line);
    }

    private void playerCommand(StandInPlayer player, String commandLine) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, commandLine);
        callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    private void place(StandInPlayer player, Material material, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        Material before = block.getType();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        callEvent(event);
        if (event.isCancelled()) {
            block.setType(before);
        }
        out(player.getName() + (event.isCancelled() ? " could not place " : " placed ") + material + " at " + x + " " + y + " " + z);
    }

    private void breakBlock(StandInPlayer player, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        Material before = block.getType();
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
        out(player.getName() + (event.isCancelled() ? " could not break " : " broke ") + before + " at " + x + " " + y + " " + z);
    }

    private void move(StandInPlayer player, double x, double y, double z) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), new Location(world, x, y, z));
        callEvent(event);
        if (event.isCancelled()) {
            out(player.getName() + " could not move");
        } else {
            player.teleport(event.getTo());
            out(player.getName() + " moved to " + x + " " + y + " " + z);
        }
    }

    /** A right-click on a player is sent for the main hand and then the off hand, as a real client does. */
    private void click(StandInPlayer player, StandInPlayer target) {
        if (target == null) {
            callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand()));
        } else {
            callEvent(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
            callEvent(new PlayerInteractEntityEvent(player, target, EquipmentSlot.OFF_HAND));
        }
    }

    private void pickup(StandInPlayer player, ItemStack item) {
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
        callEvent(event);
        if (event.isCancelled()) {
            out(player.getName() + " did not pick up " + item);
        } else {
            player.getInventory().addItem(item);
            out(player.getName() + " picked up " + item);
        }
    }

    private void state(StandInPlayer player) {
        Location loc = player.getLocation();
        out("State of " + player.getName() + ": at " + loc.getX() + " " + loc.getY() + " " + loc.getZ()
            + ", game mode " + player.getGameMode() + ", allow flight " + player.getAllowFlight() + ", flying " + player.isFlying());
        ItemStack[] contents = player.getInventory().getContents();
        List<String> items = new ArrayList<>();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                items.add(slot + ": " + contents[slot]);
            }
        }
        out("  inventory: " + items);
        List<String> sees = new ArrayList<>();
        getOnlinePlayers().stream().filter(p -> p != player && player.canSee(p)).forEach(p -> sees.add(p.getName()));
        out("  sees: " + sees);
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        // Only the plug-in's own commands and their aliases complete, and only after a space,
        // while a real server also completes command names and vanilla commands.
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---------------------------------------------------------------- Server

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy taken now, so players who join or leave later do not show in it, unlike a
        // real server, whose collection is a live read-only view.
        synchronized (online) {
            return Collections.unmodifiableList(new ArrayList<>(online.values()));
        }
    }

    @Override
    public Player getPlayer(UUID uuid) { return online.get(uuid); }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StandInPlayer player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        // A name never seen before gets the offline-mode UUID built from "OfflinePlayer:" and the
        // name, with no profile lookup such as a real server in online mode makes.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new StandInPlayer(this, name, uuid);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        StandInPlayer player = known.get(uuid);
        return player != null ? player : new StandInPlayer(this, null, uuid);
    }

    /**
     * Always 20 here, unlike a real server, which reads the limit from server.properties.
     */
    @Override
    public int getMaxPlayers() { return 20; }

    /**
     * Only the one world named world exists here, while a real server by default also loads a
     * nether and an end world.
     */
    @Override
    public List<World> getWorlds() { return List.of(world); }

    @Override
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return this; }

    /** What the plug-in's reflection reads for the measured TPS. */
    public MinecraftServer getServer() { return minecraftServer; }

    @Override
    public BlockData createBlockData(String data) {
        // Anything from the first [ on is dropped, so block states in the string are neither kept
        // nor checked, unlike a real server, which parses them and rejects bad ones.
        String name = data.contains("[") ? data.substring(0, data.indexOf('[')) : data;
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        return new StandInBlock.Data(material);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!scheduler.isMainThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // Only msg, tell and w are built in here, while a real server also answers its other
        // vanilla commands, such as give or tp.
        if (List.of("msg", "tell", "w").contains(label)) {
            return privateMessage(sender, args);
        }
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        try {
            return command.execute(sender, label, args);
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            out("[SEVERE] Unhandled exception executing command '" + label + "' in plugin\n" + stackTrace(e));
            return false;
        }
    }

    /** The host's own /msg, /tell and /w. */
    private boolean privateMessage(CommandSender sender, String[] args) {
        Player target = args.length < 2 ? null : getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage("No player was found");
            return false;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        target.sendMessage(sender.getName() + " whispers to you: " + text);
        sender.sendMessage("You whisper to " + target.getName() + ": " + text);
        return true;
    }

    // ---------------------------------------------------------------- permissions

    /** A permission's plugin.yml default (op, not op, true, false); undeclared nodes go to operators. */
    boolean permissionDefault(String node, boolean op) {
        String def = permissionDefaults.getOrDefault(node, "op").toLowerCase();
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    // ---------------------------------------------------------------- PluginManager

    private record RegisteredHandler(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled,
                                     Plugin plugin) {
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, so a private or protected @EventHandler is never
        // registered, unlike Bukkit, which also scans the class's declared methods; a plug-in that
        // is not enabled is not refused either, as Bukkit does.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                synchronized (handlers) {
                    handlers.add(new RegisteredHandler(listener, method, annotation.priority(), annotation.ignoreCancelled(), owner));
                }
            }
        }
    }

    /** Calls each handler whose parameter takes the event, by priority, in registration order within one. */
    @Override
    public void callEvent(Event event) {
        // No thread check is made, unlike a Paper server, which throws when a synchronous event is
        // called off the server thread or an asynchronous one on it.
        List<RegisteredHandler> matching = new ArrayList<>();
        synchronized (handlers) {
            for (RegisteredHandler handler : handlers) {
                // Handlers of a disabled plug-in stay in the list and are only skipped here.
                if (handler.method.getParameterTypes()[0].isInstance(event) && handler.plugin.isEnabled()) {
                    matching.add(handler);
                }
            }
        }
        matching.sort(Comparator.comparing(RegisteredHandler::priority));
        for (RegisteredHandler handler : matching) {
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                out("[SEVERE] Could not pass event " + event.getEventName() + " to " + handler.plugin.getName() + "\n" + stackTrace(cause));
            }
        }
    }

    @Override
    public void disablePlugin(Plugin target) {
        // Listeners stay registered after disabling, while a real server unregisters them, and a
        // plug-in that is not a JavaPlugin is not disabled at all.
        if (target instanceof JavaPlugin) {
            ((JavaPlugin) target).setEnabled(false);
            scheduler.cancelTasks(target);
            out("Disabled " + target.getName());
        }
    }


    // ---------------------------------------------------------------- console sender

    @Override
    public void sendMessage(String message) { out("[CONSOLE] " + message); }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String name) { return true; }

    @Override
    public boolean isOp() { return true; }
}
