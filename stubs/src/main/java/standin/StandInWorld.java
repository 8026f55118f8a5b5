// The stand-in server (not part of the Paper API): hosts a plug-in for tests and the console.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A flat world: STONE at y = {@value #FLOOR_Y} and below unless set otherwise, AIR above, plus the blocks set. */
public final class StandInWorld implements World {
    public static final int FLOOR_Y = 63;
    private final StandInServer server;
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    StandInWorld(StandInServer server, String name) { this.server = server; this.name = name; }

    @Override public String getName() { return name; }

    @Override public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    /** Where players join and respawn by default: (0.5, 64, 0.5). */
    public Location getSpawnLocation() { return new Location(this, 0.5, FLOOR_Y + 1, 0.5); }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), y <= FLOOR_Y ? Material.STONE : Material.AIR);
    }

    /**
     * Any y is stored here with no height bounds, unlike a Paper world, which has fixed minimum
     * and maximum heights.
     */
    public void setType(int x, int y, int z, Material type) { blocks.put(List.of(x, y, z), type); }

    /** A block position in a world; its type is read from the world when asked. */
    record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override public Material getType() { return world.getType(x, y, z); }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
    }
}
