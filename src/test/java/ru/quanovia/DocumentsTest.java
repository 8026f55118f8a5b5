/*
 * Tests issuing passports, residence permits and third-department IDs, storing them in
 * documents.yml, and showing them to another player. A show is an offer the viewer accepts or
 * declines through clickable commands; it expires, is dropped when the owner quits, and is checked
 * for page, distance and recipient.
 */
package ru.quanovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class DocumentsTest extends ServerTestBase {

    StandInPlayer ann;
    StandInPlayer bob;

    /**
     * Also called after restart, which leaves no players online.
     */
    @BeforeEach
    void players() {
        ann = server.join("Ann");
        bob = server.join("Bob");
    }

    /** The owner offers with the command line, the viewer clicks button n; answers what the viewer then received. */
    String show(String line, int n) {
        type(ann, line);
        // Remembers how many messages Bob already had, so only what the click produced is
        // returned.
        int from = bob.getReceived().size();
        server.click(bob, n);
        return String.join("\n", bob.getReceived().subList(from, bob.getReceived().size()));
    }

    @Test
    void createdDocumentsAreStoredAndLoadedAfterRestart() throws IOException {
        assertTrue(console("createpassport Ann Smith Anna 25 Human 170 60").get(0).contains("Passport issued to Ann"));
        assertTrue(received(ann, "You have been issued a passport"));
        // A player needs officer rights for this command; the console needs none.
        assertTrue(type(officer("Op"), "/createresidence Ann Smith Anna 40 -10 64 20").get(0).contains("registered for Ann"));
        assertTrue(console("createthird Ann Smith Anna Senior Lieutenant").get(0).contains("ID issued to Ann"));
        // The layout is passports.<uuid>.<field>, residences.<uuid>.<index>.<field> with a
        // zero-based index, and third.<uuid>.rank.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(dataFile("documents.yml"));
        String id = ann.getUniqueId().toString();
        assertEquals(170, yml.getInt("passports." + id + ".height"));
        assertEquals(-10, yml.getInt("residences." + id + ".0.x"));
        assertEquals("Senior Lieutenant", yml.getString("third." + id + ".rank"));

        restart();
        players();
        // These are read back from documents.yml after the restart.
        assertTrue(show("/passport Bob", 1).contains("PASSPORT\nNickname: Ann\nName: Smith Anna\nAge: 25 Race: Human\nHeight: 170 Weight: 60"));
        assertTrue(show("/residence Bob", 1).contains("RESIDENCE PERMIT (1/1)\nName: Smith Anna\nSize: 40\nLocation: -10 64 20"));
        assertTrue(show("/third Bob", 1).contains("Rank: Senior Lieutenant"));
        // A player holds at most one passport.
        assertTrue(console("createpassport Ann A B 1 Elf 2 3").get(0).contains("already has"));
    }

    @Test
    void offerIsAcceptedDeclinedExpiresOrDroppedOnQuit() {
        console("createpassport Ann Smith Anna 25 Human 170 60");
        assertTrue(type(ann, "/passport Bob").get(0).contains("You offered your passport to Bob"));
        assertTrue(received(bob, "Ann offers to show you a passport."));
        List<String> clicks = bob.getClickCommands();
        // Button 1 accepts and button 2 declines.
        assertTrue(clicks.get(0).startsWith("/doc-accept ") && clicks.get(1).startsWith("/doc-decline "), clicks.toString());
        int from = bob.getReceived().size();
        server.click(bob, 1);
        assertTrue(bob.getReceived().subList(from, bob.getReceived().size()).containsAll(List.of("PASSPORT", "Name: Smith Anna")));
        assertTrue(received(ann, "Bob viewed your passport."));

        assertFalse(show("/passport Bob", 2).contains("PASSPORT"));
        assertTrue(received(ann, "Bob declined your document."));

        type(ann, "/passport Bob");
        // The offer lasts 600 ticks: nothing after 599, and both sides are told at the 600th.
        server.tick(599);
        assertFalse(received(bob, "offer has expired"));
        server.tick(1);
        assertTrue(received(ann, "offer has expired") && received(bob, "offer has expired"));

        type(ann, "/passport Bob");
        // When the owner quits the offer is dropped with no expiry message; Bob's later click
        // finds nothing.
        server.quit(ann);
        int size = bob.getReceived().size();
        server.tick(600);
        assertEquals(size, bob.getReceived().size());
        server.click(bob, 1);
        assertTrue(received(bob, "This offer is invalid or no longer exists."));
    }

    @Test
    void creationRefusals() throws IOException {
        // With a limit of 1 the second permit is refused; setting 0 lets the next one through.
        configure("documents", "documents.residence.max-per-player", 1);
        console("createresidence Ann A B 1 2 3 4");
        assertTrue(console("createresidence Ann A B 1 2 3 4").get(0).contains("Residence permit limit reached (1)"));
        configure("documents", "documents.residence.max-per-player", 0);
        assertTrue(console("createresidence Ann A B 1 2 3 4").get(0).contains("registered for Ann"));
        console("createthird Ann A B Rank");
        assertTrue(console("createthird Ann A B Rank").get(0).contains("already has"));
        // Age and weight must be whole numbers, so "x" and "3.5" are both refused.
        assertTrue(console("createpassport Bob A B x Elf 2 3").get(0).contains("Numbers expected"));
        assertTrue(console("createpassport Bob A B 1 Elf 2 3.5").get(0).contains("Numbers expected"));
        assertTrue(console("createresidence Bob A B 1 2 3 z").get(0).contains("Numbers expected"));
        assertTrue(type(bob, "/passport Ann").get(0).contains("You don't have this document."));
        assertTrue(type(bob, "/residence Ann").get(0).contains("You don't have this document."));

        // The switch blocks creating and showing alike.
        configure("documents", "documents.enabled", false);
        assertTrue(console("createpassport Bob A B 1 Elf 2 3").get(0).contains("Documents are disabled."));
        assertTrue(type(ann, "/third Bob").get(0).contains("Documents are disabled."));
    }

    @Test
    void offerPagesDistanceAndForeignClicks() {
        console("createresidence Ann A B 1 2 3 4");
        console("createresidence Ann A B 9 2 3 4");
        console("createthird Ann Smith Anna Captain");
        // A numeric page outside 1-2 is reported to the viewer only after accepting, while the
        // non-numeric "two" below is refused to the owner at once.
        assertTrue(show("/residence Bob 0", 1).contains("Invalid page. Pages: 1-2."));
        assertTrue(show("/residence Bob 3", 1).contains("Invalid page. Pages: 1-2."));
        // Page 2 is the second permit in creation order, the one of size 9.
        assertTrue(show("/residence Bob 2", 1).contains("RESIDENCE PERMIT (2/2)\nName: A B\nSize: 9"));
        assertTrue(type(ann, "/residence Bob two").get(0).contains("The page must be a number."));
        // Page 2 of the ID shows only the general text; page 5 shows name and rank.
        assertTrue(show("/third Bob 2", 1).contains("THIRD DEPARTMENT\nThe bearer acts on behalf of the Third Department."));
        assertTrue(show("/third Bob 5", 1).contains("THIRD DEPARTMENT\nName: Smith Anna\nRank: Captain"));

        // With Ann at her join point, an offer reaches Bob at x 8.5 but not at x 8.6.
        server.move(bob, new Location(server.getMainWorld(), 8.5, 64, 0.5));
        assertTrue(type(ann, "/third Bob").get(0).contains("You offered"));
        server.move(bob, new Location(server.getMainWorld(), 8.6, 64, 0.5));
        assertTrue(type(ann, "/third Bob").get(0).contains("The player is too far away."));

        server.move(bob, new Location(server.getMainWorld(), 2, 64, 0.5));
        type(ann, "/third Bob");
        StandInPlayer carl = server.join("Carl");
        // Carl runs the accept command from Bob's buttons and is refused; Bob's own click
        // afterwards is refused too.
        assertTrue(type(carl, bob.getClickCommands().get(0)).get(0).contains("This offer is invalid"));
        server.click(bob, 1);
        assertTrue(bob.getReceived().get(bob.getReceived().size() - 1).contains("This offer is invalid"));
    }
}
