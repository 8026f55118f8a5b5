/*
 * Tests binding a handcuffed player to a post: the radius that holds them, respawning at the post,
 * the binding surviving a restart, release by a second /attach, and the refusals. Bob's view, set
 * through the pitch, decides which block he targets.
 */
package ru.quanovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AttachTest extends ServerTestBase {

    /**
     * Yaw 0 faces +z; from z 0.5 a pitch of 30 aims down at the fence placed at z 2, and a pitch
     * of 90 aims at the block under the feet.
     */
    Location at(double z, float pitch) {
        return new Location(server.getMainWorld(), 0.5, 64, z, 0, pitch);
    }

    StandInPlayer bob;
    StandInPlayer alice;

    void cuffAlice() {
        bob = officer("Bob");
        craftHandcuffs(bob);
        alice = server.join("Alice");
        type(bob, "/quanovia Alice");
    }

    boolean says(StandInPlayer p, String line, String text) {
        return type(p, line).toString().contains(text);
    }

    @Test
    void attachHoldsTheTargetWithinTheRadiusUntilDetached() throws Exception {
        cuffAlice();
        Location bed = at(-3.5, 0);
        alice.setRespawnLocation(bed);
        server.setBlock(server.getMainWorld(), 0, 64, 2, Material.OAK_FENCE);
        server.move(bob, at(0.5, 30));
        assertTrue(says(bob, "/attach Alice", "You attached Alice"));
        assertTrue(received(alice, "You have been attached") && received(alice, "* Bob ties Alice to a post."));
        // The anchor is the centre of the fence block (0, 64, 2), that is x 0.5 and z 2.5.
        Location anchor = at(2.5, 0);
        // A jump to z 6.5, four blocks past the anchor, is pulled back to within one block of it.
        server.move(alice, at(6.5, 0));
        assertTrue(alice.getLocation().distance(anchor) <= 1.0, alice.getLocation().toString());
        assertTrue(received(alice, "can't move further away"));
        server.move(alice, at(1, 0));
        assertTrue(alice.getLocation().distance(anchor) <= 1.0, alice.getLocation().toString());
        server.die(alice);
        // On death Alice respawns at the anchor instead of her bed.
        assertEquals(anchor.toString(), alice.getLocation().toString());
        // After the restart the binding is still in place, so the same /attach now detaches her.
        restart();
        alice = server.join("Alice");
        bob = officer("Bob");
        craftHandcuffs(bob);
        assertTrue(says(bob, "/attach Alice", "You detached Alice"));
        assertTrue(received(alice, "You have been detached"));
        server.die(alice);
        assertEquals(bed.toString(), alice.getLocation().toString());
        // Detached, a move to z 6.5 is no longer pulled back.
        server.move(alice, at(6.5, 0));
        assertEquals(6.5, alice.getLocation().getZ());
    }

    @Test
    void attachRefusals() {
        cuffAlice();
        StandInPlayer carol = server.join("Carol");
        server.join("Dan");
        type(bob, "/restrain Carol");
        assertTrue(says(bob, "/attach Dan", "not restrained"));
        assertTrue(says(bob, "/attach Carol", "not restrained"));
        assertTrue(says(bob, "/attach Alice", "Look at a block"));
        server.move(bob, at(0.5, 90));
        // Straight down Bob targets a block that cannot serve as a post.
        assertTrue(says(bob, "/attach Alice", "can't attach a player to this block"));
    }
}
