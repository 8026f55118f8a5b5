/*
 * Tests fines end to end: issuing, the messages sent, fines.json contents, checking, removal by
 * name or UUID, and reminders. Old fines are made by editing the saved timestamps and restarting;
 * the reminder stage and interval depend on the fine's age in days.
 */
package ru.quanovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class FinesTest extends ServerTestBase {

    static final long MINUTE = 60_000L;
    /**
     * 1440 minutes, 86,400,000 ms.
     */
    static final long DAY = 1440 * MINUTE;

    @Test
    void fineCheckUnfineAndKeepAcrossRestart() throws IOException {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = officer("Bob");
        assertEquals(List.of("[LawRP] Fine issued to Alice."), type(bob, "/fine Alice 50 speeding"));
        // The reason is rewritten in the casing of the allowed list, "speeding" becoming
        // "Speeding".
        assertEquals(List.of("[LawRP] You have been fined 50.", "[LawRP] Reason: Speeding", "[LawRP] Officer: Bob"), alice.getReceived());
        JsonObject saved = JsonParser.parseString(Files.readString(dataFile("fines.json").toPath())).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Alice", saved.get("playerName").getAsString());
        assertEquals("Speeding", saved.get("reason").getAsString());

        restart();
        alice = server.join("Alice");
        List<String> check = type(alice, "/checkfines");
        assertTrue(check.get(1).contains("Amount: 50 Reason: Speeding"), check.toString());
        assertTrue(check.get(2).contains("(0 days ago)"));
        // Names are matched without regard to case.
        assertEquals(List.of("[LawRP] Fine of Alice removed."), console("unfine aLiCe"));
        assertTrue(received(alice, "Your fine has been removed."));
        assertTrue(type(alice, "/checkfines").get(0).contains("You have no fines."));

        console("fine Alice 20 Theft");
        // A fine from the console names "Console" as the officer.
        assertTrue(received(alice, "Officer: Console"));
        bob = officer("Bob");
        // A UUID works as well; when nothing is left, the reply echoes the argument as typed.
        assertEquals(List.of("[LawRP] Fine of Alice removed."), type(bob, "/unfine " + alice.getUniqueId()));
        assertEquals(List.of("[LawRP] " + alice.getUniqueId() + " has no fine."), type(bob, "/unfine " + alice.getUniqueId()));
        // Removing the last fine leaves an empty JSON array in the file.
        assertEquals("[]", Files.readString(dataFile("fines.json").toPath()).trim());
    }

    @Test
    void fineRefusalsAndReasonRules() throws IOException {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = officer("Bob");
        assertTrue(type(alice, "/fine Bob 10 Theft").get(0).contains("don't have permission"));
        assertTrue(type(alice, "/unfine Bob").get(0).contains("don't have permission"));
        assertTrue(type(bob, "/fine Alice 10").get(0).contains("Usage: /fine"));
        assertTrue(type(bob, "/fine Nobody 10 Theft").get(0).contains("Player not found."));
        // Refused: non-numbers, zero, negatives, and 3000000000, which is above the int maximum
        // 2147483647.
        for (String amount : new String[] {"ten", "0", "-5", "3000000000"}) {
            assertEquals(List.of("[LawRP] Invalid amount."), type(bob, "/fine Alice " + amount + " Theft"), amount);
        }
        List<String> invalid = type(bob, "/fine Alice 10 Murder");
        // A header line plus six allowed reasons, the last being "Disturbing the peace".
        assertEquals(7, invalid.size());
        assertTrue(invalid.get(0).contains("Invalid reason. Allowed reasons:"));
        assertEquals("[LawRP] - Disturbing the peace", invalid.get(6));
        assertTrue(type(alice, "/checkfines").get(0).contains("no fines"));

        type(bob, "/fine Alice 10 disturbing THE peace");
        assertTrue(received(alice, "Reason: Disturbing the peace"));
        // One open fine per player; a second is refused.
        assertEquals(List.of("[LawRP] Alice already has a fine."), type(bob, "/fine Alice 99 Theft"));
        assertEquals(List.of("[LawRP] Nobody has no fine."), type(bob, "/unfine Nobody"));

        // An empty allowed list accepts any reason and keeps it exactly as typed.
        configure("fines", "fines.allowed-reasons", List.of());
        StandInPlayer carl = server.join("Carl");
        type(bob, "/fine Carl 5 parking on the lawn");
        assertTrue(received(carl, "Reason: parking on the lawn"));
    }

    /** Each spec is name, fine age in days, minutes since the last reminder (-1: never). */
    void withOldFines(Object... specs) throws IOException {
        for (int i = 0; i < specs.length; i += 3) {
            server.join((String) specs[i]);
            console("fine " + specs[i] + " 50 Theft");
        }
        // The plugins are stopped before the file is edited, so restart loads the edited
        // timestamps.
        server.disablePlugins();
        Path file = dataFile("fines.json").toPath();
        JsonArray fines = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
        long now = System.currentTimeMillis();
        for (JsonElement element : fines) {
            JsonObject fine = element.getAsJsonObject();
            // Names are unique and the other specs are Integers, so indexOf finds the name's slot;
            // its day count and minutes follow at i+1 and i+2.
            int i = List.of(specs).indexOf(fine.get("playerName").getAsString());
            // An extra hour keeps the fine clearly past the day boundary; one day gives now -
            // 86,400,000 - 3,600,000 ms.
            fine.addProperty("issuedTime", now - (Integer) specs[i + 1] * DAY - 60 * MINUTE);
            int minutes = (Integer) specs[i + 2];
            // 0 stands for "never reminded"; otherwise one extra second makes the interval just
            // elapsed, so 30 minutes gives now - 1,801,000 ms.
            fine.addProperty("lastReminder", minutes < 0 ? 0 : now - minutes * MINUTE - 1000);
        }
        Files.writeString(file, fines.toString());
        restart();
        for (int i = 0; i < specs.length; i += 3) {
            server.join((String) specs[i]);
        }
    }

    @Test
    void remindersByStage() throws IOException {
        withOldFines("Alice", 1, -1, "Carl", 6, -1);
        // One minute at 20 ticks per second, plus one tick.
        server.tick(1201);
        // A one-day-old fine is reminded in three chat lines, a six-day-old one with a single
        // title.
        assertEquals(List.of("[LawRP] You have an unpaid fine!", "[LawRP] Amount: 50", "[LawRP] Days unpaid: 1"), server.findPlayer("Alice").getReceived());
        assertEquals(List.of("(title) Unpaid fine | 50 - 6 days"), server.findPlayer("Carl").getReceived());
    }

    @Test
    void reminderWaitsForTheStageInterval() throws IOException {
        // Alice: day 1, 30 minutes ago; Carl: day 5, 10 minutes ago; Dave: day 2, 30 minutes ago.
        withOldFines("Alice", 1, 30, "Carl", 5, 10, "Dave", 2, 30);
        server.tick(1201);
        assertTrue(server.findPlayer("Alice").getReceived().isEmpty(), "day 1: every 60 minutes");
        assertEquals(3, server.findPlayer("Carl").getReceived().size(), "day 5: every 10 minutes, by chat");
        assertEquals(3, server.findPlayer("Dave").getReceived().size(), "day 2: every 30 minutes");
        // Another minute brings Dave nothing, because his reminder has just reset the 30-minute
        // wait.
        server.tick(1200);
        assertEquals(3, server.findPlayer("Dave").getReceived().size(), "a reminder restarts the interval");
    }
}
