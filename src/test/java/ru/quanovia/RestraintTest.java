/*
 * Tests restraining a player: by name or by look, the actions it blocks and the config switches
 * that lift each block, the pull toward the officer, and persistence across rejoin and restart. It
 * also tests escaping by swinging. Bob is made an operator, and Alice is the usual target.
 */
package ru.quanovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class RestraintTest extends ServerTestBase {

    StandInPlayer bob;
    StandInPlayer alice;

    /**
     * All players are placed on one line at x 0.5 and height 64, so only their z differs.
     */
    Location at(double z) {
        return new Location(server.getMainWorld(), 0.5, 64, z);
    }

    void restrainAlice() {
        bob = officer("Bob");
        alice = server.join("Alice");
        type(bob, "/restrain Alice");
    }

    /**
     * Restrained means adventure mode, walk speed 0.08 and no breaking of the block under the
     * origin; released means survival, the default 0.2 and breaking allowed.
     */
    void assertRestrained(boolean restrained) {
        assertEquals(restrained ? GameMode.ADVENTURE : GameMode.SURVIVAL, alice.getGameMode());
        assertEquals(restrained ? 0.08f : 0.2f, alice.getWalkSpeed());
        assertEquals(!restrained, server.breakBlock(alice, 0, 63, 0));
    }

    /**
     * Searches the list's toString, so the text may sit in any line the player got for that
     * command.
     */
    boolean says(StandInPlayer p, String line, String text) {
        return type(p, line).toString().contains(text);
    }

    @Test
    void restrainsByNameOrThePlayerLookedAt() {
        bob = officer("Bob");
        alice = server.join("Alice");
        StandInPlayer carol = server.join("Carol");
        server.move(alice, at(2));
        server.move(carol, at(-1));
        // Alice at z 2 and Carol at z -1 stand on opposite sides of Bob along z, and the nameless
        // command picks Alice, the one in his look direction.
        assertTrue(says(bob, "/restrain", "You restrained Alice"));
        assertTrue(received(alice, "You have been restrained") && received(alice, "* Bob restrains Alice."));
        assertTrue(says(bob, "/restrain Carol", "You restrained Carol"));
        assertTrue(received(carol, "You have been restrained"));
        assertRestrained(true);
    }

    @Test
    void restraintCancelsRestrictedActionsUnlessSwitchedOn() throws IOException {
        restrainAlice();
        assertRestrained(true);
        assertFalse(server.placeBlock(alice, 0, 64, 3, Material.STONE));
        assertFalse(server.use(alice) || server.drop(alice) || server.openInventory(alice) || server.hit(alice, bob));
        assertFalse(server.playerCommand(alice, "/checkfines"));
        assertTrue(says(alice, "/me waves", "Unknown command: me"));
        // Each switch lifts only its own restriction; placing, dropping and hitting stay blocked
        // afterward.
        configure("quanovia", "restrictions.can-break-blocks", true, "restrictions.can-use-items", true,
                "restrictions.can-open-inventory", true, "restrictions.can-run-commands", true);
        assertTrue(server.breakBlock(alice, 0, 63, 0) && server.use(alice) && server.openInventory(alice));
        assertTrue(server.playerCommand(alice, "/checkfines"));
        assertFalse(server.placeBlock(alice, 0, 64, 3, Material.STONE) || server.drop(alice) || server.hit(alice, bob));
        // /unhandcuff also releases a /restrain.
        type(bob, "/unhandcuff Alice");
        assertRestrained(false);
    }

    @Test
    void restrainedPlayerFollowsTheArrester() {
        restrainAlice();
        server.move(bob, at(10.5));
        // Nothing moves in the first 7 ticks. By tick 12 Alice has been placed at z 9.6, 0.9 short
        // of Bob at 10.5, so the pull fires between tick 8 and tick 12 and leaves a gap.
        server.tick(7);
        assertEquals(0.5, alice.getLocation().getZ());
        server.tick(5);
        assertEquals(9.6, alice.getLocation().getZ(), 1e-9);
    }

    @Test
    void restraintIsKeptAcrossRejoinAndRestart() throws IOException {
        restrainAlice();
        // The restraint survives a quit and rejoin; the restart below shows it was also written to
        // disk.
        server.quit(alice);
        server.join("Alice");
        assertFalse(server.breakBlock(alice, 0, 63, 0));
        restart();
        bob = officer("Bob");
        alice = server.join("Alice");
        assertRestrained(true);
        assertTrue(says(bob, "/unhandcuff Alice", "You released Alice"));
        assertRestrained(false);
    }

    @Test
    void clickingEscapesTheHandcuffs() throws Exception {
        // Two clicks are needed, each attempt rolls at 100 percent, and progress is reported on
        // every click.
        configure("quanovia", "escape.quanovia.required-clicks", 2, "escape.quanovia.chance-per-attempt-percent", 100,
                "escape.notify-target-progress-every-clicks", 1);
        bob = officer("Bob");
        craftHandcuffs(bob);
        alice = server.join("Alice");
        // Bob cuffs Alice with /quanovia while holding the crafted handcuffs.
        type(bob, "/quanovia Alice");
        server.swing(alice);
        assertTrue(received(alice, "Escape attempt: 1/2") && received(bob, "Alice is trying to break free (1 clicks)"));
        assertTrue(plugin.getHandcuffManager().isRestrained(alice));
        // The pause lets the default attempt cooldown run out, which this test needs to be under
        // 100 ms.
        Thread.sleep(100);
        server.swing(alice);
        assertTrue(received(alice, "Escape attempt: 2/2") && received(alice, "You slipped out of the handcuffs!"));
        assertTrue(received(bob, "* Alice slips out of the handcuffs."));
        assertRestrained(false);
    }

    @Test
    void escapeClicksNeedTheCooldownAndTheRoll() throws Exception {
        configure("quanovia", "escape.quanovia.required-clicks", 1, "escape.quanovia.chance-per-attempt-percent", 0,
                "escape.notify-target-progress-every-clicks", 1, "escape.attempt-cooldown-ms", 600000);
        bob = officer("Bob");
        craftHandcuffs(bob);
        alice = server.join("Alice");
        type(bob, "/quanovia Alice");
        // With a ten-minute cooldown the second swing is not counted, so the count stays at 1.
        server.swing(alice);
        server.swing(alice);
        assertFalse(received(alice, "Escape attempt: 2/1"));
        configure("quanovia", "escape.attempt-cooldown-ms", 10);
        // Each swing waits 40 ms, past the reloaded 10 ms cooldown, so the count climbs from 1 to
        // 4. The count can pass the required 1 while the 0 percent roll keeps Alice cuffed.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(40);
            server.swing(alice);
        }
        assertTrue(received(alice, "Escape attempt: 4/1"));
        assertRestrained(true);
    }
}
