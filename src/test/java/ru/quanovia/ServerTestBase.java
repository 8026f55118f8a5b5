package ru.quanovia;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Recipient;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Runs the plug-in on the stand-in server in a fresh folder, loaded from the plugin.yml on the
 * test classpath as the server loads it. Players act only through the server.
 */
abstract class ServerTestBase {

    static final Material I = Material.IRON_INGOT;
    static final Material C = Material.IRON_BARS;
    static final Material H = Material.IRON_NUGGET;
    static final Material T = Material.TRIPWIRE_HOOK;

    @TempDir
    File workDir;
    StandInServer server;
    QuanoviaPlugin plugin;

    @BeforeEach
    void startServer() throws IOException {
        server = new StandInServer(workDir);
        // Set before enable so the plug-in starts under en_US.
        server.setLocale("en_US");
        enable();
    }

    @AfterEach
    void stopServer() {
        server.disablePlugins();
    }

    void enable() throws IOException {
        plugin = (QuanoviaPlugin) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugin(plugin);
    }

    /** Stops the server and starts a new one on the same folder; players must join again. */
    void restart() throws IOException {
        server.disablePlugins();
        // Same folder, so the new plug-in reads what the disable saved.
        server = new StandInServer(workDir);
        enable();
    }

    File dataFile(String path) {
        return new File(workDir, "plugins/LawRPPlugin/" + path);
    }

    /** Writes settings into configs/<id>.yml (path, value pairs), then the console runs /lawrp reload. */
    void configure(String id, Object... pathsAndValues) throws IOException {
        File file = dataFile("configs/" + id + ".yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Values come in path, value pairs; an odd count throws at i + 1.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        yaml.save(file);
        // Saved before the reload so the plug-in reads the new values.
        server.consoleCommand("lawrp reload");
    }

    StandInPlayer officer(String name) {
        StandInPlayer player = server.join(name);
        player.setOp(true);
        return player;
    }

    /** Crafts the handcuffs from the default recipe; they land in the main hand of an empty inventory. */
    void craftHandcuffs(StandInPlayer player) {
        // Nine cells in row order: I C I, H T H, I C I.
        server.craft(player, I, C, I, H, T, H, I, C, I);
    }

    /** The player types the command line; answers the lines the player received meanwhile. */
    List<String> type(StandInPlayer player, String line) {
        // Counts the old lines first so only this command's answers are returned.
        int from = player.getReceived().size();
        server.playerCommand(player, line);
        // Copied because subList is a live view of the received list.
        return List.copyOf(player.getReceived().subList(from, player.getReceived().size()));
    }

    /** The console runs the command line; answers the lines the console received meanwhile. */
    List<String> console(String line) {
        int from = server.getConsole().getReceived().size();
        server.consoleCommand(line);
        List<String> received = server.getConsole().getReceived();
        return List.copyOf(received.subList(from, received.size()));
    }

    /**
     * Searches all received lines, not only those of the latest command.
     */
    static boolean received(Recipient recipient, String fragment) {
        return recipient.getReceived().stream().anyMatch(line -> line.contains(fragment));
    }
}
