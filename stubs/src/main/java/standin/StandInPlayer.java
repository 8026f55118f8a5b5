// The stand-in server (not part of the Paper API): hosts a plug-in for tests and the console.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A player of the stand-in server. The same object stands for the player across quits and rejoins. */
public final class StandInPlayer extends Recipient implements Player {
    /**
     * Fixed at the standing eye height; sneaking or swimming do not change it here.
     */
    private static final double EYE_HEIGHT = 1.62;
    private final StandInServer server;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private volatile List<String> clickCommands = List.of();
    private Location location;
    private Location respawnLocation;
    private GameMode gameMode = GameMode.SURVIVAL;
    private float walkSpeed = 0.2f;
    private float fallDistance;
    private double health = 20.0;
    private boolean online;
    private boolean op;

    StandInPlayer(StandInServer server, String name, Location location) {
        super(name);
        this.server = server;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location.clone();
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    void setOnline(boolean online) { this.online = online; }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean teleport(Location to) { throw new UnsupportedOperationException("Must use teleportAsync while in region threading"); }
    /**
     * Moves the player at once and completes with true, firing no PlayerTeleportEvent as Paper
     * would.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location to) { moveTo(to); return CompletableFuture.completedFuture(true); }
    /** The server itself moves the player. */
    void moveTo(Location to) { location = to.clone(); }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    /** How far the player has fallen since last on the ground (only what was set). */
    public float getFallDistance() { return fallDistance; }

    @Override public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> online ? server.scheduler().add(plugin, task, 1, 0, this, retired) : null;
    }

    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public float getWalkSpeed() { return walkSpeed; }
    @Override public void setWalkSpeed(float speed) {
        if (speed < -1f || speed > 1f) throw new IllegalArgumentException("Walk speed " + speed + " is not between -1 and 1");
        walkSpeed = speed;
    }
    @Override public double getHealth() { return health; }
    @Override public void setHealth(double value) {
        // The maximum is fixed at 20 here, while Bukkit checks against the player's max-health
        // attribute.
        if (value < 0 || value > 20 || Double.isNaN(value)) throw new IllegalArgumentException("Health " + value + " is not between 0 and 20");
        health = value;
    }
    @Override public Location getRespawnLocation() { return respawnLocation == null ? null : respawnLocation.clone(); }
    @Override public void setRespawnLocation(Location at) { respawnLocation = at == null ? null : at.clone(); }
    /** The stand-in has no beds or anchors to check, so force changes nothing. */
    @Override public void setRespawnLocation(Location at, boolean force) { setRespawnLocation(at); }

    /**
     * The sound is only recorded as a received line; location, volume and pitch are ignored.
     */
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { receive("(sound " + sound.name() + ")"); }

    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
    /** An explicit grant (true) or denial (false) of a permission node; null drops it. */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node); else permissions.put(node, value);
    }
    /** Explicit grant or denial, else plugin.yml's default for the node, else operators only. */
    @Override public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node);
        return explicit != null ? explicit : server.defaultPermission(node, op);
    }

    @Override public void sendMessage(Component message) {
        List<String> found = new ArrayList<>();
        collectClicks(message, found);
        if (!found.isEmpty()) clickCommands = List.copyOf(found);
        super.sendMessage(message);
    }
    private static void collectClicks(Component c, List<String> out) {
        ClickEvent e = c.clickEvent();
        if (e != null && e.action() == ClickEvent.Action.RUN_COMMAND) out.add(e.value());
        for (Component child : c.children()) collectClicks(child, out);
    }
    /** The run-command clicks of the newest message that had any, in the message's order. */
    public List<String> getClickCommands() { return clickCommands; }

    private double[] eye() { return new double[] {location.getX(), location.getY() + EYE_HEIGHT, location.getZ()}; }
    private double[] look() { Vector d = location.getDirection(); return new double[] {d.getX(), d.getY(), d.getZ()}; }

    @Override public RayTraceResult rayTraceEntities(int maxDistance) {
        double[] o = eye(), d = look();
        Player best = null;
        double bestT = maxDistance;
        for (Player p : getWorld().getPlayers()) {
            if (p == this) continue;
            Location l = p.getLocation();
            // Only other players count, each as a fixed 0.6 by 1.8 box at their feet, and the
            // result has no hit position or face.
            double t = hitBox(o, d, new double[] {l.getX() - 0.3, l.getY(), l.getZ() - 0.3}, new double[] {l.getX() + 0.3, l.getY() + 1.8, l.getZ() + 0.3});
            if (t >= 0 && t <= bestT) { best = p; bestT = t; }
        }
        return best == null ? null : new RayTraceResult(best, null);
    }

    /** Distance along the ray to the box, or -1 when the ray misses it. */
    private static double hitBox(double[] o, double[] d, double[] min, double[] max) {
        double tMin = 0, tMax = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < min[i] || o[i] > max[i]) return -1;
                continue;
            }
            double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return -1;
        }
        return tMin;
    }

    /** Walks the ray cell by cell (unit cubes) until a non-air block or the distance is reached. */
    @Override public RayTraceResult rayTraceBlocks(double maxDistance) {
        double[] o = eye(), d = look(), tNext = new double[3], tDelta = new double[3];
        int[] cell = new int[3], step = new int[3];
        for (int i = 0; i < 3; i++) {
            cell[i] = (int) Math.floor(o[i]);
            step[i] = d[i] > 0 ? 1 : -1;
            tDelta[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(d[i]);
            tNext[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : (d[i] > 0 ? cell[i] + 1 - o[i] : o[i] - cell[i]) * tDelta[i];
        }
        StandInWorld world = (StandInWorld) getWorld();
        double t = 0;
        while (t <= maxDistance) {
            // Any non-air type stops the ray, fluids included, whereas Bukkit skips fluids by
            // default; the result has no hit position or face.
            if (world.getType(cell[0], cell[1], cell[2]) != Material.AIR) return new RayTraceResult(null, world.getBlockAt(cell[0], cell[1], cell[2]));
            int a = tNext[0] <= tNext[1] && tNext[0] <= tNext[2] ? 0 : tNext[1] <= tNext[2] ? 1 : 2;
            t = tNext[a];
            tNext[a] += tDelta[a];
            cell[a] += step[a];
        }
        return null;
    }

    @Override public boolean equals(Object o) { return o instanceof Player p && p.getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return getName(); }
}
