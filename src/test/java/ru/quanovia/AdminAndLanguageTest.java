/*
 * Tests the help listing, the reload commands with their permission check, the calls switch, and
 * how the language file is chosen and normalised. Each test edits YAML in the data folder, then
 * reloads or restarts, and reads the result from chat, the console or the file.
 */
package ru.quanovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

class AdminAndLanguageTest extends ServerTestBase {

    /**
     * Only writes the file; the plugin sees the new value after a reload, as the call sent right
     * after setCalls(false) shows.
     */
    void setCalls(boolean enabled) throws IOException {
        File file = dataFile("configs/calls.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set("calls.enabled", enabled);
        yaml.save(file);
    }

    String selected() {
        return YamlConfiguration.loadConfiguration(dataFile("configs/language.yml")).getString("language.selected");
    }

    /**
     * Reloading logs a translated message to the console, so the last console line shows which
     * language was loaded.
     */
    String lastConsoleLine() {
        List<String> lines = server.getConsole().getReceived();
        return lines.get(lines.size() - 1);
    }

    @Test
    void helpAndReload() throws IOException {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = officer("Bob");
        List<String> help = type(alice, "/lawrp");
        // Fifteen help lines, and the same list for "/lawrp help", "/lawrphelp" and an unknown
        // subcommand.
        assertEquals(15, help.size());
        assertTrue(help.contains("/lawrp reload - reload plugin") && help.contains("/callpolice <reason>"), help.toString());
        assertEquals(help, type(alice, "/lawrp help"));
        assertEquals(help, type(alice, "/lawrphelp"));
        assertEquals(help, type(alice, "/lawrp what"));

        setCalls(false);
        assertTrue(type(alice, "/lawrp reload").get(0).contains("don't have permission"));
        assertTrue(type(alice, "/hcreload").get(0).contains("don't have permission"));
        assertTrue(type(alice, "/callpolice help me").get(0).contains("has been sent"));
        assertEquals(List.of("[LawRP] Configuration reloaded."), type(bob, "/hcreload"));
        assertEquals(List.of("[LawRP] Calls to Полиция are disabled."), type(alice, "/callpolice help me"));

        setCalls(true);
        // The subcommand is matched without regard to case, and the cooldown from the earlier call
        // outlives the reload.
        assertEquals(List.of("[LawRP] Configuration reloaded."), type(bob, "/lawrp RELOAD"));
        assertTrue(type(alice, "/callpolice help me").get(0).contains("Wait"), "enabled again, cooldown kept");
    }

    @Test
    void detectsServerLocaleOnFirstRun() throws IOException {
        server.disablePlugins();
        assertTrue(dataFile("configs/language.yml").delete());
        // A fresh server over the same work folder enables the plugin again; with language.yml
        // deleted, the server locale de_AT is mapped to de_DE.
        server = new StandInServer(workDir);
        server.setLocale("de_AT");
        enable();
        assertEquals("de_DE", selected());
        assertTrue(type(server.join("Alice"), "/callpolice ab").get(0).contains("Der Grund des Notrufs ist zu kurz."));

        server.disablePlugins();
        // language.yml now exists, so the fr_FR locale is ignored.
        server = new StandInServer(workDir);
        server.setLocale("fr_FR");
        enable();
        assertEquals("de_DE", selected(), "detected only on the first run");
    }

    @Test
    void configuredLanguageIsNormalisedWithFallbacks() throws IOException {
        // configure also reloads, so the normalised value, "FR-fr" turned into "fr_FR", is already
        // written back.
        configure("language", "language.selected", "FR-fr");
        assertEquals("fr_FR", selected());
        assertTrue(lastConsoleLine().contains("Configuration rechargée."));

        // Unknown xx_YY gives way to the fallback "de", which is widened to de_DE.
        configure("language", "language.selected", "xx_YY", "language.fallback", "de");
        assertEquals("de_DE", selected());
        assertTrue(lastConsoleLine().contains("Konfiguration neu geladen."));

        // Even with lang/yy.yml present, neither "xx" nor the fallback "yy" is used, and the
        // selection ends at en_US with English messages.
        Files.copy(dataFile("lang/fr_FR.yml").toPath(), dataFile("lang/yy.yml").toPath());
        configure("language", "language.selected", "xx", "language.fallback", "yy");
        assertEquals("en_US", selected());
        assertTrue(lastConsoleLine().contains("Configuration reloaded."));
    }
}
