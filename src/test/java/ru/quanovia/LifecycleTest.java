/*
 * Runs one plug-in lifecycle end to end. The first enable writes six configs and four language
 * files into the empty folder. A crafted item and a plugin.yml command then both work. Disabling
 * writes fines.json, and a restart on the same folder reads the fine back.
 */
package ru.quanovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class LifecycleTest extends ServerTestBase {

    @Test
    void enablesIntoAnEmptyFolderAndSavesOnDisable() throws IOException {
        for (String id : new String[] {"language", "quanovia", "calls", "fines", "webhook", "documents"}) {
            assertTrue(dataFile("configs/" + id + ".yml").isFile(), id);
        }
        for (String code : new String[] {"ru_RU", "en_US", "de_DE", "fr_FR"}) {
            assertTrue(dataFile("lang/" + code + ".yml").isFile(), code);
        }
        assertEquals("en_US", YamlConfiguration.loadConfiguration(dataFile("configs/language.yml")).getString("language.selected"));

        StandInPlayer bob = officer("Bob");
        craftHandcuffs(bob);
        assertTrue(plugin.isQuanovia(bob.getInventory().getItemInMainHand()), "the recipe is registered");
        assertTrue(type(bob, "/checkfines").get(0).contains("You have no fines"), "a plugin.yml command reaches its executor");

        console("fine Bob 50 Theft");
        // Deleting the file first proves that the content checked below comes from the save on
        // disable, not from an earlier write.
        Files.delete(dataFile("fines.json").toPath());
        server.disablePlugins();
        assertTrue(Files.readString(dataFile("fines.json").toPath()).contains("Theft"), "disabling saves");

        // Restart builds a new server, so Bob joins again and the old player object is no longer
        // used.
        restart();
        assertTrue(type(server.join("Bob"), "/checkfines").toString().contains("Theft"), "saved data is loaded");
    }
}
