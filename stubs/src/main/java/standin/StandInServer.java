// The stand-in server (not part of the Paper API): hosts a plug-in for tests and the console.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: one flat world "world", players that join, type commands, move, hit and
 * click, and plug-ins loaded from jars or from a class loader. Time passes only through
 * {@link #tick(int)}. Everything a player or the console receives is printed as "[Name] text".
 */
public final class StandInServer implements Server, PluginManager {
    private final File workDir;
    private final StandInWorld world;
    private final ConsoleSender console = new ConsoleSender();
    private final Scheduler scheduler = new Scheduler(this);
    private final Map<JavaPlugin, PluginDescription> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new LinkedHashSet<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<NamespacedKey, ShapedRecipe> recipes = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private String locale = Locale.getDefault().toString();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {
    }

    /** A server working in the given folder (plug-ins keep their data in plugins/&lt;name&gt;/ there). */
    public StandInServer(File workDir) {
        this.workDir = workDir.getAbsoluteFile();
        this.world = new StandInWorld(this, "world");
        Bukkit.setServer(this);
    }

    public File getWorkDir() { return workDir; }
    /** The world "world". */
    public StandInWorld getMainWorld() { return world; }
    public ConsoleSender getConsole() { return console; }
    @Override public CommandSender getConsoleSender() { return console; }
    @Override public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }
    Scheduler scheduler() { return scheduler; }

    // ---- plug-ins ----

    /** Loads the plug-in in a jar (its plugin.yml and classes); it still has to be enabled. */
    public JavaPlugin loadPlugin(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        return load(loader, loader::findResource);
    }

    /** Loads the plug-in whose plugin.yml and classes the class loader has (e.g. a test's own classpath). */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException {
        return load(loader, loader::getResource);
    }

    private JavaPlugin load(ClassLoader loader, Function<String, URL> resources) throws IOException {
        URL yml = resources.apply("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml found");
        PluginDescription d;
        try (InputStream in = yml.openStream()) {
            d = new PluginDescription(this, in, resources);
        }
        PluginDescription.setLoading(d);
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugins.put(plugin, d);
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IOException("Cannot create main class " + d.getMain() + " of " + d.getName(), e);
        } finally {
            PluginDescription.setLoading(null);
        }
    }

    public List<JavaPlugin> getPlugins() { return new ArrayList<>(plugins.keySet()); }
    public boolean isEnabled(Plugin plugin) { return enabled.contains(plugin); }

    /** Registers the plug-in's commands and calls onEnable; a plug-in that throws is disabled again. */
    public void enablePlugin(JavaPlugin plugin) {
        if (enabled.contains(plugin)) return;
        PluginDescription d = plugins.get(plugin);
        // A name another plug-in already holds stays with that plug-in; Bukkit also registers each
        // command under the plug-in's name as a prefix.
        d.commands.forEach(commands::putIfAbsent);
        enabled.add(plugin);
        System.out.println("[Server] Enabling " + d.getName() + " v" + d.getVersion());
        try {
            plugin.onEnable();
        } catch (Throwable e) {
            System.out.println("[Server] Error enabling " + d.getName() + ": " + e);
            e.printStackTrace();
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plug-in's tasks, listeners and commands. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!enabled.contains(plugin)) return;
        PluginDescription d = plugins.get(plugin);
        System.out.println("[Server] Disabling " + d.getName());
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            System.out.println("[Server] Error disabling " + d.getName() + ": " + e);
            e.printStackTrace();
        }
        enabled.remove(plugin);
        scheduler.cancelAll(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
        commands.values().removeIf(c -> d.commands.containsValue(c));
    }

    /** Disables every enabled plug-in, the last enabled first. */
    public void disablePlugins() {
        List<JavaPlugin> list = new ArrayList<>(plugins.keySet());
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    boolean defaultPermission(String node, boolean op) {
        // Child permissions are not followed, unlike Bukkit, where a granted parent passes its
        // children on.
        for (Plugin p : enabled) {
            Boolean b = plugins.get(p).permissionDefault(node, op);
            if (b != null) return b;
        }
        return op;
    }

    // ---- events ----

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info));
        }
    }

    @Override public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>();
        for (Handler h : handlers) if (h.type().isInstance(event)) list.add(h);
        list.sort(Comparator.comparing(h -> h.info().priority()));
        for (Handler h : list) {
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                System.out.println("[Server] Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean fire(Event event) {
        callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    // ---- Server ----

    @Override public PluginManager getPluginManager() { return this; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }

    @Override public Player getPlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.isOnline() && p.getUniqueId().equals(id)) return p;
        return null;
    }
    @Override public Player getPlayerExact(String name) {
        StandInPlayer p = name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.isOnline() ? p : null;
    }
    @Override public Collection<StandInPlayer> getOnlinePlayers() {
        List<StandInPlayer> out = new ArrayList<>();
        for (StandInPlayer p : players.values()) if (p.isOnline()) out.add(p);
        return out;
    }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    @Override public boolean addRecipe(ShapedRecipe recipe) {
        if (recipes.containsKey(recipe.getKey())) throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.getKey());
        recipes.put(recipe.getKey(), recipe);
        return true;
    }
    @Override public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    // ---- players ----

    /** A player who has joined before (online or not), else null. */
    public StandInPlayer findPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /** The player comes online (at the world's spawn the first time, else where they left) and PlayerJoinEvent fires. */
    public StandInPlayer join(String name) {
        StandInPlayer p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name, world.getSpawnLocation()));
        if (p.isOnline()) throw new IllegalStateException(name + " is already online");
        p.setOnline(true);
        System.out.println("[Server] " + p.getName() + " joined");
        callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** PlayerQuitEvent fires, then the player is offline. */
    public void quit(Player player) {
        callEvent(new PlayerQuitEvent(player));
        ((StandInPlayer) player).setOnline(false);
        System.out.println("[Server] " + player.getName() + " left");
    }

    /**
     * The player types a line starting with "/": PlayerCommandPreprocessEvent, then, unless
     * cancelled, the command. Answers whether the command ran.
     */
    public boolean playerCommand(Player player, String line) {
        if (!line.startsWith("/")) throw new IllegalArgumentException("A command line starts with /: " + line);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
        return fire(event) && dispatch(player, event.getMessage().substring(1));
    }

    /** The console runs a command line (no slash). Answers whether the command ran. */
    public boolean consoleCommand(String line) { return dispatch(console, line.startsWith("/") ? line.substring(1) : line); }

    /**
     * Runs a command line (without its slash) for a sender: unknown commands and missing
     * permissions are told to the sender; an executor answering false shows the usage.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split(" +");
        String label = parts[0];
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (label.isEmpty() || command == null) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("You do not have permission to use /" + label + ".");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // A command with no executor shows its usage; Bukkit calls the owning plug-in's
            // onCommand instead.
            if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, label, args)) {
                if (!command.getUsage().isEmpty()) sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable e) {
            sender.sendMessage("An internal error occurred while running /" + label + ": " + e);
            e.printStackTrace();
        }
        return true;
    }

    /** The player clicks the n-th (from 1) run-command part of the newest message that had any. */
    public boolean click(Player player, int n) {
        List<String> clicks = ((StandInPlayer) player).getClickCommands();
        if (n < 1 || n > clicks.size()) throw new IllegalArgumentException(player.getName() + " has no clickable part " + n);
        String cmd = clicks.get(n - 1);
        return playerCommand(player, cmd.startsWith("/") ? cmd : "/" + cmd);
    }

    /** PlayerMoveEvent from where the player is to the target; unless cancelled the player ends at the event's "to". */
    public boolean move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to.clone());
        if (!fire(event) || event.getTo() == null) return false;
        ((StandInPlayer) player).moveTo(event.getTo());
        return true;
    }

    /** EntityDamageByEntityEvent; unless cancelled the victim loses one health point. */
    public boolean hit(Player attacker, Player victim) {
        if (!fire(new EntityDamageByEntityEvent(attacker, victim))) return false;
        victim.setHealth(Math.max(0, victim.getHealth() - 1));
        return true;
    }

    /** One arm swing (a click): PlayerAnimationEvent. */
    public boolean swing(Player player) { return fire(new PlayerAnimationEvent(player)); }

    /**
     * Crafts from a 3x3 grid (row by row, AIR or null for empty) against the registered shaped
     * recipes; the result goes into the player's inventory and is answered, or null if none match.
     */
    public ItemStack craft(Player player, Material... grid) {
        if (grid.length != 9) throw new IllegalArgumentException("A crafting grid has 9 cells");
        for (ShapedRecipe r : recipes.values()) {
            if (matches(r, grid)) {
                ItemStack result = r.getResult();
                player.getInventory().addItem(result.clone());
                return result;
            }
        }
        return null;
    }

    private static boolean matches(ShapedRecipe recipe, Material[] grid) {
        String[] shape = recipe.getShape();
        if (shape.length == 0) return false;
        Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        int rows = shape.length, cols = shape[0].length();
        for (int dr = 0; dr + rows <= 3; dr++) {
            for (int dc = 0; dc + cols <= 3; dc++) {
                for (boolean mirror : new boolean[] {false, true}) {
                    boolean ok = true;
                    for (int i = 0; i < 9 && ok; i++) {
                        int r = i / 3 - dr, c = i % 3 - dc;
                        if (mirror) c = cols - 1 - c;
                        RecipeChoice want = r >= 0 && r < rows && c >= 0 && c < cols ? choices.get(shape[r].charAt(c)) : null;
                        Material have = grid[i] == null ? Material.AIR : grid[i];
                        ok = want == null ? have == Material.AIR : have != Material.AIR && want.test(new ItemStack(have));
                    }
                    if (ok) return true;
                }
            }
        }
        return false;
    }

    public void setBlock(World world, int x, int y, int z, Material type) { ((StandInWorld) world).setType(x, y, z, type); }

    /** BlockBreakEvent; unless cancelled the block becomes AIR. */
    public boolean breakBlock(Player player, int x, int y, int z) {
        if (!fire(new BlockBreakEvent(player))) return false;
        setBlock(player.getWorld(), x, y, z, Material.AIR);
        return true;
    }

    /** BlockPlaceEvent; unless cancelled the block is set. */
    public boolean placeBlock(Player player, int x, int y, int z, Material type) {
        if (!fire(new BlockPlaceEvent(player))) return false;
        setBlock(player.getWorld(), x, y, z, type);
        return true;
    }

    /** PlayerInteractEvent (using the held item); answers whether it went ahead. */
    public boolean use(Player player) { return fire(new PlayerInteractEvent(player)); }

    /** PlayerDropItemEvent; unless cancelled the held item is dropped (gone from the hand). */
    public boolean drop(Player player) {
        if (!fire(new PlayerDropItemEvent(player))) return false;
        player.getInventory().setItemInMainHand(null);
        return true;
    }

    /** InventoryOpenEvent; answers whether the inventory opened. */
    public boolean openInventory(Player player) { return fire(new InventoryOpenEvent(player)); }

    /** The player dies and respawns: PlayerRespawnEvent (at their respawn location, else the world's spawn), then full health there. */
    public void die(Player player) {
        Location at = player.getRespawnLocation() != null ? player.getRespawnLocation() : world.getSpawnLocation();
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, at);
        callEvent(event);
        ((StandInPlayer) player).moveTo(event.getRespawnLocation());
        player.setHealth(20);
        player.setFallDistance(0);
    }

    // ---- time ----

    /** Advances n ticks (no waiting), running the tasks that fall due. */
    public void tick(int n) { for (int i = 0; i < n; i++) scheduler.tick(); }
    public long getCurrentTick() { return scheduler.currentTick(); }
}
