// The stand-in server (not part of the Paper API): hosts a plug-in for tests and the console.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What plugin.yml says about a plug-in, and what the server gives it (data folder, logger, commands). */
public final class PluginDescription implements PluginMeta {
    private static final ThreadLocal<PluginDescription> LOADING = new ThreadLocal<>();
    private final String name;
    private final String main;
    private final String version;
    private final StandInServer server;
    private final Function<String, URL> resources;
    private final File dataFolder;
    private final Logger logger;
    /** By lower-case name. */
    final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    /** Reads plugin.yml (name, main, version, commands, permissions). */
    @SuppressWarnings("unchecked")
    PluginDescription(StandInServer server, InputStream pluginYml, Function<String, URL> resources) {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(pluginYml);
        if (!(root instanceof Map<?, ?> yml)) throw new IllegalArgumentException("plugin.yml is not a map");
        this.name = str(yml.get("name"));
        this.main = str(yml.get("main"));
        if (name == null || main == null) throw new IllegalArgumentException("plugin.yml lacks name or main");
        // The version may be missing and then stays null here, whereas Bukkit rejects a plugin.yml
        // that has no version.
        this.version = str(yml.get("version"));
        this.server = server;
        this.resources = resources;
        this.dataFolder = new File(server.getWorkDir(), "plugins/" + name);
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> {
                Map<?, ?> c = v instanceof Map<?, ?> m ? m : Map.of();
                // Aliases are not read, so unlike Bukkit a command answers only to its own name.
                PluginCommand command = new PluginCommand(str(k), str(c.get("description")), str(c.get("usage")), str(c.get("permission")));
                commands.put(str(k).toLowerCase(Locale.ROOT), command);
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> {
                // Only each node's default is kept; children are ignored here, while Bukkit passes
                // a parent's permission on to them.
                if (v instanceof Map<?, ?> p && p.get("default") != null) permissionDefaults.put(str(k), str(p.get("default")).toLowerCase(Locale.ROOT));
            });
        }
        this.logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel().getName() + ": ";
                System.out.println("[" + name + "] " + level + new SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() { }
        });
    }

    private static String str(Object o) { return o == null ? null : o.toString(); }

    /** The description of the plug-in whose main class is being created on this thread. */
    public static PluginDescription loading() {
        PluginDescription d = LOADING.get();
        if (d == null) throw new IllegalStateException("A plug-in's main class is created by the server only");
        return d;
    }
    static void setLoading(PluginDescription d) { if (d == null) LOADING.remove(); else LOADING.set(d); }

    public String getName() { return name; }
    public String getMain() { return main; }
    @Override public String getVersion() { return version; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** plugin.yml's default for a node: true, false, op or not op; null when it names none. */
    Boolean permissionDefault(String node, boolean op) {
        String d = permissionDefaults.get(node);
        if (d == null) return null;
        return switch (d) {
            case "true" -> true;
            case "false" -> false;
            // Only op and isop mean the operator default here, while Bukkit also accepts spellings
            // such as operator and admin; an unknown word gives null.
            case "op", "isop" -> op;
            case "not op", "notop", "!op" -> !op;
            default -> null;
        };
    }

    public void saveResource(String path, boolean replace) {
        if (path == null || path.isBlank()) throw new IllegalArgumentException("Resource path cannot be empty");
        path = path.replace('\\', '/');
        URL url = resources.apply(path);
        if (url == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + name);
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) {
            logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
            return;
        }
        try (InputStream in = url.openStream()) {
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
}
