// The stand-in server (not part of the Paper API): hosts a plug-in for tests and the console.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.command.CommandSender;

/**
 * Someone who receives messages: each is printed to standard output as "[Name] text" with the
 * colour codes removed, and kept (without the prefix) in {@link #getReceived()}.
 */
public abstract class Recipient implements CommandSender {
    private final String name;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    protected Recipient(String name) { this.name = name; }

    @Override public String getName() { return name; }

    /** Every line received so far, in order, as plain text. */
    public List<String> getReceived() { return received; }

    /** The text of a component without colours or formatting. */
    public static String plain(Component component) {
        return component == null ? "" : strip(LegacyComponentSerializer.legacySection().serialize(component));
    }

    /** Removes the colour codes (§ and the character after it). */
    public static String strip(String text) {
        // Drops any character after §, where Bukkit's ChatColor.stripColor removes only valid
        // colour and format codes.
        return text == null ? "" : text.replaceAll("§[\\s\\S]?", "");
    }

    /** Prints and records a text; each of its lines is one received line. */
    protected void receive(String text) {
        for (String line : strip(text).split("\n", -1)) {
            received.add(line);
            System.out.println("[" + name + "] " + line);
        }
    }

    @Override public void sendMessage(String message) { receive(message); }
    @Override public void sendMessage(Component message) { receive(plain(message)); }
    @Override public void showTitle(Title title) { receive("(title) " + plain(title.title()) + " | " + plain(title.subtitle())); }
}
