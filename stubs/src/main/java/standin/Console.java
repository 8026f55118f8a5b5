// This is the stand-in server's console (not part of the Paper API): it starts the stand-in server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Started in a working folder: loads and enables every jar in ./plugins, then reads lines from
 * standard input until "stop" or the end of input, and disables the plug-ins.
 */
public final class Console {
    private final StandInServer server;

    private Console(StandInServer server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    server.enablePlugin(server.loadPlugin(jar));
                } catch (Exception e) {
                    System.out.println("[Server] Cannot load " + jar.getName() + ": " + e.getMessage());
                }
            }
        }
        System.out.println("[Server] Ready");
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop")) break;
            try {
                console.run(line);
            } catch (RuntimeException e) {
                System.out.println("[Server] Error: " + e.getMessage());
            }
        }
        server.disablePlugins();
        System.out.println("[Server] Stopped");
        System.out.flush();
        System.exit(0);
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = known(name);
        if (!p.isOnline()) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    private static void report(StandInPlayer p, String text) { System.out.println("[" + p.getName() + "] (" + text + ")"); }

    private static Material material(String name) { return Material.valueOf(name.toUpperCase(Locale.ROOT)); }

    /** Ticks in real time, 20 a second. */
    private void waitTicks(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            Thread.sleep(50);
            server.tick(1);
        }
    }

    private void run(String line) throws InterruptedException {
        int colon = line.indexOf(": /");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            server.playerCommand(online(line.substring(0, colon)), line.substring(colon + 2));
            return;
        }
        String[] w = line.split("\\s+");
        String cmd = w[0].toLowerCase(Locale.ROOT);
        StandInPlayer p;
        switch (cmd) {
            case "join" -> server.join(w[1]);
            case "op" -> { p = known(w[1]); p.setOp(true); report(p, "op"); }
            case "perm" -> {
                p = known(w[1]);
                boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                p.setPermission(w[2], value);
                report(p, "permission " + w[2] + " " + value);
            }
            case "click" -> server.click(online(w[1]), Integer.parseInt(w[2]));
            case "move" -> {
                p = online(w[1]);
                Location at = p.getLocation();
                float yaw = w.length >= 7 ? Float.parseFloat(w[5]) : at.getYaw();
                float pitch = w.length >= 7 ? Float.parseFloat(w[6]) : at.getPitch();
                Location to = new Location(p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), yaw, pitch);
                if (!server.move(p, to)) report(p, "move cancelled");
            }
            case "hit" -> {
                p = online(w[1]);
                if (!server.hit(p, online(w[2]))) report(p, "hit cancelled");
            }
            case "swing" -> {
                p = online(w[1]);
                int n = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                for (int i = 0; i < n; i++) {
                    if (i > 0) waitTicks(1);
                    server.swing(p);
                }
            }
            case "craft" -> {
                p = online(w[1]);
                if (w.length != 11) throw new IllegalArgumentException("craft NAME and 9 materials");
                Material[] grid = new Material[9];
                for (int i = 0; i < 9; i++) grid[i] = material(w[i + 2]);
                ItemStack item = server.craft(p, grid);
                if (item == null) {
                    report(p, "nothing crafted");
                } else {
                    ItemMeta meta = item.getItemMeta();
                    String name = meta == null || meta.displayName() == null ? "" : " " + Recipient.plain(meta.displayName());
                    report(p, "crafted " + item.getType() + name);
                }
            }
            case "block" -> {
                Material m = material(w[4]);
                server.setBlock(server.getMainWorld(), Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), m);
                System.out.println("[Server] (block " + w[1] + " " + w[2] + " " + w[3] + " " + m + ")");
            }
            case "break" -> {
                p = online(w[1]);
                report(p, server.breakBlock(p, Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])) ? "broke block" : "break cancelled");
            }
            case "place" -> {
                p = online(w[1]);
                report(p, server.placeBlock(p, Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), material(w[5])) ? "placed block" : "place cancelled");
            }
            case "use" -> { p = online(w[1]); report(p, server.use(p) ? "used item" : "use cancelled"); }
            case "drop" -> { p = online(w[1]); report(p, server.drop(p) ? "dropped item" : "drop cancelled"); }
            case "inventory" -> { p = online(w[1]); report(p, server.openInventory(p) ? "opened inventory" : "inventory cancelled"); }
            case "health" -> { p = online(w[1]); p.setHealth(Double.parseDouble(w[2])); report(p, "health " + p.getHealth()); }
            case "die" -> { p = online(w[1]); server.die(p); report(p, "respawned at " + p.getLocation()); }
            case "status" -> {
                p = known(w[1]);
                report(p, "status " + (p.isOnline() ? "online" : "offline") + ", at " + p.getLocation() + ", " + p.getGameMode()
                        + ", walk speed " + p.getWalkSpeed() + ", health " + p.getHealth());
            }
            case "quit" -> server.quit(online(w[1]));
            case "wait" -> waitTicks((int) Math.round(Double.parseDouble(w[1]) * 20));
            default -> server.consoleCommand(line);
        }
    }

    private StandInPlayer known(String name) {
        StandInPlayer p = server.findPlayer(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name);
        return p;
    }
}
